/*
 * A Runnable that checks one /stream socket a single time, some while after it opened, and cancels
 * it only if the socket is still the client's live one and has stayed silent.
 */
package app.tasks;

import android.util.Log;

import app.remote.RemoteDesktopClient;
import kotlin.jvm.internal.Ref;
import okhttp3.WebSocket;

/**
 * Probe after `/stream` opens: if no message arrived within probeTimeoutMs, the socket is cancelled
 * so that the reconnection loop tries again.
 */
public final class StreamProbeListener implements Runnable {
    /**
     * A mutable holder shared by reference, so a write made after this probe was built is still
     * seen when run executes.
     */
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
        // Any one of three cases ends the probe quietly: a message already set the shared flag,
        // the client is shutting down, or client.mainSocket now points at a different socket, in
        // which case this probe must not touch a socket the client has moved past.
        if (this.received.element || this.client.disconnecting || this.client.mainSocket != this.webSocket) {
            return;
        }
        Log.w("BrivaZaClient", "stream opened but silent after " + this.client.probeTimeoutMs + "ms; recycling socket");
        // cancel drops the socket at once without a close handshake, discarding anything still
        // queued on it.
        this.webSocket.cancel();
    }
}
