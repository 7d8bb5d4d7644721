package app.tasks;

import android.util.Log;

import app.remote.RemoteDesktopClient;
import kotlin.jvm.internal.Ref;
import okhttp3.WebSocket;

/**
 * Sonda tras abrir `/stream`: si en probeTimeoutMs no llegó ningún mensaje, el socket se cancela
 * para que el bucle de reconexión lo vuelva a intentar.
 */
public final class StreamProbeListener implements Runnable {
    public final Ref.BooleanRef received;
    public final RemoteDesktopClient client;
    public final WebSocket webSocket;
    public final int kind;

    public StreamProbeListener(Ref.BooleanRef received, RemoteDesktopClient client, WebSocket webSocket, int kind) {
        this.received = received;
        this.client = client;
        this.webSocket = webSocket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.received.element || this.client.disconnecting || this.client.mainSocket != this.webSocket) {
            return;
        }
        Log.w("BrivaZaClient", "stream opened but silent after " + this.client.probeTimeoutMs + "ms; recycling socket");
        this.webSocket.cancel();
    }
}
