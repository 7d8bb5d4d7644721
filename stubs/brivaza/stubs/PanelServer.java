/*
 * STAND-IN for the cloud panel backend, default address
 * https://api.remote-panel.example (system property brivaza.panel_url), and for the update manifest server
 * https://downloads.example/descargas/latest-android.json (system property brivaza.update_url).
 *
 * The real panel commands other machines, so this is a plain stand-in: a JDK HttpServer on a loopback port that keeps
 * accounts, tokens, hosts ("nodes"), consumers and policies, links, link requests, pending host actions, activity,
 * agent tokens, enrolment codes and session metrics in memory and answers from what it was sent. Billing always
 * answers unpaid (plan "free"); only a test's own Java call (setPlan) changes a plan. Checkout and portal return a URL
 * on this server and change nothing.
 *
 * Start: new PanelServer(0).start(); baseUrl() gives http://127.0.0.1:PORT; updateUrl() the manifest address.
 * requests() lists every request received as "METHOD /path"; received() has the query, headers and body too.
 *
 * Endpoints (all bodies JSON; errors are {"error": code, "message"?}; session calls need "Authorization: Bearer"):
 *   POST /api/v1/auth/register {email,password,displayName}  -> 201 {status:"verification_pending",email} (account
 *        made, unverified: no tokens until verifyEmail) | 409 email_in_use | 400 invalid_email / weak_password
 *   POST /api/v1/auth/login {email,password}                 -> session | 401 invalid_credentials | 403 email_not_verified
 *        session = {accessToken, refreshToken, user{id,email,displayName}}
 *   POST /api/v1/auth/refresh {refreshToken}                 -> session (tokens rotated) | 401 invalid_refresh_token
 *   POST /api/v1/auth/logout {refreshToken}                  -> {ok}; the refresh token and its access token end
 *   POST /api/v1/auth/forgot-password {email}                -> {ok} (a mail is recorded for known accounts)
 *   POST /api/v1/auth/resend-verification {email}            -> {ok} | 409 already_verified
 *   POST /api/v1/devices/enroll {code,deviceName?,platform}   -> session | 404 enrollment_code_invalid | 410 expired
 *   POST /api/v1/enrollment-codes {}                         -> {code, enrollUrl, expiresAt}
 *   GET  /api/v1/account                                     -> {id,email,displayName,verified,plan,user{...}}
 *   GET  /api/v1/dashboard, GET /api/v1/alerts?limit=        -> shapes of ApiClient.fetchDashboard / parseAlerts
 *   GET  /api/v1/nodes {nodes:[host]}, GET /api/v1/hosts {hosts:[host]}  (host object as ApiClient.parseHosts)
 *   POST /api/v1/hosts/claim {claimCode,label?}             -> {host{host_public_id,hostId,nodeId,label,hostname,
 *        hostSecret}} | 404 claim_code_not_found | 409 host_already_claimed | 403 node_limit_reached
 *   POST /api/v1/hosts/tokens {server_url,credential,host_id?,host_name?} -> 201 {ok,id} (a host credential this client
 *        got by pairing, kept for the account)
 *   POST /api/v1/hosts/heartbeat {hostId?,hostname,platform,pairingCode?,claimCode?,relayUrl?,localAddress?,publicIp?,
 *        lanIps?,port?,protocol?,mac?,wakeCapable?,bootEntries?,consumers?,status?} with X-Host-Id/X-Host-Secret, or a
 *        Bearer, or nothing (a new unclaimed host)      -> {hostId,nodeId,hostSecret?,claimCode,claimed,status}
 *   POST /api/v1/hosts/{id}/actions {actionType,payload}     -> 201 {action}; "link.accept|reject|block" {requestId}
 *        are decided at once (status "completed"); others wait for the host
 *   GET  /api/v1/hosts/{id}/actions/pending?limit=           -> {actions:[{id,action_type,payload}]} (X-Host-* or owner)
 *   POST /api/v1/hosts/{id}/actions/{actionId}/ack {status,resolution} -> {action}
 *   DELETE /api/v1/hosts/{id}/trusted-devices/{deviceId}     -> {ok} | 404 device_not_found
 *   POST /api/v1/hosts/{id}/wake {}  -> 200 {state:already_online} | 202 {state:wake_dispatched,via,actionId}
 *        | 409 {error:no_wake_relay|wake_not_supported,message}
 *   POST /api/v1/hosts/{id}/reboot {entryId} -> 202 {state:reboot_dispatched,actionId} | 409 host_offline
 *        | 404 boot_entry_not_found
 *   PATCH /api/v1/nodes/{id} {label}                          -> {node} | 400 label_required; the id "zombie:<clientId>"
 *        promotes that client: a new node of the account with the label and the client id as its fingerprint
 *   DELETE /api/v1/nodes/{id}                                 -> {ok} forget host (leaves the account, links dropped)
 *   POST /api/v1/nodes/{id}/reset-identity {}                 -> {ok,nodeId} new host id and secret, unclaimed
 *   GET  /api/v1/nodes/{id}/policies                          -> policy snapshot {nodeId, consumers[], summary{}}
 *   PATCH /api/v1/nodes/{id}/policies/{consumerKey} {desiredPolicy,consumerKind} -> {consumer} | 400 invalid_policy
 *   POST /api/v1/nodes/{id}/consumers/{consumerKey}/disconnect -> {ok,actionId}
 *   GET  /api/v1/nodes/{id}/links                             -> {nodeId, links[], summary{total}}
 *   DELETE /api/v1/nodes/{id}/links/{linkId}                  -> {snapshot{nodeId,links,summary}}
 *   GET  /api/v1/nodes/{id}/link-requests                     -> {nodeId, requests[], incoming[], outgoing[], summary}
 *   POST /api/v1/nodes/{id}/link-requests {targetNodeId,requestedMedia?,requestedChannels?} -> 201 {request}
 *   GET  /api/v1/nodes/{id}/activity?limit=                   -> {nodeId, events[]}
 *   GET|PATCH /api/v1/nodes/{id}/emitter-controls {qualityIntent?,audioEnabled?,videoEnabled?,remoteControlEnabled?}
 *        -> {nodeId,qualityIntent,audioEnabled,videoEnabled,remoteControlEnabled}
 *   GET  /api/v1/agent/tokens {tokens[]}; POST /api/v1/agent/tokens {label,hostId?} -> 201 {token{...},secret};
 *   DELETE /api/v1/agent/tokens/{id} -> {ok} | 404 token_not_found
 *   POST /api/v1/session-metrics (any JSON)                   -> 202 {ok}
 *   GET  /api/v1/billing/status                               -> {plan,status,nodeLimit,usedNodes,atLimit,
 *        currentPeriodEnd,cancelAtPeriodEnd,subscription{same}}
 *   POST /api/v1/billing/checkout {plan?,period?,hostId?,hostName?} -> {url} (nothing is charged or
 *        changed; no plan = the next plan up, no period = month)
 *   POST /api/v1/billing/portal {}                            -> {url}
 *   POST /api/v1/panel/events-ticket {}                       -> {ticket} (one use)
 *   GET  /api/v1/panel/events?ticket=                         -> text/event-stream, "event: panel.invalidate" after
 *        each change of the account's data | 401 {error:"Invalid token"}
 *   GET  /descargas/latest-android.json                       -> {versionCode,versionName,url,notes} (setUpdate)
 */
package brivaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PanelServer implements AutoCloseable {

    /** One received request, as the server saw it. */
    public static final class Received {
        public final String method, path, query, body;
        public final Map<String, String> headers;
        Received(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        @Override public String toString() { return method + " " + path; }
    }

    static final class ApiError extends RuntimeException {
        final int status; final String code; final JSONObject extra;
        ApiError(int status, String code, String message) { this(status, code, message, null); }
        ApiError(int status, String code, String message, JSONObject extra) {
            super(message); this.status = status; this.code = code; this.extra = extra;
        }
    }

    static final class Account {
        String id, email, password, displayName, plan = "free", planStatus = "inactive";
        boolean verified;
    }

    static final class Consumer {
        String consumerKey, name, platform, trustState = "trusted", requestStatus, desiredPolicy = "default",
            credentialId, requestId, deviceFingerprint, createdAt;
        boolean connected;
    }

    static final class Host {
        String nodeId, publicId, secret, owner, claimCode, label, hostname, platform = "android", fingerprint, relayRoom,
            localAddress, publicIp, protocol, relayUrl, pairingCode, mac, claimedAt, updatedAt;
        List<String> lanIps = new ArrayList<>();
        Integer port;
        boolean wakeCapable, needsRelink;
        Boolean forcedOnline;
        long lastHeartbeat;
        JSONArray bootEntries = new JSONArray();
        String qualityIntent = "auto";
        boolean audioEnabled = true, videoEnabled = true, remoteControlEnabled = true;
        final Map<String, Consumer> consumers = new LinkedHashMap<>();
    }

    static final class Link { String id, nodeA, nodeB, state = "active", createdAt, updatedAt; }

    static final class LinkRequest {
        String id, requester, target, state = "pending", createdAt, updatedAt, resolvedAt;
        JSONObject requestedMedia; JSONArray requestedChannels;
    }

    static final class Action {
        String id, hostId, type, status = "pending", createdAt; JSONObject payload, resolution;
    }

    static final class Session { String email, accessToken, refreshToken; boolean accessValid = true; }

    static final long ONLINE_WINDOW_MS = 120_000;
    static final Set<String> POLICIES = Set.of("full_access", "limited", "audio_only", "video_off", "blocked", "default");

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();        // by lower-case email
    private final Map<String, Session> byAccess = new LinkedHashMap<>();
    private final Map<String, Session> byRefresh = new LinkedHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();              // by nodeId
    /** The relay room that holds a claim code for a connected host, or null; StandIns points it at the relay stand-in. */
    java.util.function.Function<String, String> liveRooms = code -> null;
    /** Whether a relay room's host is connected; StandIns points it at the relay stand-in. */
    java.util.function.Predicate<String> relayRoomLive = room -> false;
    /** The name a relay room's host gives for itself, or null; StandIns points it at the relay stand-in. */
    java.util.function.Function<String, String> hostNames = room -> null;
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, LinkRequest> linkRequests = new LinkedHashMap<>();
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> activity = new LinkedHashMap<>(); // by nodeId
    private final Map<String, JSONObject> agentTokens = new LinkedHashMap<>();   // by id, with "owner"
    private final List<JSONObject> hostTokens = new ArrayList<>();               // with "owner"
    private final Map<String, String[]> enrollmentCodes = new LinkedHashMap<>(); // code -> {email, expiresAtMs}
    private final Map<String, String> tickets = new LinkedHashMap<>();           // ticket -> email
    private final List<JSONObject> metrics = new ArrayList<>();
    private final List<String> mails = new ArrayList<>();
    private final List<String[]> checkouts = new ArrayList<>();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();      // {email, BlockingQueue<String>}
    private int sequence = 1;
    private JSONObject manifest;

    /** port 0 picks a free port. */
    public PanelServer(int port) { this.requestedPort = port; }

    public synchronized PanelServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PanelServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        setUpdate(32, "1.0.32", null);
        return this;
    }

    public void stop() {
        for (Object[] l : listeners) ((BlockingQueue<String>) l[1]).offer("");
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    @Override public void close() { stop(); }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public String updateUrl() { return baseUrl() + "/descargas/latest-android.json"; }

    // ---------------------------------------------------------------- test hooks

    /** "METHOD /path" of every request received, oldest first. */
    public List<String> requests() {
        List<String> out = new ArrayList<>();
        for (Received r : received) out.add(r.toString());
        return out;
    }

    public List<Received> received() { return new ArrayList<>(received); }

    /** The last request received as "METHOD /path", or null. */
    public Received last(String methodAndPath) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).toString().equals(methodAndPath)) return received.get(i);
        }
        return null;
    }

    /** Mails the panel would have sent: "verification:email" or "password_reset:email". */
    public synchronized List<String> mails() { return new ArrayList<>(mails); }

    /** Checkouts started: {email, plan, period}. They never change the plan. */
    public synchronized List<String[]> checkouts() { return new ArrayList<>(checkouts); }

    public synchronized List<JSONObject> sessionMetrics() { return new ArrayList<>(metrics); }

    /** Host credentials the account's clients registered (POST /api/v1/hosts/tokens), as sent. */
    public synchronized List<JSONObject> hostTokens(String email) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : hostTokens) if (t.optString("owner").equalsIgnoreCase(email)) out.add(t);
        return out;
    }

    /** Adds an account directly (verified or not). Returns its user id. */
    public synchronized String addAccount(String email, String password, String displayName, boolean verified) {
        Account a = new Account();
        a.id = "usr_" + hex(6);
        a.email = email.trim();
        a.password = password;
        a.displayName = displayName;
        a.verified = verified;
        accounts.put(a.email.toLowerCase(Locale.ROOT), a);
        return a.id;
    }

    /** Marks the account's email as verified, as the link in the verification mail would. */
    public synchronized void verifyEmail(String email) { account(email).verified = true; }

    /** The only way a plan changes: plan "free" | "personal" | "pro" | "team". */
    public synchronized void setPlan(String email, String plan) {
        Account a = account(email);
        a.plan = plan;
        a.planStatus = "free".equals(plan) ? "inactive" : "active";
        invalidate(a.email);
    }

    /** Signs in an existing account without HTTP; returns {accessToken, refreshToken, userId}. */
    public synchronized String[] issueSession(String email) {
        Session s = newSession(account(email));
        return new String[]{s.accessToken, s.refreshToken, account(email).id};
    }

    /** Makes every access token of the account invalid (their refresh tokens still work). */
    public synchronized void expireAccessTokens(String email) {
        for (Session s : byAccess.values()) if (s.email.equalsIgnoreCase(email)) s.accessValid = false;
    }

    /** A host agent that has not been claimed yet, known by its claim code. Returns its host id. */
    public synchronized String registerHost(String claimCode, String hostname) {
        Host h = newHost();
        h.claimCode = claimCode.trim().toUpperCase(Locale.ROOT);
        h.hostname = hostname;
        return h.publicId;
    }

    /** The host's secret (X-Host-Secret), by node id or host id. */
    public synchronized String hostSecret(String hostRef) { return host(hostRef).secret; }

    public synchronized String nodeId(String hostRef) { return host(hostRef).nodeId; }

    /** Presence as a heartbeat would set it (online) or a missed heartbeat (offline). */
    public synchronized void setHostOnline(String hostRef, boolean online) {
        Host h = host(hostRef);
        h.forcedOnline = online;
        if (online) h.lastHeartbeat = System.currentTimeMillis();
        touchOwner(h);
    }

    public synchronized void setHostNetwork(String hostRef, String localAddress, String publicIp, String mac, boolean wakeCapable) {
        Host h = host(hostRef);
        h.localAddress = localAddress;
        h.publicIp = publicIp;
        h.mac = mac;
        h.wakeCapable = wakeCapable;
        touchOwner(h);
    }

    /** A consumer (paired viewer device) of a host, as the host reports it. trustState "trusted" or "pending". */
    public synchronized void addConsumer(String hostRef, String consumerKey, String name, String trustState) {
        Host h = host(hostRef);
        Consumer c = new Consumer();
        c.consumerKey = consumerKey;
        c.credentialId = consumerKey;
        c.name = name;
        c.platform = "android";
        c.trustState = trustState;
        c.createdAt = now();
        if ("pending".equals(trustState)) {
            c.requestId = "req_" + hex(4);
            c.requestStatus = "pending";
        }
        h.consumers.put(consumerKey, c);
        touchOwner(h);
    }

    /** Host actions queued for a host, as JSON objects {id, action_type, status, payload, resolution}. */
    public synchronized List<JSONObject> actionsFor(String hostRef) {
        Host h = host(hostRef);
        List<JSONObject> out = new ArrayList<>();
        for (Action a : actions.values()) if (a.hostId.equals(h.nodeId)) out.add(actionJson(a));
        return out;
    }

    public synchronized String consumerPolicy(String hostRef, String consumerKey) {
        Consumer c = host(hostRef).consumers.get(consumerKey);
        return c == null ? null : c.desiredPolicy;
    }

    /** Sets the update manifest; its url names a download on this server. */
    public synchronized void setUpdate(int versionCode, String versionName, String notes) {
        JSONObject m = new JSONObject();
        try {
            m.put("versionCode", versionCode);
            m.put("versionName", versionName);
            m.put("url", (server == null ? "" : baseUrl()) + "/descargas/brivaza-" + versionName + ".apk");
            m.put("notes", notes == null ? "" : notes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        manifest = m;
    }

    /** Sends "panel.invalidate" to the account's open event streams. */
    public void invalidate(String email) {
        for (Object[] l : listeners) {
            if (((String) l[0]).equalsIgnoreCase(email)) ((BlockingQueue<String>) l[1]).offer("event: panel.invalidate\ndata: {}\n\n");
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = readBody(ex.getRequestBody());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        received.add(new Received(method, rawPath, query, headers, body));
        List<String> seg = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        Map<String, String> q = parseQuery(query);
        try {
            if (method.equals("GET") && seg.size() == 4 && rawPath.equals("/api/v1/panel/events")) {
                streamEvents(ex, q.get("ticket"));
                return;
            }
            if (seg.size() >= 1 && seg.get(0).equals("descargas")) {
                serveDownload(ex, seg);
                return;
            }
            Object[] reply;
            synchronized (this) {
                reply = route(method, seg, q, headers, body.isBlank() ? new JSONObject() : new JSONObject(body));
            }
            sendJson(ex, (Integer) reply[0], reply[1]);
        } catch (ApiError e) {
            JSONObject err = e.extra == null ? new JSONObject() : e.extra;
            try {
                err.put("error", e.code);
                if (e.getMessage() != null) err.put("message", e.getMessage());
            } catch (JSONException ignored) {
            }
            sendJson(ex, e.status, err);
        } catch (JSONException e) {
            sendJson(ex, 400, errorJson("invalid_json", e.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 500, errorJson("internal_error", String.valueOf(e)));
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject errorJson(String code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", code);
            if (message != null) o.put("message", message);
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", String.valueOf(json));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private void serveDownload(HttpExchange ex, List<String> seg) throws IOException {
        if (seg.size() == 2 && seg.get(1).equals("latest-android.json")) {
            JSONObject m;
            synchronized (this) {
                m = manifest;
            }
            sendJson(ex, 200, m);
        } else {
            sendJson(ex, 404, errorJson("not_found", null));
        }
    }

    private void streamEvents(HttpExchange ex, String ticket) throws IOException {
        String email;
        synchronized (this) {
            email = ticket == null ? null : tickets.remove(ticket);
        }
        if (email == null) {
            sendJson(ex, 401, errorJson("Invalid token", "ticket missing, used or unknown"));
            return;
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Object[] listener = {email, queue};
        listeners.add(listener);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            os.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
            while (true) {
                String next = queue.poll(15, TimeUnit.SECONDS);
                if (next == null) next = ": ping\n\n";
                if (next.isEmpty()) break;
                os.write(next.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away or the server stops
        } finally {
            listeners.remove(listener);
            try {
                os.close();
            } catch (IOException ignored) {
            }
            ex.close();
        }
    }

    // ---------------------------------------------------------------- routing

    private Object[] ok(Object json) { return new Object[]{200, json}; }

    private Object[] route(String m, List<String> s, Map<String, String> q, Map<String, String> h, JSONObject body)
        throws JSONException {
        if (s.size() < 3 || !s.get(0).equals("api") || !s.get(1).equals("v1")) throw new ApiError(404, "not_found", null);
        String area = s.get(2);
        int n = s.size();
        switch (area) {
            case "auth":
                if (n == 4 && m.equals("POST")) return auth(s.get(3), body);
                break;
            case "devices":
                if (n == 4 && m.equals("POST") && s.get(3).equals("enroll")) return enroll(body);
                break;
            case "enrollment-codes":
                if (n == 3 && m.equals("POST")) return enrollmentCode(caller(h));
                break;
            case "account":
                if (n == 3 && m.equals("GET")) return ok(accountJson(caller(h)));
                break;
            case "dashboard":
                if (n == 3 && m.equals("GET")) return ok(dashboard(caller(h)));
                break;
            case "alerts":
                if (n == 3 && m.equals("GET")) return ok(new JSONObject().put("alerts", alerts(caller(h), intOr(q.get("limit"), 25))));
                break;
            case "session-metrics":
                if (n == 3 && m.equals("POST")) {
                    Account a = caller(h);
                    metrics.add(new JSONObject(body.toString()).put("_account", a.email).put("_receivedAt", now()));
                    return new Object[]{202, new JSONObject().put("ok", true)};
                }
                break;
            case "panel":
                if (n == 4 && m.equals("POST") && s.get(3).equals("events-ticket")) {
                    Account a = caller(h);
                    String ticket = "tk_" + hex(12);
                    tickets.put(ticket, a.email);
                    return ok(new JSONObject().put("ticket", ticket));
                }
                break;
            case "billing":
                if (n == 4) return billing(m, s.get(3), caller(h), body);
                break;
            case "agent":
                if (n >= 4 && s.get(3).equals("tokens")) return agentTokens(m, n == 5 ? s.get(4) : null, caller(h), body);
                break;
            case "hosts":
                return hostsRoute(m, s, q, h, body);
            case "nodes":
                return nodesRoute(m, s, q, h, body);
            default:
                break;
        }
        throw new ApiError(404, "not_found", m + " " + String.join("/", s));
    }

    // ---------------------------------------------------------------- auth

    private Object[] auth(String op, JSONObject body) throws JSONException {
        switch (op) {
            case "register": {
                String email = body.optString("email", "").trim();
                String password = body.optString("password", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "invalid_email", null);
                if (password.length() < 8) throw new ApiError(400, "weak_password", "min 8 characters");
                if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) throw new ApiError(409, "email_in_use", null);
                String displayName = body.optString("displayName", "").trim();
                addAccount(email, password, displayName.isEmpty() ? null : displayName, false);
                mails.add("verification:" + email);
                return new Object[]{201, new JSONObject().put("status", "verification_pending").put("email", email)};
            }
            case "login": {
                Account a = accounts.get(body.optString("email", "").trim().toLowerCase(Locale.ROOT));
                if (a == null || !a.password.equals(body.optString("password", null))) {
                    throw new ApiError(401, "invalid_credentials", null);
                }
                if (!a.verified) throw new ApiError(403, "email_not_verified", null);
                return ok(sessionJson(newSession(a)));
            }
            case "refresh": {
                Session old = byRefresh.remove(body.optString("refreshToken", ""));
                if (old == null) throw new ApiError(401, "invalid_refresh_token", null);
                byAccess.remove(old.accessToken);
                return ok(sessionJson(newSession(accounts.get(old.email.toLowerCase(Locale.ROOT)))));
            }
            case "logout": {
                Session old = byRefresh.remove(body.optString("refreshToken", ""));
                if (old != null) byAccess.remove(old.accessToken);
                return ok(new JSONObject().put("ok", true));
            }
            case "forgot-password": {
                String email = body.optString("email", "").trim();
                if (email.isEmpty()) throw new ApiError(400, "email_required", null);
                if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) mails.add("password_reset:" + email);
                return ok(new JSONObject().put("ok", true));
            }
            case "resend-verification": {
                String email = body.optString("email", "").trim();
                if (email.isEmpty()) throw new ApiError(400, "email_required", null);
                Account a = accounts.get(email.toLowerCase(Locale.ROOT));
                if (a != null && a.verified) throw new ApiError(409, "already_verified", null);
                if (a != null) mails.add("verification:" + email);
                return ok(new JSONObject().put("ok", true));
            }
            default:
                throw new ApiError(404, "not_found", null);
        }
    }

    private Session newSession(Account a) {
        Session s = new Session();
        s.email = a.email;
        s.accessToken = "at_" + hex(16);
        s.refreshToken = "rt_" + hex(16);
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        return s;
    }

    private JSONObject sessionJson(Session s) throws JSONException {
        Account a = account(s.email);
        JSONObject user = new JSONObject().put("id", a.id).put("email", a.email);
        if (a.displayName != null) user.put("displayName", a.displayName);
        return new JSONObject().put("accessToken", s.accessToken).put("refreshToken", s.refreshToken).put("user", user);
    }

    private Account bearer(Map<String, String> h) {
        String auth = h.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Session s = byAccess.get(auth.substring(7).trim());
        if (s == null || !s.accessValid) return null;
        return accounts.get(s.email.toLowerCase(Locale.ROOT));
    }

    private Account caller(Map<String, String> h) {
        Account a = bearer(h);
        if (a == null) throw new ApiError(401, "unauthorized", "Invalid token");
        return a;
    }

    private Object[] enroll(JSONObject body) throws JSONException {
        String code = body.optString("code", "").trim().toUpperCase(Locale.ROOT);
        String[] entry = enrollmentCodes.remove(code);
        if (entry == null) throw new ApiError(404, "enrollment_code_invalid", null);
        if (System.currentTimeMillis() > Long.parseLong(entry[1])) throw new ApiError(410, "enrollment_code_expired", null);
        return ok(sessionJson(newSession(account(entry[0]))));
    }

    private Object[] enrollmentCode(Account a) throws JSONException {
        String code = crockford(8);
        long expires = System.currentTimeMillis() + 10 * 60_000;
        enrollmentCodes.put(code, new String[]{a.email, Long.toString(expires)});
        return ok(new JSONObject().put("code", code)
            .put("enrollUrl", baseUrl() + "/enroll?code=" + code)
            .put("expiresAt", Instant.ofEpochMilli(expires).toString()));
    }

    private JSONObject accountJson(Account a) throws JSONException {
        JSONObject user = new JSONObject().put("id", a.id).put("email", a.email)
            .put("displayName", a.displayName == null ? JSONObject.NULL : a.displayName).put("verified", a.verified);
        return new JSONObject(user.toString()).put("plan", a.plan).put("user", user);
    }

    // ---------------------------------------------------------------- billing

    private static int nodeLimit(String plan) {
        switch (plan) {
            case "personal": return 3;
            case "pro": return 10;
            case "team": return 30;
            default: return 2;
        }
    }

    private JSONObject subscription(Account a) throws JSONException {
        int used = owned(a).size();
        int limit = nodeLimit(a.plan);
        return new JSONObject().put("plan", a.plan).put("status", a.planStatus).put("nodeLimit", limit)
            .put("usedNodes", used).put("atLimit", used >= limit).put("currentPeriodEnd", JSONObject.NULL)
            .put("cancelAtPeriodEnd", false);
    }

    private Object[] billing(String m, String op, Account a, JSONObject body) throws JSONException {
        if (m.equals("GET") && op.equals("status")) {
            JSONObject sub = subscription(a);
            return ok(new JSONObject(sub.toString()).put("subscription", sub));
        }
        if (m.equals("POST") && op.equals("checkout")) {
            // Without a plan (the upgrade asked from a host at the node limit) the next plan up is offered.
            String next = a.plan.equals("free") ? "personal" : a.plan.equals("personal") ? "pro" : "team";
            String plan = body.optString("plan", next);
            String period = body.optString("period", "month");
            if (!Set.of("personal", "pro", "team").contains(plan)) throw new ApiError(400, "invalid_plan", null);
            if (!Set.of("month", "year").contains(period)) throw new ApiError(400, "invalid_period", null);
            checkouts.add(new String[]{a.email, plan, period});
            return ok(new JSONObject().put("url", baseUrl() + "/billing/checkout/cs_" + hex(8)));
        }
        if (m.equals("POST") && op.equals("portal")) {
            return ok(new JSONObject().put("url", baseUrl() + "/billing/portal/" + a.id));
        }
        throw new ApiError(404, "not_found", null);
    }

    // ---------------------------------------------------------------- agent tokens

    private Object[] agentTokens(String m, String id, Account a, JSONObject body) throws JSONException {
        if (id == null && m.equals("GET")) {
            JSONArray out = new JSONArray();
            for (JSONObject t : agentTokens.values()) if (t.getString("owner").equals(a.email)) out.put(publicToken(t));
            return ok(new JSONObject().put("tokens", out));
        }
        if (id == null && m.equals("POST")) {
            String label = body.optString("label", "").trim();
            if (label.isEmpty()) label = "Agent token";
            String secret = "agt_" + hex(16);
            JSONObject t = new JSONObject().put("id", "tok_" + hex(6)).put("label", label).put("created_at", now())
                .put("last_used_at", JSONObject.NULL).put("owner", a.email).put("secret", secret);
            if (body.has("hostId")) t.put("hostId", body.getString("hostId"));
            agentTokens.put(t.getString("id"), t);
            invalidate(a.email);
            return new Object[]{201, new JSONObject().put("token", publicToken(t)).put("secret", secret)};
        }
        if (id != null && m.equals("DELETE")) {
            JSONObject t = agentTokens.get(id);
            if (t == null || !t.getString("owner").equals(a.email)) throw new ApiError(404, "token_not_found", null);
            agentTokens.remove(id);
            invalidate(a.email);
            return ok(new JSONObject().put("ok", true));
        }
        throw new ApiError(404, "not_found", null);
    }

    private static JSONObject publicToken(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject(t.toString());
        o.remove("owner");
        o.remove("secret");
        return o;
    }

    // ---------------------------------------------------------------- hosts

    private Object[] hostsRoute(String m, List<String> s, Map<String, String> q, Map<String, String> h, JSONObject body)
        throws JSONException {
        int n = s.size();
        if (n == 3 && m.equals("GET")) return ok(new JSONObject().put("hosts", hostList(caller(h))));
        if (n == 4 && m.equals("POST") && s.get(3).equals("claim")) return claim(caller(h), body);
        if (n == 4 && m.equals("POST") && s.get(3).equals("heartbeat")) return heartbeat(h, body);
        if (n == 4 && m.equals("POST") && s.get(3).equals("tokens")) {
            JSONObject t = new JSONObject(body.toString()).put("id", "htk_" + hex(6)).put("owner", caller(h).email).put("createdAt", now());
            hostTokens.add(t);
            return new Object[]{201, new JSONObject().put("ok", true).put("id", t.getString("id"))};
        }
        if (n < 5) throw new ApiError(404, "not_found", null);
        String op = s.get(4);
        if (op.equals("actions") && n == 5 && m.equals("POST")) {
            Host host = ownedHost(caller(h), s.get(3));
            return hostAction(host, body.optString("actionType", ""), body.optJSONObject("payload"));
        }
        if (op.equals("actions") && n == 6 && m.equals("GET") && s.get(5).equals("pending")) {
            Host host = agentOrOwner(h, s.get(3));
            int limit = Math.max(1, Math.min(25, intOr(q.get("limit"), 10)));
            JSONArray out = new JSONArray();
            for (Action a : actions.values()) {
                if (a.hostId.equals(host.nodeId) && a.status.equals("pending") && out.length() < limit) out.put(actionJson(a));
            }
            host.lastHeartbeat = System.currentTimeMillis();
            return ok(new JSONObject().put("actions", out));
        }
        if (op.equals("actions") && n == 7 && m.equals("POST") && s.get(6).equals("ack")) {
            Host host = agentOrOwner(h, s.get(3));
            Action a = actions.get(s.get(5));
            if (a == null || !a.hostId.equals(host.nodeId)) throw new ApiError(404, "action_not_found", null);
            if (!a.status.equals("pending")) throw new ApiError(409, "action_already_acked", null);
            a.status = body.optString("status", "completed");
            a.resolution = body.optJSONObject("resolution");
            applyAck(host, a);
            touchOwner(host);
            return ok(new JSONObject().put("action", actionJson(a)));
        }
        if (op.equals("trusted-devices") && n == 6 && m.equals("DELETE")) {
            Host host = ownedHost(caller(h), s.get(3));
            Consumer c = host.consumers.remove(s.get(5));
            if (c == null) throw new ApiError(404, "device_not_found", null);
            Action a = newAction(host, "trusted_device.revoke", new JSONObject().put("credentialId", c.credentialId));
            event(host, "trusted_device.revoked", c, null);
            touchOwner(host);
            return ok(new JSONObject().put("ok", true).put("actionId", a.id));
        }
        if (op.equals("wake") && n == 5 && m.equals("POST")) return wake(ownedHost(caller(h), s.get(3)));
        if (op.equals("reboot") && n == 5 && m.equals("POST")) {
            Host host = ownedHost(caller(h), s.get(3));
            if (!online(host)) throw new ApiError(409, "host_offline", "The host is not online");
            String entryId = body.optString("entryId", "");
            boolean known = false;
            for (int i = 0; i < host.bootEntries.length(); i++) {
                JSONObject e = host.bootEntries.optJSONObject(i);
                if (e != null && entryId.equals(e.optString("id"))) known = true;
            }
            if (!known) throw new ApiError(404, "boot_entry_not_found", null);
            Action a = newAction(host, "host.reboot", new JSONObject().put("entryId", entryId));
            return new Object[]{202, new JSONObject().put("state", "reboot_dispatched").put("actionId", a.id)};
        }
        throw new ApiError(404, "not_found", null);
    }

    private Object[] claim(Account a, JSONObject body) throws JSONException {
        String code = body.optString("claimCode", "").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new ApiError(400, "claim_code_required", null);
        Host found = null;
        for (Host h : hosts.values()) {
            if (code.equals(h.claimCode) || code.equalsIgnoreCase(h.pairingCode)) found = h;
        }
        String room = liveRooms.apply(code);
        if (found == null && room != null) {
            // A host known only to the relay (StandIns joins the two, as the real service shares a host's code).
            found = newHost();
            found.claimCode = code;
            found.pairingCode = code;
        }
        if (found == null) throw new ApiError(404, "claim_code_not_found", null);
        if (found.owner != null && !found.owner.equals(a.email)) throw new ApiError(409, "host_already_claimed", null);
        if (found.owner == null) {
            checkNodeLimit(a);
            found.owner = a.email;
            found.claimedAt = now();
        }
        if (room != null) {
            found.relayRoom = room;
            String name = hostNames.apply(room);
            if (name != null) found.hostname = name;
        }
        String label = body.optString("label", "").trim();
        if (!label.isEmpty()) found.label = label;
        found.updatedAt = now();
        invalidate(a.email);
        JSONObject host = new JSONObject().put("host_public_id", found.publicId).put("hostId", found.publicId)
            .put("nodeId", found.nodeId).put("label", displayLabel(found)).put("hostname", opt(found.hostname))
            .put("hostSecret", found.secret);
        return ok(new JSONObject().put("host", host));
    }

    private void checkNodeLimit(Account a) throws JSONException {
        int used = owned(a).size();
        if (used >= nodeLimit(a.plan)) {
            throw new ApiError(403, "node_limit_reached", "Plan " + a.plan + " allows " + nodeLimit(a.plan) + " nodes",
                new JSONObject().put("nodeLimit", nodeLimit(a.plan)).put("usedNodes", used));
        }
    }

    private Object[] heartbeat(Map<String, String> h, JSONObject body) throws JSONException {
        Host host = null;
        String agentId = h.get("x-host-id");
        String agentSecret = h.get("x-host-secret");
        if (agentId != null && !agentId.isBlank()) {
            host = find(agentId);
            if (host == null || !host.secret.equals(agentSecret)) throw new ApiError(401, "invalid_host_secret", null);
        }
        Account a = bearer(h);
        if (host == null && body.has("hostId")) {
            Host known = find(body.getString("hostId"));
            if (known != null && a != null && a.email.equals(known.owner)) host = known;
            else throw new ApiError(401, "invalid_host_secret", null);
        }
        boolean created = host == null;
        if (created) {
            host = newHost();
            host.claimCode = body.has("claimCode") ? body.getString("claimCode").trim().toUpperCase(Locale.ROOT)
                : body.has("pairingCode") ? body.getString("pairingCode").trim().toUpperCase(Locale.ROOT) : crockford(8);
        }
        if (body.has("hostname")) host.hostname = body.getString("hostname");
        if (body.has("label") && host.label == null) host.label = body.getString("label");
        if (body.has("platform")) host.platform = body.getString("platform");
        if (body.has("pairingCode")) host.pairingCode = body.optString("pairingCode", null);
        if (body.has("relayUrl")) host.relayUrl = body.optString("relayUrl", null);
        if (body.has("localAddress")) host.localAddress = body.optString("localAddress", null);
        if (body.has("publicIp")) host.publicIp = body.optString("publicIp", null);
        if (body.has("protocol")) host.protocol = body.optString("protocol", null);
        if (body.has("mac")) host.mac = body.optString("mac", null);
        if (body.has("wakeCapable")) host.wakeCapable = body.optBoolean("wakeCapable");
        if (body.has("port")) host.port = body.optInt("port");
        if (body.has("bootEntries")) host.bootEntries = body.getJSONArray("bootEntries");
        if (body.has("lanIps")) {
            host.lanIps = new ArrayList<>();
            JSONArray ips = body.getJSONArray("lanIps");
            for (int i = 0; i < ips.length(); i++) host.lanIps.add(ips.getString(i));
        }
        if (body.has("consumers")) {
            JSONArray list = body.getJSONArray("consumers");
            Map<String, Consumer> next = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String key = o.optString("consumerKey", o.optString("credId", ""));
                if (key.isEmpty()) continue;
                Consumer c = host.consumers.getOrDefault(key, new Consumer());
                c.consumerKey = key;
                c.credentialId = o.optString("credentialId", o.optString("credId", key));
                c.name = o.optString("name", o.optString("deviceName", key));
                c.platform = o.optString("platform", "unknown");
                c.trustState = o.optString("trustState", "trusted");
                c.requestId = o.optString("requestId", c.requestId);
                c.requestStatus = o.optString("requestStatus", "pending".equals(c.trustState) ? "pending" : null);
                c.deviceFingerprint = o.optString("deviceFingerprint", null);
                c.connected = o.optBoolean("connected", false);
                if (c.createdAt == null) c.createdAt = now();
                next.put(key, c);
            }
            host.consumers.clear();
            host.consumers.putAll(next);
        }
        boolean offline = "offline".equals(body.optString("status"));
        host.forcedOnline = offline ? Boolean.FALSE : null;
        host.lastHeartbeat = offline ? 0 : System.currentTimeMillis();
        host.updatedAt = now();
        touchOwner(host);
        JSONObject out = new JSONObject().put("hostId", host.publicId).put("nodeId", host.nodeId)
            .put("claimCode", host.claimCode).put("claimed", host.owner != null).put("status", offline ? "offline" : "online");
        if (created) out.put("hostSecret", host.secret);
        return ok(out);
    }

    private Object[] wake(Host host) throws JSONException {
        if (online(host)) return ok(new JSONObject().put("state", "already_online"));
        if (!host.wakeCapable || host.mac == null) {
            throw new ApiError(409, "wake_not_supported", "The host has no Wake-on-LAN address");
        }
        for (Host other : hosts.values()) {
            if (other == host || other.owner == null || !other.owner.equals(host.owner) || !online(other)) continue;
            if (sameNetwork(host, other)) {
                Action a = newAction(other, "wake.lan", new JSONObject().put("targetHostId", host.publicId).put("mac", host.mac));
                return new Object[]{202, new JSONObject().put("state", "wake_dispatched").put("via", displayLabel(other))
                    .put("actionId", a.id)};
            }
        }
        throw new ApiError(409, "no_wake_relay", "No online node on the host's network can send the wake packet");
    }

    private static boolean sameNetwork(Host a, Host b) {
        if (a.publicIp != null && a.publicIp.equals(b.publicIp)) return true;
        for (String x : addresses(a)) for (String y : addresses(b)) if (prefix(x).equals(prefix(y))) return true;
        return false;
    }

    private static List<String> addresses(Host h) {
        List<String> out = new ArrayList<>(h.lanIps);
        if (h.localAddress != null) out.add(h.localAddress.replaceFirst("^[a-z]+://", "").replaceFirst(":\\d+$", ""));
        return out;
    }

    private static String prefix(String ip) {
        int last = ip.lastIndexOf('.');
        return last < 0 ? ip : ip.substring(0, last);
    }

    private Object[] hostAction(Host host, String type, JSONObject payload) throws JSONException {
        if (type.isEmpty()) throw new ApiError(400, "action_type_required", null);
        if (payload == null) payload = new JSONObject();
        if (type.startsWith("link.") || type.startsWith("link_request.")) {
            String decision = type.substring(type.indexOf('.') + 1);
            LinkRequest r = decide(host, payload.optString("requestId", ""), decision);
            Action a = newAction(host, type, payload);
            a.status = "completed";
            a.resolution = new JSONObject().put("requestId", r.id).put("state", r.state);
            return new Object[]{201, new JSONObject().put("action", actionJson(a))};
        }
        if (type.equals("pair.approve") || type.equals("pair.reject")) {
            String requestId = payload.optString("requestId", "");
            boolean found = false;
            for (Consumer c : host.consumers.values()) if (requestId.equals(c.requestId)) found = true;
            if (!found) throw new ApiError(404, "pair_request_not_found", null);
        }
        Action a = newAction(host, type, payload);
        touchOwner(host);
        return new Object[]{201, new JSONObject().put("action", actionJson(a))};
    }

    /** What the panel records when the host reports an action done. */
    private void applyAck(Host host, Action a) {
        if (!a.status.equals("completed") && !a.status.equals("succeeded")) return;
        String requestId = a.payload.optString("requestId", "");
        for (Consumer c : new ArrayList<>(host.consumers.values())) {
            if (!requestId.isEmpty() && requestId.equals(c.requestId)) {
                if (a.type.equals("pair.approve")) {
                    c.trustState = "trusted";
                    c.requestStatus = "approved";
                    c.desiredPolicy = a.payload.optBoolean("fullControl", false) ? "full_access" : "limited";
                    event(host, "pair.approved", c, null);
                } else if (a.type.equals("pair.reject")) {
                    host.consumers.remove(c.consumerKey);
                    event(host, "pair.rejected", c, null);
                }
            }
        }
    }

    private Action newAction(Host host, String type, JSONObject payload) {
        Action a = new Action();
        a.id = "act_" + (sequence++);
        a.hostId = host.nodeId;
        a.type = type;
        a.payload = payload;
        a.createdAt = now();
        actions.put(a.id, a);
        return a;
    }

    private static JSONObject actionJson(Action a) {
        try {
            return new JSONObject().put("id", a.id).put("action_type", a.type).put("actionType", a.type)
                .put("status", a.status).put("payload", a.payload)
                .put("resolution", a.resolution == null ? JSONObject.NULL : a.resolution).put("createdAt", a.createdAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Host agentOrOwner(Map<String, String> h, String ref) {
        Host host = find(ref);
        String agentId = h.get("x-host-id");
        String secret = h.get("x-host-secret");
        if (agentId != null && !agentId.isBlank() && secret != null && !secret.isBlank()) {
            if (host == null || find(agentId) != host || !host.secret.equals(secret)) {
                throw new ApiError(401, "invalid_host_secret", null);
            }
            return host;
        }
        Account a = bearer(h);
        if (a == null) throw new ApiError(401, "unauthorized", "Invalid token");
        if (host == null || !a.email.equals(host.owner)) throw new ApiError(404, "host_not_found", null);
        return host;
    }

    // ---------------------------------------------------------------- nodes

    private Object[] nodesRoute(String m, List<String> s, Map<String, String> q, Map<String, String> h, JSONObject body)
        throws JSONException {
        Account a = caller(h);
        int n = s.size();
        if (n == 3 && m.equals("GET")) return ok(new JSONObject().put("nodes", hostList(a)));
        if (n < 4) throw new ApiError(404, "not_found", null);
        if (n == 4 && m.equals("PATCH") && s.get(3).startsWith("zombie:")) {
            // "zombie:<clientId>" names a client of the account that is no node yet: its label promotes it to one
            if (body.optString("label", "").isBlank()) throw new ApiError(400, "label_required", null);
            checkNodeLimit(a);
            Host node = newHost();
            node.owner = a.email;
            node.claimedAt = now();
            node.fingerprint = s.get(3).substring("zombie:".length());
            s.set(3, node.nodeId);
        }
        Host host = ownedHost(a, s.get(3));
        if (n == 4 && m.equals("PATCH")) {
            String label = body.optString("label", "").trim();
            if (label.isEmpty()) throw new ApiError(400, "label_required", null);
            host.label = label;
            host.updatedAt = now();
            invalidate(a.email);
            return ok(new JSONObject().put("node", hostJson(host)));
        }
        if (n == 4 && m.equals("DELETE")) {
            dropHost(host);
            host.owner = null;
            host.claimedAt = null;
            invalidate(a.email);
            return ok(new JSONObject().put("ok", true).put("nodeId", host.nodeId));
        }
        String op = s.get(4);
        if (op.equals("reset-identity") && n == 5 && m.equals("POST")) {
            dropHost(host);
            String oldNode = host.nodeId;
            hosts.remove(oldNode);
            host.owner = null;
            host.claimedAt = null;
            host.consumers.clear();
            host.nodeId = "node_" + hex(5);
            host.publicId = host.nodeId;
            host.secret = "hs_" + hex(16);
            host.claimCode = crockford(8);
            host.needsRelink = true;
            hosts.put(host.nodeId, host);
            invalidate(a.email);
            return ok(new JSONObject().put("ok", true).put("nodeId", oldNode));
        }
        if (op.equals("policies") && n == 5 && m.equals("GET")) return ok(policySnapshot(host));
        if (op.equals("policies") && n == 6 && m.equals("PATCH")) {
            Consumer c = host.consumers.get(s.get(5));
            if (c == null) throw new ApiError(404, "consumer_not_found", null);
            String policy = body.optString("desiredPolicy", "");
            if (!POLICIES.contains(policy)) throw new ApiError(400, "invalid_policy", policy);
            c.desiredPolicy = policy;
            newAction(host, "policy.apply", new JSONObject().put("consumerKey", c.consumerKey)
                .put("consumerKind", body.optString("consumerKind", "credential")).put("desiredPolicy", policy));
            event(host, "policy.updated", c, policy);
            invalidate(a.email);
            return ok(new JSONObject().put("consumer", consumerJson(host, c)));
        }
        if (op.equals("consumers") && n == 7 && m.equals("POST") && s.get(6).equals("disconnect")) {
            Consumer c = host.consumers.get(s.get(5));
            if (c == null) throw new ApiError(404, "consumer_not_found", null);
            Action act = newAction(host, "consumer.disconnect", new JSONObject().put("consumerKey", c.consumerKey));
            event(host, "consumer.disconnected", c, null);
            invalidate(a.email);
            return ok(new JSONObject().put("ok", true).put("actionId", act.id));
        }
        if (op.equals("links") && n == 5 && m.equals("GET")) return ok(linkSnapshot(host));
        if (op.equals("links") && n == 6 && m.equals("DELETE")) {
            Link l = links.get(s.get(5));
            if (l == null || (!l.nodeA.equals(host.nodeId) && !l.nodeB.equals(host.nodeId))) {
                throw new ApiError(404, "link_not_found", null);
            }
            links.remove(l.id);
            event(host, "link.removed", null, null);
            invalidateNodes(l.nodeA, l.nodeB);
            return ok(new JSONObject().put("snapshot", linkSnapshot(host)));
        }
        if (op.equals("link-requests") && n == 5 && m.equals("GET")) return ok(requestSnapshot(host));
        if (op.equals("link-requests") && n == 5 && m.equals("POST")) {
            String targetRef = body.optString("targetNodeId", body.optString("peerNodeId", ""));
            Host target = find(targetRef);
            if (target == null || target.owner == null) throw new ApiError(404, "node_not_found", null);
            if (target == host) throw new ApiError(400, "cannot_link_self", null);
            if (linkBetween(host, target) != null) throw new ApiError(409, "already_linked", null);
            for (LinkRequest r : linkRequests.values()) {
                if (r.state.equals("pending") && ((r.requester.equals(host.nodeId) && r.target.equals(target.nodeId))
                    || (r.requester.equals(target.nodeId) && r.target.equals(host.nodeId)))) {
                    throw new ApiError(409, "link_request_pending", null);
                }
                if (r.state.equals("blocked") && r.requester.equals(host.nodeId) && r.target.equals(target.nodeId)) {
                    throw new ApiError(403, "link_request_blocked", null);
                }
            }
            LinkRequest r = new LinkRequest();
            r.id = "lr_" + (sequence++);
            r.requester = host.nodeId;
            r.target = target.nodeId;
            r.requestedMedia = body.optJSONObject("requestedMedia");
            if (r.requestedMedia == null) {
                r.requestedMedia = new JSONObject().put("video", true).put("audio", true).put("input", true);
            }
            r.requestedChannels = body.optJSONArray("requestedChannels");
            if (r.requestedChannels == null) r.requestedChannels = new JSONArray().put("stream").put("input").put("audio");
            r.createdAt = r.updatedAt = now();
            linkRequests.put(r.id, r);
            event(host, "link_request.created", null, null);
            invalidateNodes(host.nodeId, target.nodeId);
            return new Object[]{201, new JSONObject().put("request", requestJson(r, host))};
        }
        if (op.equals("activity") && n == 5 && m.equals("GET")) {
            int limit = Math.max(1, Math.min(50, intOr(q.get("limit"), 12)));
            return ok(new JSONObject().put("nodeId", host.nodeId).put("events", activityJson(host, limit)));
        }
        if (op.equals("emitter-controls") && n == 5 && (m.equals("GET") || m.equals("PATCH"))) {
            if (m.equals("PATCH")) {
                if (body.has("qualityIntent")) {
                    String qi = body.getString("qualityIntent");
                    if (!Set.of("auto", "low", "medium", "high", "ultra").contains(qi)) {
                        throw new ApiError(400, "invalid_quality_intent", qi);
                    }
                    host.qualityIntent = qi;
                }
                if (body.has("audioEnabled")) host.audioEnabled = body.getBoolean("audioEnabled");
                if (body.has("videoEnabled")) host.videoEnabled = body.getBoolean("videoEnabled");
                if (body.has("remoteControlEnabled")) host.remoteControlEnabled = body.getBoolean("remoteControlEnabled");
                newAction(host, "emitter.controls", emitterJson(host));
                event(host, "emitter_controls.updated", null, null);
                invalidate(a.email);
            }
            return ok(emitterJson(host).put("nodeId", host.nodeId));
        }
        throw new ApiError(404, "not_found", null);
    }

    private LinkRequest decide(Host host, String requestId, String decision) {
        LinkRequest r = linkRequests.get(requestId);
        if (r == null || (!r.target.equals(host.nodeId) && !r.requester.equals(host.nodeId))) {
            throw new ApiError(404, "link_request_not_found", null);
        }
        String d = decision.toLowerCase(Locale.ROOT);
        String state = d.equals("accept") || d.equals("approve") ? "accepted"
            : d.equals("reject") || d.equals("deny") ? "rejected" : d.equals("block") ? "blocked"
            : d.equals("cancel") ? "cancelled" : null;
        if (state == null) throw new ApiError(400, "invalid_decision", decision);
        if (!r.state.equals("pending")) throw new ApiError(409, "link_request_not_pending", r.state);
        boolean requesterSide = r.requester.equals(host.nodeId);
        if (requesterSide != state.equals("cancelled")) throw new ApiError(403, "not_allowed", null);
        r.state = state;
        r.updatedAt = r.resolvedAt = now();
        if (state.equals("accepted")) {
            Link l = new Link();
            l.id = "lnk_" + (sequence++);
            l.nodeA = r.requester;
            l.nodeB = r.target;
            l.createdAt = l.updatedAt = now();
            links.put(l.id, l);
        }
        event(host, "link_request." + state, null, null);
        invalidateNodes(r.requester, r.target);
        return r;
    }

    private void dropHost(Host host) {
        links.values().removeIf(l -> l.nodeA.equals(host.nodeId) || l.nodeB.equals(host.nodeId));
        for (LinkRequest r : linkRequests.values()) {
            if (r.state.equals("pending") && (r.requester.equals(host.nodeId) || r.target.equals(host.nodeId))) {
                r.state = "cancelled";
                r.updatedAt = r.resolvedAt = now();
            }
        }
        actions.values().removeIf(x -> x.hostId.equals(host.nodeId) && x.status.equals("pending"));
    }

    // ---------------------------------------------------------------- JSON views

    private JSONArray hostList(Account a) {
        JSONArray out = new JSONArray();
        for (Host h : owned(a)) out.put(hostJson(h));
        return out;
    }

    private JSONObject hostJson(Host h) {
        try {
            boolean on = online(h);
            String target = directTarget(h);
            String availability = !on ? (h.lastHeartbeat == 0 && h.forcedOnline == null ? "new" : "offline")
                : h.relayUrl != null || relayLive(h) ? "ready_relay" : target != null ? "ready_direct" : "waiting";
            int pending = 0, blocked = 0, limited = 0, connected = 0;
            for (Consumer c : h.consumers.values()) {
                if ("pending".equals(c.trustState)) pending++;
                if ("blocked".equals(c.desiredPolicy)) blocked++;
                if (Set.of("limited", "audio_only", "video_off").contains(c.desiredPolicy)) limited++;
                if (c.connected) connected++;
            }
            JSONObject o = new JSONObject()
                .put("nodeId", h.nodeId).put("host_public_id", h.publicId).put("id", h.publicId)
                .put("hostname", opt(h.hostname)).put("label", opt(h.label)).put("platform", h.platform)
                .put("fingerprint", opt(h.fingerprint))
                .put("status", on ? "online" : "offline").put("availability", availability)
                .put("presence", new JSONObject().put("status", on ? "online" : "offline").put("availability", availability)
                    .put("connectedConsumersCount", connected).put("pendingRequestsCount", pending)
                    .put("blockedConsumersCount", blocked).put("limitedConsumersCount", limited))
                .put("network", new JSONObject().put("localAddress", opt(h.localAddress)).put("publicIp", opt(h.publicIp))
                    .put("lanIps", new JSONArray(h.lanIps)).put("protocol", h.protocol == null ? "http" : h.protocol)
                    .put("wakeCapable", h.wakeCapable).put("mac", opt(h.mac)))
                .put("wakeCapable", h.wakeCapable).put("needsRelink", h.needsRelink)
                .put("bootEntries", h.bootEntries)
                .put("linkCount", linksOf(h).size())
                .put("claimedAt", opt(h.claimedAt)).put("updatedAt", opt(h.updatedAt));
            if (h.lastHeartbeat > 0) o.put("lastSeenAt", Instant.ofEpochMilli(h.lastHeartbeat).toString());
            if (h.port != null) o.put("port", h.port);
            if (h.mac != null) o.put("mac", h.mac);
            JSONObject routes = new JSONObject();
            if (target != null) routes.put("direct", new JSONObject().put("target", target));
            if (h.relayUrl != null || h.pairingCode != null) {
                routes.put("relay", new JSONObject().put("url", opt(h.relayUrl)).put("pairingCode", opt(h.pairingCode)));
            }
            o.put("routes", routes);
            JSONArray rel = new JSONArray();
            for (Consumer c : h.consumers.values()) {
                rel.put(new JSONObject().put("id", h.nodeId + ":" + c.consumerKey).put("from", h.nodeId)
                    .put("consumerId", c.consumerKey).put("consumerName", opt(c.name))
                    .put("deviceFingerprint", opt(c.deviceFingerprint)).put("state", c.trustState)
                    .put("tone", "pending".equals(c.trustState) ? "warning" : "success").put("direction", "incoming"));
            }
            o.put("relationships", rel);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String directTarget(Host h) {
        if (h.localAddress == null) return null;
        if (h.localAddress.matches(".*:\\d+$")) return h.localAddress;
        return h.localAddress + ":" + (h.port == null ? 9876 : h.port);
    }

    private JSONObject linkSnapshot(Host host) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Link l : linksOf(host)) arr.put(linkJson(l, host));
        return new JSONObject().put("nodeId", host.nodeId).put("links", arr).put("summary", new JSONObject().put("total", arr.length()));
    }

    private JSONObject linkJson(Link l, Host focus) throws JSONException {
        Host a = hosts.get(l.nodeA), b = hosts.get(l.nodeB);
        Host peer = l.nodeA.equals(focus.nodeId) ? b : a;
        return new JSONObject().put("id", l.id).put("nodeAId", l.nodeA).put("nodeAName", displayLabel(a))
            .put("nodeBId", l.nodeB).put("nodeBName", displayLabel(b)).put("peerNodeId", peer.nodeId)
            .put("peerNodeName", displayLabel(peer)).put("state", l.state).put("tone", "success")
            .put("createdAt", l.createdAt).put("updatedAt", l.updatedAt);
    }

    private JSONObject requestSnapshot(Host host) throws JSONException {
        JSONArray all = new JSONArray(), in = new JSONArray(), out = new JSONArray();
        int pending = 0, accepted = 0, rejected = 0, blocked = 0;
        for (LinkRequest r : linkRequests.values()) {
            if (!r.requester.equals(host.nodeId) && !r.target.equals(host.nodeId)) continue;
            JSONObject item = requestJson(r, host);
            all.put(item);
            (r.target.equals(host.nodeId) ? in : out).put(item);
            switch (r.state) {
                case "pending": pending++; break;
                case "accepted": accepted++; break;
                case "rejected": rejected++; break;
                case "blocked": blocked++; break;
                default: break;
            }
        }
        return new JSONObject().put("nodeId", host.nodeId).put("requests", all).put("incoming", in).put("outgoing", out)
            .put("summary", new JSONObject().put("total", all.length()).put("pending", pending).put("accepted", accepted)
                .put("rejected", rejected).put("blocked", blocked));
    }

    private JSONObject requestJson(LinkRequest r, Host focus) throws JSONException {
        Host req = hosts.get(r.requester), tgt = hosts.get(r.target);
        boolean incoming = r.target.equals(focus.nodeId);
        Host peer = incoming ? req : tgt;
        boolean open = r.state.equals("pending");
        String tone = open ? "warning" : r.state.equals("accepted") ? "success" : "danger";
        JSONObject o = new JSONObject().put("requestId", r.id).put("id", r.id)
            .put("requesterNodeId", r.requester).put("requesterNodeName", displayLabel(req))
            .put("targetNodeId", r.target).put("targetNodeName", displayLabel(tgt))
            .put("peerNodeId", peer == null ? JSONObject.NULL : peer.nodeId).put("peerNodeName", displayLabel(peer))
            .put("requestedByNodeId", r.requester).put("focusedNodeId", focus.nodeId)
            .put("focusedRole", incoming ? "target" : "requester").put("direction", incoming ? "incoming" : "outgoing")
            .put("state", r.state).put("status", r.state).put("tone", tone)
            .put("requestedMedia", r.requestedMedia).put("requestedChannels", r.requestedChannels)
            .put("canAccept", open && incoming).put("canReject", open && incoming).put("canBlock", open && incoming)
            .put("canCancel", open && !incoming)
            .put("createdAt", r.createdAt).put("updatedAt", r.updatedAt).put("resolvedAt", opt(r.resolvedAt));
        if (!open) {
            o.put("resolutionTitle", "Solicitud " + r.state).put("resolutionCopy", "Resuelta el " + r.resolvedAt);
        } else {
            o.put("resolutionTitle", JSONObject.NULL).put("resolutionCopy", JSONObject.NULL);
        }
        return o;
    }

    private JSONObject consumerJson(Host h, Consumer c) throws JSONException {
        return new JSONObject().put("nodeId", h.nodeId).put("nodeLabel", displayLabel(h)).put("consumerKey", c.consumerKey)
            .put("consumerKind", "credential").put("name", opt(c.name)).put("platform", opt(c.platform))
            .put("trustState", c.trustState).put("requestStatus", opt(c.requestStatus)).put("desiredPolicy", c.desiredPolicy)
            .put("credentialId", opt(c.credentialId)).put("requestId", opt(c.requestId)).put("connected", c.connected)
            .put("legacyActions", new JSONObject().put("credentialId", opt(c.credentialId)).put("requestId", opt(c.requestId))
                .put("canRevokeTrustedDevice", "trusted".equals(c.trustState))
                .put("canReviewPendingRequest", "pending".equals(c.trustState)));
    }

    private JSONObject policySnapshot(Host h) throws JSONException {
        JSONArray consumers = new JSONArray();
        int active = 0, trusted = 0, pending = 0, overrides = 0;
        for (Consumer c : h.consumers.values()) {
            consumers.put(consumerJson(h, c));
            if (c.connected) active++;
            if ("trusted".equals(c.trustState)) trusted++;
            if ("pending".equals(c.trustState)) pending++;
            if (!"default".equals(c.desiredPolicy)) overrides++;
        }
        return new JSONObject().put("nodeId", h.nodeId).put("consumers", consumers)
            .put("summary", new JSONObject().put("activeConsumers", active).put("trustedConsumers", trusted)
                .put("sessionConsumers", active).put("pendingConsumers", pending).put("pendingRequests", pending)
                .put("storedOverrides", overrides).put("totalConsumers", consumers.length()));
    }

    private JSONObject emitterJson(Host h) throws JSONException {
        return new JSONObject().put("qualityIntent", h.qualityIntent).put("audioEnabled", h.audioEnabled)
            .put("videoEnabled", h.videoEnabled).put("remoteControlEnabled", h.remoteControlEnabled);
    }

    private JSONArray activityJson(Host h, int limit) {
        List<JSONObject> list = activity.getOrDefault(h.nodeId, Collections.emptyList());
        JSONArray out = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && out.length() < limit; i--) out.put(list.get(i));
        return out;
    }

    private void event(Host h, String type, Consumer c, String policy) {
        try {
            JSONObject e = new JSONObject().put("id", "evt_" + (sequence++)).put("eventType", type)
                .put("consumerKind", c == null ? JSONObject.NULL : "credential")
                .put("consumerKey", c == null ? JSONObject.NULL : c.consumerKey)
                .put("consumerName", c == null ? JSONObject.NULL : opt(c.name))
                .put("desiredPolicy", policy == null ? JSONObject.NULL : policy)
                .put("payload", new JSONObject()).put("createdAt", now());
            activity.computeIfAbsent(h.nodeId, k -> new ArrayList<>()).add(e);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private JSONObject dashboard(Account a) throws JSONException {
        List<Host> mine = owned(a);
        int online = 0, waiting = 0, pendingPairs = 0, trusted = 0, overrides = 0, blocked = 0, limited = 0,
            audioOnly = 0, videoOff = 0, recent = 0, decisions = 0;
        for (Host h : mine) {
            String av = hostJson(h).getString("availability");
            if (online(h)) online++;
            if (av.equals("waiting") || av.equals("new")) waiting++;
            for (Consumer c : h.consumers.values()) {
                if ("pending".equals(c.trustState)) pendingPairs++;
                if ("trusted".equals(c.trustState)) trusted++;
                if (!"default".equals(c.desiredPolicy)) overrides++;
                if ("blocked".equals(c.desiredPolicy)) blocked++;
                if ("limited".equals(c.desiredPolicy)) limited++;
                if ("audio_only".equals(c.desiredPolicy)) audioOnly++;
                if ("video_off".equals(c.desiredPolicy)) videoOff++;
            }
            for (JSONObject e : activity.getOrDefault(h.nodeId, Collections.emptyList())) {
                recent++;
                String t = e.getString("eventType");
                if (t.startsWith("policy.") || t.startsWith("link_request.") || t.startsWith("pair.")) decisions++;
            }
        }
        int sessions = 0;
        for (JSONObject mtr : metrics) if (a.email.equals(mtr.optString("_account"))) sessions++;
        int activeLinks = 0;
        for (Link l : links.values()) {
            Host x = hosts.get(l.nodeA), y = hosts.get(l.nodeB);
            if ((x != null && a.email.equals(x.owner)) || (y != null && a.email.equals(y.owner))) activeLinks++;
        }
        return new JSONObject().put("hosts", mine.size()).put("onlineHosts", online).put("waitingHosts", waiting)
            .put("pendingPairRequests", pendingPairs)
            .put("nodalSummary", new JSONObject().put("activeRelationships", activeLinks).put("trustedConsumers", trusted)
                .put("storedOverrides", overrides).put("blockedConsumers", blocked).put("limitedConsumers", limited)
                .put("audioOnlyConsumers", audioOnly).put("videoOffConsumers", videoOff).put("recentActivity", recent)
                .put("recentSessionEvents", sessions).put("recentDecisions", decisions).put("windowHours", 24))
            .put("subscription", subscription(a));
    }

    private JSONArray alerts(Account a, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (Host h : owned(a)) {
            for (LinkRequest r : linkRequests.values()) {
                if (!r.target.equals(h.nodeId) || !r.state.equals("pending")) continue;
                Host peer = hosts.get(r.requester);
                out.put(new JSONObject().put("id", "alert-" + r.id).put("kind", "link_request").put("tone", "warning")
                    .put("title", "Solicitud de enlace de " + displayLabel(peer)).put("meta", displayLabel(h))
                    .put("nodeId", h.nodeId).put("nodeName", displayLabel(h)).put("peerNodeId", r.requester)
                    .put("peerNodeName", displayLabel(peer)).put("requestId", r.id).put("state", r.state)
                    .put("direction", "incoming").put("unread", true).put("createdAt", r.createdAt)
                    .put("target", new JSONObject().put("surface", "node").put("nodeId", h.nodeId).put("tab", "links")
                        .put("requestId", r.id).put("action", "review")));
            }
            for (Consumer c : h.consumers.values()) {
                if (!"pending".equals(c.trustState)) continue;
                out.put(new JSONObject().put("id", "alert-" + h.nodeId + "-" + c.consumerKey).put("kind", "pair_request")
                    .put("tone", "warning").put("title", "Dispositivo pide acceso: " + c.name).put("meta", displayLabel(h))
                    .put("nodeId", h.nodeId).put("nodeName", displayLabel(h)).put("requestId", opt(c.requestId))
                    .put("state", "pending").put("direction", "incoming").put("unread", true).put("createdAt", c.createdAt)
                    .put("target", new JSONObject().put("surface", "node").put("nodeId", h.nodeId).put("tab", "consumers")
                        .put("requestId", opt(c.requestId)).put("action", "review")));
            }
        }
        JSONArray limited = new JSONArray();
        for (int i = 0; i < out.length() && i < limit; i++) limited.put(out.get(i));
        return limited;
    }

    // ---------------------------------------------------------------- lookups and helpers

    private Account account(String email) {
        Account a = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    private Host newHost() {
        Host h = new Host();
        h.nodeId = "node_" + hex(5);
        // One id per host, as the app keys hosts, alerts and node snapshots by one id
        h.publicId = h.nodeId;
        h.secret = "hs_" + hex(16);
        h.updatedAt = now();
        hosts.put(h.nodeId, h);
        return h;
    }

    private Host find(String ref) {
        if (ref == null) return null;
        Host h = hosts.get(ref);
        if (h != null) return h;
        for (Host x : hosts.values()) {
            if (ref.equals(x.publicId) || ref.equalsIgnoreCase(x.label) || ref.equalsIgnoreCase(x.hostname)) return x;
        }
        return null;
    }

    private Host host(String ref) {
        Host h = find(ref);
        if (h == null) throw new IllegalArgumentException("no host " + ref);
        return h;
    }

    private Host ownedHost(Account a, String ref) {
        Host h = find(ref);
        if (h == null || !a.email.equals(h.owner)) throw new ApiError(404, "host_not_found", null);
        return h;
    }

    private List<Host> owned(Account a) {
        List<Host> out = new ArrayList<>();
        for (Host h : hosts.values()) if (a.email.equals(h.owner)) out.add(h);
        return out;
    }

    private List<Link> linksOf(Host h) {
        List<Link> out = new ArrayList<>();
        for (Link l : links.values()) if (l.nodeA.equals(h.nodeId) || l.nodeB.equals(h.nodeId)) out.add(l);
        return out;
    }

    private Link linkBetween(Host a, Host b) {
        for (Link l : linksOf(a)) if (l.nodeA.equals(b.nodeId) || l.nodeB.equals(b.nodeId)) return l;
        return null;
    }

    private boolean online(Host h) {
        if (h.forcedOnline != null && !h.forcedOnline) return false;
        return relayLive(h) || h.lastHeartbeat > 0 && System.currentTimeMillis() - h.lastHeartbeat < ONLINE_WINDOW_MS;
    }

    /** A claimed host whose relay room is live is online through the relay. */
    private boolean relayLive(Host h) {
        return h.owner != null && h.relayRoom != null && relayRoomLive.test(h.relayRoom);
    }

    private void touchOwner(Host h) {
        if (h.owner != null) invalidate(h.owner);
    }

    private void invalidateNodes(String... nodeIds) {
        for (String id : nodeIds) {
            Host h = hosts.get(id);
            if (h != null) touchOwner(h);
        }
    }

    private static String displayLabel(Host h) {
        if (h == null) return "";
        return h.label != null ? h.label : h.hostname != null ? h.hostname : h.publicId;
    }

    private static Object opt(String v) { return v == null ? JSONObject.NULL : v; }

    private static int intOr(String v, int def) {
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String now() { return Instant.now().toString(); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String crockford(int length) {
        String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }
}
