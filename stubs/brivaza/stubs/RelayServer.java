/*
 * STAND-IN for the relay service, default addresses wss://relay.example (system property
 * brivaza.relay_url) and the pairing-code resolvers https://wss.pairing-relay.example/resolve and
 * https://wss.relay-host.example/resolve (brivaza.pairing_resolve_url, brivaza.relay_resolve_url).
 *
 * A small working relay on one loopback port, HTTP and WebSocket alike (OkHttp's MockWebServer does the plumbing):
 *
 *   Host control   WS  /host?room=<roomId>, header "x-relay-key: <roomSecret>". One per room; the key
 *                      fixes the client secret hex(HMAC-SHA256(roomSecret, "relay-client-auth")). On open the relay sends
 *                      {"type":"registered","room","code","expiresAt"} (code: the room's pairing code). Relay -> host,
 *                      later: {"type":"open","channel","path","device","fingerprint","cred"} for each viewer socket,
 *                      {"type":"close","channel"} when that viewer is gone, and
 *                      {"type":"http_request","requestId","method","path","query","headers":{},"body"} for HTTP through
 *                      the relay. Host -> relay: {"type":"http_response","requestId","status","headers"?,"body"}.
 *   Host tunnel    WS  /tunnel?room=<roomId>&channel=<channel>, header "x-relay-key: <roomSecret>": the host's side of one viewer
 *                      socket. Text and binary frames are spliced unchanged both ways; frames a viewer sends before the
 *                      host's tunnel is there are held. A close on either side closes the other with the same code.
 *                      A viewer whose tunnel does not arrive within 10 s is closed with 1011.
 *   Viewer         WS  /client?room&path&device&fingerprint&cred, header "x-relay-secret: <hmac hex>":
 *                      401 bad secret, 404 unknown room, 503 host not connected.
 *   HTTP via relay     ANY /relay/<room>/<secret>/<path> (e.g. POST .../api/pair, GET .../api/info?cred=) is passed to
 *                      the host as http_request and answered with its http_response (504 after 10 s); the host's
 *                      loopback-only paths (/api/admin/..., /api/devices, /api/revoke) answer 403 here.
 *   Host online        GET /status?room=<roomId> -> {"room","online"}
 *   Resolver           GET /resolve?code=<code> -> {"relay":"ws://127.0.0.1:PORT","room","token":<client secret>};
 *                      404 {"error":"expired"} for unknown or expired codes; 429 {"error":"rate_limited"} beyond
 *                      setResolveRateLimit lookups a minute (default 20). Codes come from hosts or registerPairingCode.
 *
 * Start: new RelayServer(0).start(); baseUrl() http://127.0.0.1:PORT, wsUrl() ws://127.0.0.1:PORT, resolveUrl().
 * requests() lists "METHOD /path" of every request (WebSocket upgrades included).
 * hostName(room) is the "hostname" a room's host answers to GET / through the relay.
 */
