/*
 * Keeps a single control WebSocket to the relay and retries it with a doubling delay.
 * handleControlMessage updates the activity's pairing code on registration. It creates and tears
 * down RelayTunnel pairs, tracked in tunnels by channel, on open and close. It replays
 * http_request messages against the local HostServer over loopback and sends each reply on the
 * control socket. disconnect closes everything, and the stopped flag gates both connect and
 * reconnects.
 */
package app.host.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import app.worker.ActionRunnable;

import com.brivaza.app.host.HostActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONObject;

import relay.RelayEventHandler;

/**
 * The host's control channel with the relay. The host registers in room roomId with key roomSecret;
 * for each viewer that asks for a channel, the relay sends {"type":"open"} and the host opens a RelayTunnel
 * between a relay socket and a local socket to HostServer.
 *
 * Control: wss://R/host?room=&lt;roomId&gt; with header x-relay-key: &lt;roomSecret&gt;.
 * Relay messages: registered {code}, open {channel, path, device, fingerprint, cred}, close {channel},
 * http_request {requestId, method, path, query, headers, body} (answered with http_response).
 * Tunnel: wss://R/tunnel?room=&lt;roomId&gt;&amp;channel=&lt;id&gt; with the same header.
 */
public final class RelayClient {
    private static final String TAG = "RelayClient";
    /**
     * One client is shared by the control socket, every tunnel and the HTTP replays. A read
     * timeout of 0 disables the timeout, so idle long-lived sockets are not cut. The 20 s ping
     * keeps those sockets alive and detects dead peers.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    public final String roomId;
    public final String roomSecret;
    public final String sessionToken;
    /**
     * Its target is cast to HostActivity when a registered message arrives; when it is null, the
     * UI update is skipped.
     */
    public volatile RelayEventHandler host;
    /**
     * This starts as true, so connect does nothing until stopped is set to false.
     * disconnect(reason, false) clears it, while disconnect() sets it and ends reconnects.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(true);
    public volatile WebSocket socket;
    public volatile long reconnectDelayMs = 1000L;
    /**
     * This is non-null while a reconnect is pending, and scheduleReconnect will not post a second
     * one.
     */
    public volatile Runnable scheduledTask;
    /**
     * The handler runs on the main looper, so scheduled reconnects run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Open tunnels, keyed by channel id. The map is concurrent because the tunnels' close callback
     * removes entries while control messages read and add them.
     */
    public final ConcurrentHashMap<String, RelayTunnel> tunnels = new ConcurrentHashMap<>();

    public RelayClient(String roomId, String roomSecret, String sessionToken) {
        this.roomId = roomId;
        this.roomSecret = roomSecret;
        this.sessionToken = sessionToken;
    }

