/*
 * Bridges two WebSockets, a relay side and a local side, forwarding each frame received on one to
 * the other through sendLocal and sendRelay. Until the target side reports open, frames wait in a
 * per-direction queue bounded by message count and size, and the listener's open callback drains
 * that queue. One lock guards the open flags, queues and byte counters. close shuts both sockets
 * once and reports the tunnel's key to onClosed.
 */
package app.host.server;

import android.util.Log;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

public final class RelayTunnel {
    public volatile boolean closed;
    public volatile boolean localOpen;
    public volatile WebSocket localSocket;
    /**
     * Size of frames queued toward the local socket, counted as String length or ByteString size
     * and reset to zero once that queue is drained.
     */
    public long localBytes;
    public final String key;
    public final String label;
    /**
     * Guards closed, the open flags, both queues and both byte counters. Sends and queue drains
     * run while holding it, so queued frames go out before newer ones.
     */
    public final Object lock;
    public final Function1 onClosed;
    public final ArrayDeque localQueue;
    public final ArrayDeque relayQueue;
    public volatile boolean relayOpen;
    public volatile WebSocket relaySocket;
    public long relayBytes;

    /**
     * The closed flag is flipped under the lock so only the first caller proceeds; later calls
     * return without logging or invoking onClosed again. Each socket close is wrapped separately,
     * so a failure on one still closes the other and still reaches the callback.
     */
    public final void close(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }
        Log.d("RelayClient", "[" + this.label + "] closing tunnel: " + reason);
        try {
            WebSocket webSocket = this.relaySocket;
            if (webSocket != null) {
                webSocket.close(1000, "host closing");
            }
        } catch (Exception ignored) {
        }
        try {
            WebSocket localWebSocket = this.localSocket;
            if (localWebSocket != null) {
                localWebSocket.close(1000, "host closing");
            }
        } catch (Exception ignored) {
        }
        this.relaySocket = null;
        this.localSocket = null;
        this.onClosed.invoke(this.key);
    }

    /**
     * Callers hold the lock. A frame is dropped silently, with the counter unchanged, when 50 are
     * already queued or when it would push the direction's total past 5242880. Example: 5,000,000
     * already counted plus a 300,000-byte frame gives 5,300,000, so that frame is dropped. Strings
     * count chars rather than encoded bytes, and other types count zero.
     */
    public final void enqueue(ArrayDeque messageQueue, Object message, boolean toRelay) {
        long size;
        if (messageQueue.getSize() >= 50) {
            return;
        }
        if (message instanceof ByteString) {
            size = ((ByteString) message).size();
        } else if (message instanceof String) {
            size = ((String) message).length();
        } else {
            size = 0;
        }
        if (toRelay) {
            long total = this.relayBytes + size;
            if (total > 5242880) {
                return;
            }
            this.relayBytes = total;
        } else {
            long localTotal = this.localBytes + size;
            if (localTotal > 5242880) {
                return;
            }
            this.localBytes = localTotal;
        }
        messageQueue.addLast(message);
    }

    /**
     * OkHttp's send returns false when the socket is closing or its outgoing buffer is full;
     * message types other than String and ByteString are never sent.
     */
    public static boolean sendFrame(WebSocket webSocket, Object message) {
        if (message instanceof String) {
            if (webSocket.send((String) message)) {
                return true;
            }
            return false;
        } else if (message instanceof ByteString) {
            if (webSocket.send((ByteString) message)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static final void sendLocal(RelayTunnel relayTunnel, Object message) {
        synchronized (relayTunnel.lock) {
            if (!relayTunnel.closed) {
                WebSocket webSocket = relayTunnel.localSocket;
                if (relayTunnel.localOpen && webSocket != null) {
                    // A refused frame is logged and discarded, not queued, so frames can be lost
                    // even after the socket is open.
                    if (!sendFrame(webSocket, message)) {
                        Log.w("RelayClient", "[" + relayTunnel.label + "] local send failed (backpressure); dropping");
                    }
                } else {
                    relayTunnel.enqueue(relayTunnel.localQueue, message, false);
                }
            }
        }
    }

    public static final void sendRelay(RelayTunnel relayTunnel, Object message) {
        synchronized (relayTunnel.lock) {
            if (!relayTunnel.closed) {
                WebSocket webSocket = relayTunnel.relaySocket;
                if (relayTunnel.relayOpen && webSocket != null) {
                    if (!sendFrame(webSocket, message)) {
                        Log.w("RelayClient", "[" + relayTunnel.label + "] relay send failed (backpressure); dropping");
                    }
                } else {
                    relayTunnel.enqueue(relayTunnel.relayQueue, message, true);
                }
            }
        }
    }

    /**
     * Neither socket is set here, so both directions queue frames until a socket is assigned and
     * its listener marks it open.
     */
    public RelayTunnel(String key, String label, String relayWsUrl, Request relayReq, Request localReq, OkHttpClient http, Function1 onClosed) {
        // The requests and the client are only checked here; the tunnel does not keep them.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(relayReq, "relayReq");
        Intrinsics.checkNotNullParameter(localReq, "localReq");
        Intrinsics.checkNotNullParameter(http, "http");
        this.key = key;
        this.label = label;
        this.onClosed = onClosed;
        this.lock = new Object();
        this.relayQueue = new ArrayDeque();
        this.localQueue = new ArrayDeque();
    }
}