package brivaza.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayServer implements AutoCloseable {

    static final long CODE_TTL_MS = 10 * 60_000;
    static final long TUNNEL_WAIT_MS = 10_000;
    static final long HTTP_WAIT_MS = 10_000;

    static final class Room {
        final String id;
        String key, secret;
        WebSocket control;
        final Map<String, Tunnel> tunnels = new LinkedHashMap<>();
        final Map<String, CompletableFuture<JSONObject>> httpWaits = new LinkedHashMap<>();
        Room(String id) { this.id = id; }
    }

    static final class Tunnel {
        final String id;
        final Room room;
        WebSocket viewer, host;
        final Deque<Object> held = new ArrayDeque<>();
        boolean closed;
        Tunnel(String id, Room room) { this.id = id; this.room = room; }
    }

    static final class Code { String room, token; long expiresAt; }

    private final int requestedPort;
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RelayServer-timer");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Deque<Long> lookups = new ArrayDeque<>();
    private int resolveLimit = 20;
    private int sequence = 1;

    public RelayServer() { this(0); }

    /** port 0 picks a free port. */
    public RelayServer(int port) { this.requestedPort = port; }

    public RelayServer start() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return RelayServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), requestedPort);
        return this;
    }

    public void stop() {
        synchronized (this) {
            for (Room r : rooms.values()) {
                for (Tunnel t : new ArrayList<>(r.tunnels.values())) closeTunnel(t, 1001, "relay stopping");
                if (r.control != null) r.control.close(1001, "relay stopping");
                for (CompletableFuture<JSONObject> f : r.httpWaits.values()) f.cancel(true);
            }
        }
        timer.shutdownNow();
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    @Override public void close() { stop(); }

    public int port() { return server.getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** What brivaza.relay_url takes: the relay's WebSocket base. */
    public String wsUrl() { return "ws://127.0.0.1:" + port(); }

    /** What brivaza.pairing_resolve_url and brivaza.relay_resolve_url take. */
    public String resolveUrl() { return baseUrl() + "/resolve"; }

    // ---------------------------------------------------------------- test hooks

    public List<String> requests() { return new ArrayList<>(requests); }

    /** hex(HMAC-SHA256(key, "relay-client-auth")): the secret viewers present for a room with this key. */
    public static String clientSecret(String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal("relay-client-auth".getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A pairing code for a room, as a host would register it; token is the room's client secret. */
    public synchronized void registerPairingCode(String code, String room, String token) {
        Code c = new Code();
        c.room = room;
        c.token = token;
        c.expiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        codes.put(normalize(code), c);
    }

    /** The pairing code the relay issued to the room's host, or null. */
    public synchronized String pairingCode(String room) {
        String found = null;
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            if (e.getValue().room.equals(room) && e.getValue().expiresAt > System.currentTimeMillis()) found = e.getKey();
        }
        return found;
    }

    /** The room that holds the pairing code while its host is connected, or null. */
    public synchronized String liveRoom(String code) {
        Code c = codes.get(normalize(code));
        return c != null && c.expiresAt > System.currentTimeMillis() && isHostOnline(c.room) ? c.room : null;
    }

    /** The name the room's host gives for itself ("hostname" of its GET / through the relay), or null. */
    public String hostName(String roomId) {
        String secret;
        synchronized (this) {
            Room r = rooms.get(roomId);
            if (r == null) return null;
            secret = r.secret;
        }
        Request request = new Request.Builder().url(baseUrl() + "/relay/" + roomId + "/" + secret + "/").build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return r.code() == 200 ? new JSONObject(r.body().string()).optString("hostname", null) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public synchronized void setResolveRateLimit(int perMinute) { resolveLimit = perMinute; }

    public synchronized boolean isHostOnline(String room) {
        Room r = rooms.get(room);
        return r != null && r.control != null;
    }

    // ---------------------------------------------------------------- dispatch

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? request.getPath() : url.encodedPath();
        requests.add(request.getMethod() + " " + path);
        if (url == null) return json(400, "{\"error\":\"bad_request\"}");
        boolean upgrade = "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
        try {
            if (path.equals("/resolve") && request.getMethod().equals("GET")) return resolve(url.queryParameter("code"));
            if (path.equals("/status") && request.getMethod().equals("GET")) {
                String room = url.queryParameter("room");
                synchronized (this) {
                    Room r = room == null ? null : rooms.get(room);
                    return json(200, new JSONObject().put("room", room == null ? JSONObject.NULL : room)
                        .put("online", r != null && r.control != null).toString());
                }
            }
            if (upgrade && path.equals("/host")) return hostControl(url, request);
            if (upgrade && path.equals("/tunnel")) return hostTunnel(url, request);
            if (upgrade && path.equals("/client")) return viewer(url, request);
            if (path.startsWith("/relay/")) return viaRelay(request, url);
        } catch (JSONException e) {
            return json(500, "{\"error\":\"internal_error\"}");
        }
        return json(404, "{\"error\":\"not_found\"}");
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String normalize(String code) {
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    private synchronized MockResponse resolve(String code) throws JSONException {
        long now = System.currentTimeMillis();
        while (!lookups.isEmpty() && now - lookups.peekFirst() > 60_000) lookups.pollFirst();
        if (lookups.size() >= resolveLimit) return json(429, "{\"error\":\"rate_limited\"}");
        lookups.addLast(now);
        Code c = codes.get(normalize(code));
        if (c == null || c.expiresAt <= now) return json(404, "{\"error\":\"expired\"}");
        return json(200, new JSONObject().put("relay", wsUrl()).put("room", c.room).put("token", c.token).toString());
    }

    private String issueCode(Room room) {
        String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        registerPairingCode(sb.toString(), room.id, room.secret);
        return sb.toString();
    }

    private void registered(Room room, String code) {
        try {
            room.control.send(new JSONObject().put("type", "registered").put("room", room.id).put("code", code)
                .put("expiresAt", java.time.Instant.now().plusMillis(CODE_TTL_MS).toString()).toString());
        } catch (JSONException ignored) {
        }
    }

    // ---------------------------------------------------------------- host control

    private synchronized MockResponse hostControl(HttpUrl url, RecordedRequest request) {
        String roomId = url.queryParameter("room");
        String key = request.getHeader("x-relay-key");
        if (roomId == null || roomId.isBlank() || key == null || key.isBlank()) {
            return json(400, "{\"error\":\"room_and_key_required\"}");
        }
        Room existing = rooms.get(roomId);
        if (existing != null && existing.control != null && !existing.key.equals(key)) {
            return json(409, "{\"error\":\"room_taken\"}");
        }
        Room room = existing != null && existing.key.equals(key) ? existing : new Room(roomId);
        room.key = key;
        room.secret = clientSecret(key);
        rooms.put(roomId, room);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (RelayServer.this) {
                    if (room.control != null) room.control.close(1000, "replaced");
                    room.control = ws;
                    registered(room, issueCode(room));
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JSONObject msg;
                try {
                    msg = new JSONObject(text);
                } catch (JSONException e) {
                    return;
                }
                if (!msg.optString("type").equals("http_response")) return;
                synchronized (RelayServer.this) {
                    CompletableFuture<JSONObject> wait = room.httpWaits.remove(msg.optString("requestId"));
                    if (wait != null) wait.complete(msg);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(validCode(code), reason);
                gone(ws);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) { gone(ws); }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) { gone(ws); }

            private void gone(WebSocket ws) {
                synchronized (RelayServer.this) {
                    if (room.control != ws) return;
                    room.control = null;
                    for (Tunnel t : new ArrayList<>(room.tunnels.values())) closeTunnel(t, 1001, "host went away");
                    for (CompletableFuture<JSONObject> f : room.httpWaits.values()) f.cancel(true);
                    room.httpWaits.clear();
                }
            }
        });
    }

    // ---------------------------------------------------------------- viewers and tunnels

    private synchronized MockResponse viewer(HttpUrl url, RecordedRequest request) throws JSONException {
        Room room = rooms.get(String.valueOf(url.queryParameter("room")));
        if (room == null) return json(404, "{\"error\":\"room_not_found\"}");
        String secret = request.getHeader("x-relay-secret");
        if (secret == null || !secret.equalsIgnoreCase(room.secret)) return json(401, "{\"error\":\"bad_relay_secret\"}");
        if (room.control == null) return json(503, "{\"error\":\"host_offline\"}");
        Tunnel tunnel = new Tunnel("t" + (sequence++), room);
        JSONObject open = new JSONObject().put("type", "open").put("channel", tunnel.id)
            .put("path", url.queryParameter("path") == null ? "/stream" : url.queryParameter("path"))
            .put("device", opt(url.queryParameter("device"))).put("fingerprint", opt(url.queryParameter("fingerprint")))
            .put("cred", opt(url.queryParameter("cred")));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (RelayServer.this) {
                    tunnel.viewer = ws;
                    room.tunnels.put(tunnel.id, tunnel);
                    if (room.control == null) {
                        closeTunnel(tunnel, 1011, "host offline");
                        return;
                    }
                    room.control.send(open.toString());
                }
                timer.schedule(() -> {
                    synchronized (RelayServer.this) {
                        if (tunnel.host == null && !tunnel.closed) closeTunnel(tunnel, 1011, "host did not open the tunnel");
                    }
                }, TUNNEL_WAIT_MS, TimeUnit.MILLISECONDS);
            }

            @Override public void onMessage(WebSocket ws, String text) { toHost(tunnel, text); }

            @Override public void onMessage(WebSocket ws, ByteString bytes) { toHost(tunnel, bytes); }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(validCode(code), reason);
                synchronized (RelayServer.this) {
                    closeTunnel(tunnel, code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                synchronized (RelayServer.this) {
                    closeTunnel(tunnel, 1001, "viewer failed");
                }
            }
        });
    }

    private synchronized MockResponse hostTunnel(HttpUrl url, RecordedRequest request) {
        Room room = rooms.get(String.valueOf(url.queryParameter("room")));
        if (room == null) return json(404, "{\"error\":\"room_not_found\"}");
        if (!room.key.equals(request.getHeader("x-relay-key"))) return json(401, "{\"error\":\"bad_relay_key\"}");
        Tunnel tunnel = room.tunnels.get(String.valueOf(url.queryParameter("channel")));
        if (tunnel == null || tunnel.closed || tunnel.host != null) return json(404, "{\"error\":\"tunnel_not_found\"}");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (RelayServer.this) {
                    if (tunnel.closed) {
                        ws.close(1000, "viewer gone");
                        return;
                    }
                    tunnel.host = ws;
                    while (!tunnel.held.isEmpty()) send(ws, tunnel.held.pollFirst());
                }
            }

            @Override public void onMessage(WebSocket ws, String text) { toViewer(tunnel, text); }

            @Override public void onMessage(WebSocket ws, ByteString bytes) { toViewer(tunnel, bytes); }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(validCode(code), reason);
                synchronized (RelayServer.this) {
                    closeTunnel(tunnel, code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                synchronized (RelayServer.this) {
                    closeTunnel(tunnel, 1001, "host tunnel failed");
                }
            }
        });
    }

    private void toHost(Tunnel t, Object frame) {
        synchronized (this) {
            if (t.closed) return;
            if (t.host == null) {
                t.held.addLast(frame);
                return;
            }
            send(t.host, frame);
        }
    }

    private void toViewer(Tunnel t, Object frame) {
        synchronized (this) {
            if (!t.closed && t.viewer != null) send(t.viewer, frame);
        }
    }

    private static void send(WebSocket ws, Object frame) {
        if (frame instanceof String) ws.send((String) frame);
        else ws.send((ByteString) frame);
    }

    /** Called holding the lock. Closes both sides once, with the code that ended the first. */
    private void closeTunnel(Tunnel t, int code, String reason) {
        if (t.closed) return;
        t.closed = true;
        t.held.clear();
        t.room.tunnels.remove(t.id);
        int c = validCode(code);
        String r = reason == null ? "" : reason;
        if (t.viewer != null) t.viewer.close(c, r);
        if (t.host != null) t.host.close(c, r);
        if (t.room.control != null) t.room.control.send("{\"type\":\"close\",\"channel\":\"" + t.id + "\"}");
    }

    private static int validCode(int code) {
        boolean ok = code >= 1000 && code < 5000 && !(code >= 1004 && code <= 1006) && !(code >= 1015 && code < 3000);
        return ok ? code : 1000;
    }

    private static Object opt(String v) { return v == null ? JSONObject.NULL : v; }

    // ---------------------------------------------------------------- HTTP through the relay

    private MockResponse viaRelay(RecordedRequest request, HttpUrl url) throws JSONException {
        List<String> seg = url.pathSegments();
        if (seg.size() < 3) return json(404, "{\"error\":\"not_found\"}");
        String path = "/" + String.join("/", seg.subList(3, seg.size()));
        CompletableFuture<JSONObject> wait = new CompletableFuture<>();
        String requestId;
        synchronized (this) {
            Room room = rooms.get(seg.get(1));
            if (room == null) return json(404, "{\"error\":\"room_not_found\"}");
            if (!seg.get(2).equalsIgnoreCase(room.secret)) return json(401, "{\"error\":\"bad_relay_secret\"}");
            if (path.startsWith("/api/admin/") || path.equals("/api/devices") || path.equals("/api/revoke")) {
                return json(403, "{\"error\":\"loopback_only\"}");
            }
            if (room.control == null) return json(503, "{\"error\":\"host_offline\"}");
            requestId = "h" + (sequence++);
            JSONObject headers = new JSONObject();
            for (String name : request.getHeaders().names()) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.equals("host") && !lower.equals("connection") && !lower.equals("content-length")) {
                    headers.put(lower, request.getHeader(name));
                }
            }
            room.httpWaits.put(requestId, wait);
            room.control.send(new JSONObject().put("type", "http_request").put("requestId", requestId)
                .put("method", request.getMethod()).put("path", path).put("query", opt(url.encodedQuery()))
                .put("headers", headers).put("body", request.getBody().readUtf8()).toString());
        }
        JSONObject answer;
        try {
            answer = wait.get(HTTP_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            synchronized (this) {
                Room room = rooms.get(seg.get(1));
                if (room != null) room.httpWaits.remove(requestId);
            }
            return json(504, "{\"error\":\"host_timeout\"}");
        }
        MockResponse out = new MockResponse().setResponseCode(answer.optInt("status", 502));
        JSONObject headers = answer.optJSONObject("headers");
        boolean typed = false;
        if (headers != null) {
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String name = it.next();
                if (name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("transfer-encoding")) continue;
                if (name.equalsIgnoreCase("content-type")) typed = true;
                out.setHeader(name, headers.optString(name));
            }
        }
        if (!typed) out.setHeader("Content-Type", "application/json");
        return out.setBody(answer.optString("body", ""));
    }
}
