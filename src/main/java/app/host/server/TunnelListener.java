/*
 * Routes OkHttp WebSocket callbacks for three kinds of socket through one listener, choosing
 * behavior by kind and casting owner to match. For either side of a RelayTunnel it forwards text
 * and binary frames to the opposite side, drains that side's queue on open and closes the whole
 * tunnel when either side closes or fails. For the control socket it keeps the host's connected
 * flag in step and parses text frames as JSON for RelayClient. After any close or failure of the
 * control socket it schedules a reconnect.
 */
package app.host.server;

import android.util.Log;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.host.HostActivity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

import kotlin.collections.ArrayDeque;

import relay.RelayEventHandler;

import app.util.UiUtils;

public final class TunnelListener extends WebSocketListener {
    // 0: relay socket of a tunnel, 1: local socket of a tunnel, otherwise: control socket
    public final int kind;
    /**
     * A RelayTunnel for kinds 0 and 1 and a RelayClient otherwise; every callback casts it without
     * checking, so a mismatched owner throws.
     */
    public final Object owner;

    public TunnelListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // okhttp3.WebSocketListener
    public final void onClosed(WebSocket ws, int code, String reason) {
        String closeReason;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(reason, "reason");
                // The close code is carried into the reason that RelayTunnel.close logs. Closing
                // the tunnel also shuts the opposite socket, so one side ending ends both.
                closeReason = "relay closed (" + code + ")";
                RelayTunnel relayTunnel = (RelayTunnel) this.owner;
                // This check only skips work; close itself also returns early once the tunnel is
                // closed.
                if (!relayTunnel.closed) {
                    relayTunnel.close(closeReason);
                    break;
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(reason, "reason");
                closeReason = "local closed (" + code + ")";
                RelayTunnel localTunnel = (RelayTunnel) this.owner;
                if (!localTunnel.closed) {
                    localTunnel.close(closeReason);
                    break;
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(reason, "reason");
                Log.i("RelayClient", "control closed code=" + code + " reason=" + reason);
                RelayClient relayClient = (RelayClient) this.owner;
                // The socket reference is cleared before reconnecting. The host's controlConnected
                // flag is lowered only when a host and its HostServer exist, yet scheduleReconnect
                // runs either way.
                relayClient.socket = null;
                RelayEventHandler clickListener = relayClient.host;
                if (clickListener != null) {
                    HostActivity hostActivity = (HostActivity) clickListener.target;
                    HostServer hostServer = hostActivity.hostServer;
                    if (hostServer != null) {
                        hostServer.controlConnected = false;
                    }
                    Log.w("HostActivity", "[relay] control closed: ".concat(reason));
                }
                RelayClient.scheduleReconnect(relayClient);
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public void onClosing(WebSocket ws, int code, String reason) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(reason, "reason");
                try {
                    // Echoing the peer's code and reason answers the close handshake, after which
                    // OkHttp delivers onClosed and the tunnel is torn down; any failure here is
                    // ignored.
                    ws.close(code, reason);
                    break;
                } catch (Exception ignored) {
                    break;
                }
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(reason, "reason");
                try {
                    ws.close(code, reason);
                    break;
                } catch (Exception ignored) {
                    break;
                }
            default:
                // The control socket keeps WebSocketListener's default here, which takes no
                // action.
                super.onClosing(ws, code, reason);
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onFailure(WebSocket ws, Throwable t, Response response) {
        String errorReason;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(t, "t");
                // When the throwable has no message, the reason reads "relay error: null".
                errorReason = "relay error: " + t.getMessage();
                RelayTunnel relayTunnel = (RelayTunnel) this.owner;
                if (!relayTunnel.closed) {
                    relayTunnel.close(errorReason);
                    break;
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(t, "t");
                errorReason = "local error: " + t.getMessage();
                RelayTunnel localTunnel = (RelayTunnel) this.owner;
                if (!localTunnel.closed) {
                    localTunnel.close(errorReason);
                    break;
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(t, "t");
                UiUtils.log("control error: ", t.getMessage(), "RelayClient");
                RelayClient relayClient = (RelayClient) this.owner;
                relayClient.socket = null;
                RelayEventHandler clickListener = relayClient.host;
                if (clickListener != null) {
                    // A null throwable message is shown as "error" in the host log.
                    String message = t.getMessage();
                    if (message == null) {
                        message = "error";
                    }
                    HostActivity hostActivity = (HostActivity) clickListener.target;
                    HostServer hostServer = hostActivity.hostServer;
                    if (hostServer != null) {
                        hostServer.controlConnected = false;
                    }
                    Log.w("HostActivity", "[relay] control closed: ".concat(message));
                }
                RelayClient.scheduleReconnect(relayClient);
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public void onMessage(WebSocket ws, ByteString bytes) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(bytes, "bytes");
                // Binary frames from the relay go to the local socket and are queued if it is not
                // open yet; kind 1 does the same toward the relay.
                RelayTunnel.sendLocal((RelayTunnel) this.owner, bytes);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(bytes, "bytes");
                RelayTunnel.sendRelay((RelayTunnel) this.owner, bytes);
                break;
            default:
                // The control socket does not act on binary frames.
                super.onMessage(ws, bytes);
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onOpen(WebSocket ws, Response response) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(response, "response");
                RelayTunnel relayTunnel = (RelayTunnel) this.owner;
                synchronized (relayTunnel.lock) {
                    // Setting the open flag and draining under the same lock that sendRelay takes
                    // means no new frame can be sent ahead of queued ones. Send results during the
                    // drain are ignored, and the byte counter resets only after the queue is
                    // empty.
                    relayTunnel.relayOpen = true;
                    ArrayDeque messageQueue = relayTunnel.relayQueue;
                    while (!messageQueue.isEmpty()) {
                        RelayTunnel.sendFrame(ws, messageQueue.removeFirst());
                    }
                    relayTunnel.relayBytes = 0L;
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(response, "response");
                RelayTunnel localTunnel = (RelayTunnel) this.owner;
                synchronized (localTunnel.lock) {
                    localTunnel.localOpen = true;
                    ArrayDeque localMessageQueue = localTunnel.localQueue;
                    while (!localMessageQueue.isEmpty()) {
                        RelayTunnel.sendFrame(ws, localMessageQueue.removeFirst());
                    }
                    localTunnel.localBytes = 0L;
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(response, "response");
                Log.i("RelayClient", "control connected");
                RelayClient relayClient = (RelayClient) this.owner;
                // A successful connection resets the reconnect delay to 1000 ms.
                relayClient.reconnectDelayMs = 1000L;
                RelayEventHandler clickListener = relayClient.host;
                if (clickListener != null) {
                    HostActivity hostActivity = (HostActivity) clickListener.target;
                    HostServer hostServer = hostActivity.hostServer;
                    if (hostServer != null) {
                        hostServer.controlConnected = true;
                    }
                    // ControlConnectedTask runs on the main dispatcher inside the activity's
                    // lifecycle scope, so it is cancelled if the activity is destroyed. With no
                    // host, only the delay reset happens.
                    LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(hostActivity);
                    BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new ControlConnectedTask(hostActivity, null));
                    break;
                }
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onMessage(WebSocket ws, String text) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(text, "text");
                // Text frames are forwarded like binary ones: relay to local here, and local to
                // relay for kind 1.
                RelayTunnel.sendLocal((RelayTunnel) this.owner, text);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(text, "text");
                RelayTunnel.sendRelay((RelayTunnel) this.owner, text);
                break;
            default:
                Intrinsics.checkNotNullParameter(ws, "ws");
                Intrinsics.checkNotNullParameter(text, "text");
                try {
                    // Text frames must be JSON objects. A parse error, or any exception thrown by
                    // handleControlMessage, is logged and the frame skipped, leaving the control
                    // socket open.
                    RelayClient.handleControlMessage((RelayClient) this.owner, new JSONObject(text));
                    break;
                } catch (Exception e) {
                    UiUtils.log("invalid control message: ", e.getMessage(), "RelayClient");
                    break;
                }
        }
    }
}