    /**
     * Reads the relay base from a system property with a built-in default and strips one trailing
     * slash, so appended paths never produce a double slash.
     */
    public static String relayBase() {
        String base = System.getProperty("brivaza.relay_url", "wss://relay.example");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Opens the control socket with the URL-encoded room id in the query and roomSecret in the
     * x-relay-key header; listener kind 2 receives its events.
     */
    public void connect() {
        if (stopped.get()) return;
        Request request = new Request.Builder()
                .url(relayBase() + "/host?room=" + enc(roomId))
                .header("x-relay-key", roomSecret)
                .build();
        Log.i(TAG, "connecting control room=" + roomId);
        socket = HTTP.newWebSocket(request, new TunnelListener(this, 2));
    }

    public void disconnect() {
        disconnect("host stopped", true);
    }

    /** Closes the control socket and every tunnel with reason; stop also ends the reconnects. */
    public void disconnect(String reason, boolean stop) {
        // The flag is set and any pending reconnect is cancelled before anything closes, so no
        // reconnect races the shutdown.
        stopped.set(stop);
        Runnable task = scheduledTask;
        if (task != null) handler.removeCallbacks(task);
        scheduledTask = null;
        WebSocket ws = socket;
        // socket is cleared before close is called, so answerHttp finds no socket and drops any
        // late reply.
        socket = null;
        if (ws != null) {
            try {
                // 1000 is the WebSocket normal-closure code. Errors from close are ignored so the
                // tunnels still get closed.
                ws.close(1000, reason);
            } catch (Exception ignored) {
            }
        }
        // Every tunnel is closed with the same reason. Then the map is cleared of any entry its
        // callback did not remove; iterating a ConcurrentHashMap tolerates removals during the
        // loop.
        for (RelayTunnel tunnel : tunnels.values()) tunnel.close(reason);
        tunnels.clear();
    }

    /** Reconnects after reconnectDelayMs, which doubles up to 30 s (onOpen sets it back to 1 s). */
    public static void scheduleReconnect(RelayClient client) {
        // There is no reconnect after stop, and none while one is already pending.
        if (client.stopped.get() || client.scheduledTask != null) return;
        long delay = client.reconnectDelayMs;
        // The current delay is used and the next one doubles. Starting at 1000 ms, the waits are
        // 1000, 2000, 4000, 8000 and 16000, then 30000 because 32000 is capped.
        client.reconnectDelayMs = Math.min(delay * 2, 30000L);
        Runnable task = new ActionRunnable(client, 21);
        client.scheduledTask = task;
        Log.i(TAG, "reconnect in " + delay + " ms");
        client.handler.postDelayed(task, delay);
    }

    /** Scheduled reconnection (ActionRunnable 21). */
    public void processPending() {
        // A connection is opened only if the client is not stopped and has no socket. A reconnect
        // firing after a fresh connection therefore does nothing.
        if (!stopped.get() && socket == null) connect();
    }

    public static void handleControlMessage(RelayClient client, JSONObject message) {
        // A missing type becomes an empty string and falls to the default branch, which only logs.
        String type = message.optString("type", "");
        switch (type) {
            case "registered": {
                String code = message.optString("code", "");
                RelayEventHandler host = client.host;
                // An empty code is ignored. Views must be changed on the UI thread, so every
                // pairing-code update is posted there.
                if (host != null && code.length() > 0) {
                    HostActivity activity = (HostActivity) host.target;
                    activity.runOnUiThread(() -> {
                        activity.pairingCode = code;
                        activity.pairingCodeText.setText(HostActivity.formatCodeWithDash(code));
                        activity.pairingCodeLabel.setVisibility(View.VISIBLE);
                        activity.pairingCodeText.setVisibility(View.VISIBLE);
                        activity.copyRelayUrlButton.setVisibility(View.VISIBLE);
                        activity.updateAccountUi();
                    });
                }
                break;
            }
            case "open": {
                String channel = message.optString("channel", "");
                // A channel id is required. path defaults to /stream, and the identity fields
                // default to empty strings.
                if (channel.length() == 0) return;
                openTunnel(client, channel, message.optString("path", "/stream"), message.optString("device", ""),
                        message.optString("fingerprint", ""), message.optString("cred", ""));
                break;
            }
            case "close": {
                // An unknown or missing channel is ignored.
                RelayTunnel tunnel = client.tunnels.get(message.optString("channel", ""));
                if (tunnel != null) tunnel.close("relay closed channel");
                break;
            }
            case "http_request":
                // answerHttp blocks on a synchronous call, so it runs on OkHttp's dispatcher
                // executor instead of the thread that delivered the message.
                HTTP.dispatcher().executorService().execute(() -> answerHttp(client, message));
                break;
            default:
                Log.d(TAG, "control message ignored: " + type);
                break;
        }
    }

    private static int localPort() {
        HostServer server = HostServer.instance;
        // Uses the live server socket's port, or 9876 when there is no server or no socket.
        return server != null && server.serverSocket != null ? server.serverSocket.getLocalPort() : 9876;
    }

    private static void openTunnel(RelayClient client, String channel, String path, String device, String fingerprint, String cred) {
        // A repeated open for a channel that already has a tunnel is ignored.
        if (client.tunnels.containsKey(channel)) return;
        String relayWsUrl = relayBase() + "/tunnel?room=" + enc(client.roomId) + "&channel=" + enc(channel);
        Request relayReq = new Request.Builder().url(relayWsUrl).header("x-relay-key", client.roomSecret).build();
        // The viewer's token and identity reach the local server as URL-encoded query parameters;
        // for example, URLEncoder turns a device named "My Phone" into My+Phone.
        String localUrl = "ws://127.0.0.1:" + localPort() + path + "?_relay_token=" + enc(client.sessionToken)
                + "&_relay_device=" + enc(device) + "&_relay_fingerprint=" + enc(fingerprint) + "&_relay_cred=" + enc(cred);
        Request localReq = new Request.Builder().url(localUrl).build();
        // The label is the channel plus the path, such as "c1/stream". The callback removes the
        // tunnel from tunnels by its key.
        RelayTunnel tunnel = new RelayTunnel(channel, channel + path, relayWsUrl, relayReq, localReq, HTTP, key -> {
            client.tunnels.remove(key);
            return Unit.INSTANCE;
        });
        // The tunnel is registered before either socket opens, so a close message arriving
        // meanwhile finds it.
        client.tunnels.put(channel, tunnel);
        Log.i(TAG, "[" + tunnel.label + "] opening tunnel");
        // Listener kind 0 handles the relay side and kind 1 the local side.
        tunnel.relaySocket = HTTP.newWebSocket(relayReq, new TunnelListener(tunnel, 0));
        tunnel.localSocket = HTTP.newWebSocket(localReq, new TunnelListener(tunnel, 1));
    }

    /** HTTP through the relay (e.g. POST /api/pair, GET /api/info): forwarded to the local HostServer. */
    private static void answerHttp(RelayClient client, JSONObject message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("type", "http_response");
            // The requestId is echoed, including on failure, so the relay can match the reply.
            reply.put("requestId", message.optString("requestId", ""));
            String query = message.optString("query", "");
            Request.Builder builder = new Request.Builder()
                    .url("http://127.0.0.1:" + localPort() + message.optString("path", "/") + (query.length() > 0 ? "?" + query : ""));
            JSONObject headers = message.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // Host and Content-Length are left for OkHttp to set from the local URL and
                    // the rebuilt body; all other headers pass through.
                    if (!name.equalsIgnoreCase("host") && !name.equalsIgnoreCase("content-length")) builder.header(name, headers.optString(name));
                }
            }
            String method = message.optString("method", "GET").toUpperCase(Locale.ROOT);
            // GET and HEAD go without a body because OkHttp rejects one for them. Every other
            // method sends the body field as application/json, or an empty body when the field is
            // absent.
            builder.method(method, method.equals("GET") || method.equals("HEAD") ? null
                    : RequestBody.create(message.optString("body", ""), MediaType.parse("application/json")));
            // try-with-resources closes the response. Only the status, the Content-Type header and
            // the whole body as a string are sent back.
            try (Response response = HTTP.newCall(builder.build()).execute()) {
                reply.put("status", response.code());
                JSONObject responseHeaders = new JSONObject();
                String contentType = response.header("Content-Type");
                if (contentType != null) responseHeaders.put("Content-Type", contentType);
                reply.put("headers", responseHeaders);
                reply.put("body", response.body() != null ? response.body().string() : "");
            }
        } catch (Exception e) {
            Log.w(TAG, "http via relay failed: " + e.getMessage());
            try {
                // Any failure, including an unreachable server or a bad URL, ends here. The reply
                // becomes 502 with a fixed JSON error body, which replaces any status already set.
                reply.put("status", 502);
                reply.put("body", "{\"error\":\"host unreachable\"}");
            } catch (Exception ignored) {
            }
        }
        // The reply goes out on the current control socket; if that socket was closed meanwhile,
        // the reply is dropped.
        WebSocket ws = client.socket;
        if (ws != null) ws.send(reply.toString());
    }

    /**
     * Form-encodes in UTF-8, and returns the value unencoded if encoding throws.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
}
