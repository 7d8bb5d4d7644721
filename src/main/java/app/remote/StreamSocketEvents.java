package app.remote;

import android.util.Log;

import kotlin.jvm.internal.Ref;

import okhttp3.WebSocket;

/** Shared steps of StreamWebSocketListener: first message, idle watchdog and cleanup. */
public final class StreamSocketEvents {
    private StreamSocketEvents() {
    }

    /** The socket's first message marks the connection as established and cancels the probe. */
    public static void onOpen(Ref.BooleanRef received, RemoteDesktopClient stream, Ref.ObjectRef probeHolder, Ref.ObjectRef watchdogHolder, Ref.ObjectRef codeHolder, Ref.ObjectRef reasonHolder, WebSocket webSocket) {
        if (received.element) {
            return;
        }
        received.element = true;
        Object probe = probeHolder.element;
        if (probe instanceof Runnable) {
            stream.mainHandler.removeCallbacks((Runnable) probe);
        }
        probeHolder.element = null;
        if (stream.mainSocket == webSocket && !stream.disconnecting) {
            Log.i("BrivaZaClient", "stream: first message received, connected");
            stream.connectionState.setValue(ConnectionState.CONNECTED);
        }
    }

    /** Reschedules the watchdog: 5000 ms without messages recycle the socket (1013 "Video lagging"). */
    public static void scheduleHeartbeat(RemoteDesktopClient stream, Ref.ObjectRef watchdogHolder, Ref.ObjectRef codeHolder, Ref.ObjectRef reasonHolder, WebSocket webSocket) {
        Object previous = watchdogHolder.element;
        if (previous instanceof Runnable) {
            stream.mainHandler.removeCallbacks((Runnable) previous);
        }
        StreamIdleWatchdog watchdog = new StreamIdleWatchdog(stream, webSocket, codeHolder, reasonHolder);
        watchdogHolder.element = watchdog;
        stream.mainHandler.postDelayed(watchdog, 5000L);
    }

    public static void cancelPendingCallbacks(Ref.ObjectRef probeHolder, Ref.ObjectRef watchdogHolder, RemoteDesktopClient stream) {
        Object probe = probeHolder.element;
        if (probe instanceof Runnable) {
            stream.mainHandler.removeCallbacks((Runnable) probe);
        }
        probeHolder.element = null;
        Object watchdog = watchdogHolder.element;
        if (watchdog instanceof Runnable) {
            stream.mainHandler.removeCallbacks((Runnable) watchdog);
        }
        watchdogHolder.element = null;
    }
}
