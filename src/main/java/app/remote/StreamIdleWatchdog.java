/*
 * Timer task that recycles the stream socket after a stretch with no messages. It acts only if the
 * client is connected, is not disconnecting, and still has this socket as its main socket. A task
 * posted for an older socket therefore does nothing.
 */
package app.remote;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import okhttp3.WebSocket;

public final class StreamIdleWatchdog implements Runnable {
    public final RemoteDesktopClient stream;
    public final WebSocket socket;
    public final Ref.ObjectRef closeCodeHolder;
    public final Ref.ObjectRef closeReasonHolder;

    public StreamIdleWatchdog(RemoteDesktopClient remoteDesktopClient, WebSocket webSocket, Ref.ObjectRef codeRef, Ref.ObjectRef reasonRef) {
        this.stream = remoteDesktopClient;
        this.socket = webSocket;
        this.closeCodeHolder = codeRef;
        this.closeReasonHolder = reasonRef;
    }

    @Override
    public final void run() {
        RemoteDesktopClient stream = this.stream;
        WebSocket socket = this.socket;
        Ref.ObjectRef closeCodeHolder = this.closeCodeHolder;
        Ref.ObjectRef closeReasonHolder = this.closeReasonHolder;
        if (stream.disconnecting || !stream.connected || !Intrinsics.areEqual(stream.mainSocket, socket)) {
            return;
        }
        // The holders are shared by reference, so code 1013 (try again later) and the reason stay
        // readable by whatever handles the socket after it is cancelled.
        closeCodeHolder.element = 1013;
        closeReasonHolder.element = "Video lagging";
        Log.w("BrivaZaClient", "stream idle timeout after 5000ms without messages; recycling socket");
        stream.connectionState.setValue(ConnectionState.RECONNECTING);
        // The state becomes RECONNECTING first, and then cancel() drops the socket at once without
        // sending a close frame.
        socket.cancel();
    }
}
