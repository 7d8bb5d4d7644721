package app.remote;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import okhttp3.WebSocket;

/** 250 ms after `/input` opens: runs the actions that were waiting for it to be ready. */
public final class SocketFlushRunnable implements Runnable {
    public final long connectionId;
    public final RemoteDesktopClient client;
    public final WebSocket webSocket;

    public SocketFlushRunnable(long connectionId, RemoteDesktopClient client, WebSocket webSocket) {
        this.connectionId = connectionId;
        this.client = client;
        this.webSocket = webSocket;
    }

    @Override
    public final void run() {
        if (this.connectionId != this.client.inputGeneration || this.client.inputSocket != this.webSocket || !this.client.inputReady) {
            return;
        }
        ArrayList<Function0> pending;
        synchronized (this.client.getPendingInputs()) {
            pending = new ArrayList<Function0>(this.client.getPendingInputs());
            this.client.getPendingInputs().clear();
        }
        for (Function0 action : pending) {
            action.invoke();
        }
    }
}
