/*
 * Runs one local server that answers plain HTTP requests and upgrades others to WebSocket
 * channels. HTTP covers pairing, credential recovery, host info, agent screen-tree and screenshot
 * requests, and loopback-only admin actions; the WebSocket channels carry stream, input,
 * clipboard, audio and diagnostics traffic. Issued credentials live in the credentials map keyed
 * by credId, and every live socket is tracked twice: in a per-path set and in sessionsByDevice
 * under its credId. Permission changes, revocation and disconnects must therefore update both,
 * along with each client's own permissions field. handleRequest reads the body and applies CORS
 * before routeRequest dispatches; handleWebSocket authenticates, handshakes, registers the client,
 * then blocks in readWebSocketFrames and always ends with removeClient. stop tears everything down
 * once and shuts the executor, so an instance is not reused afterwards.
 */
package app.host.server;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.common.SortOrder;
import app.compat.ScreenshotCapture;
import app.remote.DeviceIdentity;
import app.remote.InputEventHandler;
import app.remote.RemoteHostUi;
import app.remote.StringMapper;
import app.identity.IdentityStore;

import com.brivaza.app.host.HostAccessibilityService;
import com.brivaza.app.host.ScreenCaptureService;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local HTTP + WebSocket server for Android.
 * HTTP: pairing, recovery, host info, agent screen/screenshot and localhost-only admin endpoints.
 * WebSocket: /stream, /input, /clipboard, /audio-pcm and /diagnostics, authenticated by credential.
 */
public final class HostServer {

    private static final String TAG = "HostServer";
    /**
     * Fixed TCP port copied into the port field by the constructor; it is also the port written
     * into direct-transport agent tokens.
     */
    private static final int PORT = 9876;
    /**
     * Caps the number of distinct credIds in sessionsByDevice, not the number of sockets: a
     * credential that already has a session can still open more paths. handleWebSocket checks it,
     * and diagnosticsBundle reports it.
     */
    private static final int MAX_CONNECTIONS = 3;

    /**
     * Static handle marked volatile so every thread reads the latest published reference.
     */
    public static volatile HostServer instance;

    /**
     * Input event handler.
     */
    public final Function1 onInput;

    /**
     * Clipboard handler.
     */
    public final Function1 onClipboard;

    /**
     * Called with the request id and display name of a new agent knock.
     */
    public Function2 onPairRequest;

    /**
     * Loaded once in the constructor; its hostId and installId appear in the root discovery reply,
     * /api/info, pairing and recovery replies, and the diagnostics bundle.
     */
    public final DeviceIdentity identity;

    /**
     * WebSocket client connections by path.
     */
    public final CopyOnWriteArraySet<WsClient> streamClients;
    /**
     * Per-path bookkeeping only: readWebSocketFrames routes messages by client.path, not by set
     * membership, and removeClient takes a client out of the set matching its path.
     */
    public final CopyOnWriteArraySet<WsClient> inputClients;
    public final CopyOnWriteArraySet<WsClient> clipboardClients;
    public final CopyOnWriteArraySet<WsClient> audioClients;

    /**
     * Per-client audio pipeline — one AudioSender per audio client
     */
    public final ConcurrentHashMap<WsClient, AudioSender> audioPipelines;

    /**
     * Active connections per credential: credId → clients
     */
    public final ConcurrentHashMap<String, CopyOnWriteArraySet<WsClient>> sessionsByDevice;

    /**
     * Current pairing PIN.
     */
    public volatile String pairingPin;

    /**
     * Stored credentials by credId
     */
    public final ConcurrentHashMap<String, DeviceCredential> credentials;

    /**
     * Source for randomHex, which supplies credIds, credential seeds and knock request ids; the
     * constructor draws the pairing PIN from a separate SecureRandom instance.
     */
    public final SecureRandom random;
    /**
     * Closed and set to null by stop; any close failure there is ignored.
     */
    public ServerSocket serverSocket;
    /**
     * stop flips it with getAndSet so teardown runs at most once, and readWebSocketFrames checks
     * it before every frame so open sockets stop reading after shutdown.
     */
    public final AtomicBoolean running;
    /**
     * Interrupted and cleared by stop.
     */
    public Thread listenThread;

    /**
     * Together with relayKey, selects the relay transport when the admin endpoint mints an agent
     * token; diagnostics reports it or JSON null.
     */
    public volatile String relayHost;
    /**
     * Written into relay tokens as field p; relayTls becomes field s as 1 or 0.
     */
    public volatile int relayPort = 443;
    public volatile boolean relayTls = true;
    /**
     * Secret a loopback WebSocket peer must present as the _relay_token query parameter to be
     * treated as a relay tunnel; while it is null or empty, that branch in handleWebSocket is
     * never taken.
     */
    public volatile String relayToken;

    /**
     * Relay key; included in agent tokens for the relay transport.
     */
    public volatile String relayKey;

    /**
     * Read only by diagnosticsBundle in this class.
     */
    public volatile boolean controlConnected = false;

    /**
     * Interrupted and cleared by stop.
     */
    public Thread pingThread = null;

    /**
     * Last init segment, sent to stream clients on connect.
     */
    public volatile byte[] initSegment;

    /**
     * Zero means the size is unknown: server_info then sends an empty monitors array and no
     * resolution.
     */
    public volatile int streamWidth = 0;
    public volatile int streamHeight = 0;

    /**
     * Not thread-safe on its own, so every read and write goes through eventLock; pushControlEvent
     * keeps it at no more than 30 entries.
     */
    public final ArrayDeque<JSONObject> pendingEvents;
    public final Object eventLock;

    /**
     * Accepts 6 to 64 letters, digits, underscores or hyphens, and checks the _relay_device
     * parameter; client_info device ids use a separate pattern that allows up to 128 characters.
     */
    public final Regex deviceIdValidator;

    /**
     * Default name reported in discovery, info, pairing replies, server_info and diagnostics until
     * something assigns another value.
     */
    public volatile String hostname = "Android";
    /**
     * Cached pool whose threads come from ServerThreadFactory; screenshot capture runs its work on
     * it. stop calls shutdownNow, after which it accepts no new tasks.
     */
    public final ExecutorService executor;

    /**
     * Keyed by the client's textual address. Failed PIN attempts and knocks that produce no
     * credential both raise the count, and 5 within 60 s of firstAttempt yields 429.
     */
    public final ConcurrentHashMap<String, PairAttempt> pairAttempts;

    /**
     * Per-IP rate limit for /api/recover.
     * Same pattern as pairAttempts, with a looser window/threshold:
     * 10 attempts / 60 s per IP.
     */
    public final ConcurrentHashMap<String, PairAttempt> recoverAttempts;

    /**
     * Pending agent pair-request "knocks": requestId → AgentKnock. An agent
     * POSTs /api/pair {knock:true}; no credential is minted until
     * approveKnock is called.
     */
    public final ConcurrentHashMap<String, AgentKnock> pendingKnocks;

    /**
     * Always equal to PORT in the shown constructor.
     */
    public final int port;

    /**
     * Only builds in-memory state: no socket is opened, no thread starts, running stays false, and
     * credentials start empty.
     */
    public HostServer(Context context, InputEventHandler onInput) {
        this.port = PORT;
        this.onInput = onInput;
        // Clipboard text from a client with the clipboard permission becomes this phone's clipboard.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.onClipboard = text -> {
            // The frame loop runs on a worker thread, so the clipboard write is posted to the main
            // looper rather than done inline; the text is cast to String, as readWebSocketFrames
            // only passes strings.
            new Handler(Looper.getMainLooper()).post(() -> clipboardManager.setPrimaryClip(ClipData.newPlainText("BrivaZa clipboard", (String) text)));
            // Function1 must return a value, so the lambda returns Kotlin's Unit singleton.
            return kotlin.Unit.INSTANCE;
        };
        this.onPairRequest = null;
        this.identity = IdentityStore.load(context);
        this.streamClients = new CopyOnWriteArraySet<>();
        this.inputClients = new CopyOnWriteArraySet<>();
        this.clipboardClients = new CopyOnWriteArraySet<>();
        this.audioClients = new CopyOnWriteArraySet<>();
        this.audioPipelines = new ConcurrentHashMap<>();
        this.sessionsByDevice = new ConcurrentHashMap<>();
        // nextInt(1000000) gives 0 to 999999 and %06d zero-pads it to six digits, so a draw of
        // 4217 becomes "004217"; pairWithPin compares against this string.
        this.pairingPin = String.format("%06d", new SecureRandom().nextInt(1000000));
        this.credentials = new ConcurrentHashMap<>();
        this.random = new SecureRandom();
        this.pendingEvents = new ArrayDeque<>();
        this.eventLock = new Object();
        this.deviceIdValidator = new Regex("^[a-zA-Z0-9_-]{6,64}$");
        this.running = new AtomicBoolean(false);
        // Handlers for separate connections can run concurrently because the cached pool creates
        // threads on demand.
        this.executor = Executors.newCachedThreadPool(new ServerThreadFactory());
        this.pairAttempts = new ConcurrentHashMap<>();
        this.recoverAttempts = new ConcurrentHashMap<>();
        this.pendingKnocks = new ConcurrentHashMap<>();
    }

    /**
     * Fixed feature map built fresh on every call, so callers may add to or change their copy;
     * /api/info, server_info and diagnostics all embed it.
     */
    public static JSONObject capabilities() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("screen", true);
        o.put("screenTree", true);
        o.put("input", true);
        o.put("typing", true);
        o.put("navigation", true);
        o.put("scroll", true);
        o.put("audio", true);
        o.put("clipboard", true);
        o.put("diagnostics", true);
        o.put("monitors", 1);
        o.put("browser", false);
        o.put("exec", false);
        return o;
    }

    public static boolean constantTimeEquals(String a, String b) {
        // Compares UTF-8 bytes rather than chars, so strings that are equal as text always compare
        // equal.
        byte[] aBytes = a.getBytes(Charsets.UTF_8);
        byte[] bBytes = b.getBytes(Charsets.UTF_8);
        // A length mismatch returns at once, so timing reveals only whether the lengths differ,
        // not where the contents differ.
        if (aBytes.length != bBytes.length) return false;
        int diff = 0;
        int length = aBytes.length;
        for (int index = 0; index < length; index++) {
            // XOR is zero only for equal bytes, and OR-ing every result into diff visits all
            // positions regardless of where a mismatch occurs. For "abc" against "abd", 'c' ^ 'd'
            // is 0x07, so diff ends at 7 and the result is false.
            diff |= aBytes[index] ^ bBytes[index];
        }
        return diff == 0;
    }

    /** Token from an "Authorization: Bearer" header, else the "cred" query parameter. */
    public static String bearerToken(Map query, LinkedHashMap headers) {
        // Header names are looked up in lower case, so the caller's map must be keyed that way.
        String auth = (String) headers.get("authorization");
        // The prefix check is case-sensitive: "bearer abc" does not match and the method falls
        // back to the cred query parameter.
        if (auth != null && StringsKt.startsWith(auth, "Bearer ", false)) {
            // 7 is the length of "Bearer "; the rest of the value is returned untrimmed, so
            // trailing spaces become part of the token.
            String substring = auth.substring(7);
            return substring;
        }
        return (String) query.get("cred");
    }

    public static boolean isAllowedOrigin(String origin) {
        String normalized = StringsKt.trim(origin).toString().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "https://app.lumora.example":
            case "https://lumora.example":
            case "https://www.lumora.example":
                return true;
            default:
                Pattern compile = Pattern.compile("^https?://(localhost|127\\.0\\.0\\.1)(:\\d+)?$");
                return compile.matcher(normalized).matches();
        }
    }

    public static boolean isLoopbackAddress(String address) {
        // Only these three exact spellings count; any other text, including other 127.x addresses,
        // returns false.
        return address.equals("127.0.0.1") || address.equals("::1") || address.equals("::ffff:127.0.0.1");
    }

    /** Parses a query string; only values are URL-decoded, pairs without '=' are dropped. */
    public static Map parseQuery(String query) throws UnsupportedEncodingException {
        // Empty input returns an empty map without splitting, so callers can always call get on
        // the result.
        if (query.length() == 0) return MapsKt.emptyMap();
        Iterable pairs = StringsKt.split(query, new String[]{"&"}, false, 0);
        ArrayList arrayList = new ArrayList();
        for (Object item : pairs) {
            // The split limit of 2 keeps later '=' signs in the value: "a=b=c" yields key "a" with
            // value "b=c", while a bare "flag" has one part and is dropped.
            List parts = StringsKt.split((String) item, new String[]{"="}, false, 2);
            Pair pair = null;
            if (parts.size() == 2) {
                Object key = parts.get(0);
                // Only the value goes through URLDecoder, so "+" and "%20" in a value become
                // spaces but an encoded key stays encoded; a malformed escape such as "%zz" throws
                // IllegalArgumentException.
                String value = URLDecoder.decode((String) parts.get(1), "UTF-8");
                pair = new Pair(key, value);
            }
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        // toMap keeps the last pair for a repeated key, so "x=1&x=2" gives x = "2".
        return MapsKt.toMap(arrayList);
    }

    public static void readFully(BufferedInputStream input, byte[] buffer) throws IOException {
        int read;
        // A single read may return fewer bytes than asked, so the offset advances by each partial
        // count until the buffer is full; a zero-length buffer reads nothing.
        for (int offset = 0; offset < buffer.length; offset += read) {
            read = input.read(buffer, offset, buffer.length - offset);
            if (read == -1) {
                // EOF before the buffer fills throws rather than leaving stale zero bytes in the
                // unfilled tail.
                throw new IOException("Unexpected EOF");
            }
        }
    }

    public static String readLine(BufferedInputStream input) throws IOException {
        // Each byte becomes one char without charset decoding, so non-ASCII header bytes arrive as
        // separate chars.
        StringBuilder sb = new StringBuilder();
        while (true) {
            int read = input.read();
            if (read == -1) {
                // null means EOF before any byte was read, which callers can tell apart from an
                // empty line ("") that ends a header block.
                if (sb.length() == 0) return null;
                return sb.toString();
            }
            // 13 is CR and 10 is LF, so only the pair CR LF ends a line; a bare LF stays inside
            // the line as a character.
            if (read == 13) {
                int next = input.read();
                if (next != 10) {
                    // A lone CR is kept as part of the line.
                    sb.append('\r');
                    // CR followed by EOF returns the text with a trailing '\r'; CR followed by any
                    // other byte keeps both bytes and continues reading.
                    if (next != -1) {
                        sb.append((char) next);
                        continue;
                    }
                }
                return sb.toString();
            }
            sb.append((char) read);
        }
    }

    /** Appends a control event, keeping at most 30. */
    public static void pushControlEvent(HostServer hostServer, String name, String path) throws JSONException {
        // Static so callers pass the server explicitly; both the screen-tree handlers and the
        // screenshot route use it to log what an agent looked at.
        String displayName = name;
        // Building and appending happen under eventLock, so takeEvents never sees the deque
        // mid-change.
        synchronized (hostServer.eventLock) {
            ArrayDeque<JSONObject> events = hostServer.pendingEvents;
            JSONObject event = new JSONObject();
            event.put("event", "control");
            // A null name is stored as the fixed fallback "Agente", so every event has a name
            // field.
            if (displayName == null) displayName = "Agente";
            event.put("name", displayName);
            event.put("path", path);
            event.put("deviceType", "agent");
            event.put("at", System.currentTimeMillis());
            events.addLast(event);
            // Drops the oldest entries: the 31st push removes the first event, keeping the newest
            // 30 in order.
            while (hostServer.pendingEvents.size() > 30) {
                hostServer.pendingEvents.removeFirst();
            }
        }
    }

    public static void writeHttpResponse(OutputStream outputStream, int status, String body, Map headers) throws IOException {
        String reason;
        // Status codes outside the listed set still get a status line, with the reason phrase
        // "Error", for example "HTTP/1.1 500 Error".
        switch (status) {
            case 200:
                reason = "OK";
                break;
            case 202:
                reason = "Accepted";
                break;
            case 204:
                reason = "No Content";
                break;
            case 400:
                reason = "Bad Request";
                break;
            case 401:
                reason = "Unauthorized";
                break;
            case 403:
                reason = "Forbidden";
                break;
            case 404:
                reason = "Not Found";
                break;
            case 413:
                reason = "Payload Too Large";
                break;
            case 429:
                reason = "Too Many Requests";
                break;
            case 503:
                reason = "Service Unavailable";
                break;
            default:
                reason = "Error";
                break;
        }
        // Content-Length counts UTF-8 bytes, not chars, so a body of "é" is announced as 2 bytes.
        byte[] bytes = body.getBytes(Charsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        String statusLine = "HTTP/1.1 " + status + " " + reason + "\r\n";
        sb.append(statusLine);
        // Content-Type is always JSON, which is why the screenshot route writes its JPEG headers
        // by hand.
        sb.append("Content-Type: application/json\r\n");
        sb.append("Content-Length: " + bytes.length + "\r\n");
        sb.append("Connection: close\r\n");
        // Extra headers follow the fixed ones unchanged, so a CORS map adds its four headers here;
        // keys and values are cast to String.
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            sb.append(((String) entry.getKey()) + ": " + ((String) entry.getValue()) + "\r\n");
        }
        sb.append("\r\n");
        String head = sb.toString();
        byte[] headBytes = head.getBytes(Charsets.UTF_8);
        outputStream.write(headBytes);
        // A 204 with an empty body writes only the head, then flushes.
        if (bytes.length != 0) {
            outputStream.write(bytes);
        }
        outputStream.flush();
    }

    public final void stop() {
        // Only the caller that flips running from true to false proceeds. On an instance that
        // never set running to true, stop returns here and the executor is left running.
        if (!this.running.getAndSet(false)) return;

        Thread thread = this.pingThread;
        if (thread != null) thread.interrupt();
        this.pingThread = null;

        // A failure to close the listening socket is ignored so the remaining teardown still runs.
        try {
            ServerSocket serverSocket = this.serverSocket;
            if (serverSocket != null) serverSocket.close();
        } catch (Exception e) {
            // Swallow
        }
        this.serverSocket = null;

        Thread acceptThread = this.listenThread;
        if (acceptThread != null) acceptThread.interrupt();
        this.listenThread = null;

        // Each sender is stopped in its own try, so one failing sender does not leave the others
        // running; the map is then cleared so no stale pipeline remains.
        Iterator<AudioSender> it = this.audioPipelines.values().iterator();
        while (it.hasNext()) {
            AudioSender sender = it.next();
            try {
                sender.stop();
            } catch (Exception ignored) {
            }
        }
        this.audioPipelines.clear();

        // The four per-path sets are joined into one view to close every socket in a single pass.
        // Diagnostics sockets never join these sets, so they are not reached here.
        Iterator allClientsIter = SetsKt.plus(SetsKt.plus(SetsKt.plus(this.streamClients, this.inputClients), this.clipboardClients), this.audioClients).iterator();
        while (allClientsIter.hasNext()) {
            // Close failures are ignored per client so every remaining socket still gets closed.
            try {
                ((WsClient) allClientsIter.next()).close();
            } catch (Exception ignored) {
                // Swallow
            }
        }
        // Clearing sessionsByDevice also frees every MAX_CONNECTIONS slot for a later start.
        this.streamClients.clear();
        this.inputClients.clear();
        this.clipboardClients.clear();
        this.audioClients.clear();
        this.sessionsByDevice.clear();
        // shutdownNow interrupts running tasks and refuses new ones, so screenshot capture cannot
        // run on this instance after stop.
        this.executor.shutdownNow();
    }

    public final void removeClient(WsClient client) {
        String credId;
        String path = client.path;
        // The switch on the path's hash code is followed by an equals check, so a different path
        // with the same hash falls through without removing anything. Diagnostics and unknown
        // paths hit no case and leave only the session cleanup below.
        switch (path.hashCode()) {
            case -2128990097:
                if (path.equals("/stream")) {
                    this.streamClients.remove(client);
                    Log.i("HostServer", "[stream] Client disconnected: " + client.deviceName + " (" + this.streamClients.size() + " remaining)");
                    break;
                }
                break;
            case -459166956:
                if (path.equals("/audio-pcm")) {
                    this.audioClients.remove(client);
                    // Audio is the only path with a per-client pipeline; it is removed and stopped
                    // here so no sender keeps writing to a closed socket.
                    AudioSender audioSender = this.audioPipelines.remove(client);
                    if (audioSender != null) {
                        audioSender.stop();
                    }
                    Log.i("HostServer", "[audio] Client disconnected: " + client.deviceName + " (" + this.audioClients.size() + " remaining)");
                    break;
                }
                break;
            case 1445928187:
                if (path.equals("/input")) {
                    this.inputClients.remove(client);
                    Log.i("HostServer", "[input] Client disconnected: " + client.deviceName);
                    break;
                }
                break;
            case 2048369223:
                if (path.equals("/clipboard")) {
                    this.clipboardClients.remove(client);
                    Log.i("HostServer", "[clipboard] Client disconnected: " + client.deviceName);
                    break;
                }
                break;
            default:
                break;
        }
        credId = client.credId;
        // Cleanup by credId runs for every path, including diagnostics, whose handler may have
        // left an empty set behind.
        CopyOnWriteArraySet<WsClient> set = this.sessionsByDevice.get(credId);
        if (set != null) {
            set.remove(client);
            // The credId key is removed only when its last socket leaves, which frees one of the
            // MAX_CONNECTIONS slots; a credential with another live path keeps its slot.
            if (set.isEmpty()) {
                this.sessionsByDevice.remove(credId);
                Log.i("HostServer", "[session] Device '" + client.deviceName + "' fully disconnected");
            }
        }
    }

    public final Pair findCredential(String token) {
        // Linear scan with a constant-time compare per entry; the first match wins. Relay
        // placeholder credentials are never put in this map, so this never returns them.
        for (Map.Entry<String, DeviceCredential> entry : this.credentials.entrySet()) {
            String credId = entry.getKey();
            DeviceCredential deviceCredential = entry.getValue();
            if (constantTimeEquals(token, deviceCredential.credential)) {
                return new Pair(credId, deviceCredential);
            }
        }
        return null;
    }

    public final void readWebSocketFrames(WsClient client, BufferedInputStream input) throws IOException, JSONException {
        // Runs until EOF, a close frame, an oversized frame, a loop exit on running or isOpen, or
        // an exception; in every case handleWebSocket's finally block does the cleanup.
        while (this.running.get() && client.isOpen()) {
            int first = input.read();
            // EOF between frames breaks out; EOF partway through a header returns at once; either
            // way the loop ends.
            if (first == -1) break;
            // Only the low four bits are kept as the opcode; the FIN and reserved bits are
            // ignored, so continuation frames (opcode 0) reach none of the branches below and are
            // dropped.
            int opcode = first & 15;
            int second = input.read();
            if (second == -1) return;
            boolean masked = (second & 128) != 0;
            // The low 7 bits hold the length directly, with 126 and 127 marking longer forms. A
            // second byte of 0xFE sets the mask flag and gives 126, so two more bytes follow: 0x01
            // 0x00 gives 256.
            long length = second & 127;
            if (length == 126) {
                int high = input.read();
                int low = input.read();
                if (high == -1 || low == -1) return;
                length = (high << 8) | low;
            } else if (length == 127) {
                // The 64-bit form is read as eight big-endian bytes, each shifted in from the
                // right.
                length = 0;
                for (int index = 0; index < 8; index++) {
                    int next = input.read();
                    if (next == -1) return;
                    length = (length << 8) | next;
                }
            }
            // Frames over 10 MiB (10 × 1024 × 1024 bytes) end the connection without reading their
            // payload.
            if (length > 10485760) {
                Log.w(TAG, "[ws] Frame too large: " + length + " bytes from " + client.deviceName);
                return;
            }
            byte[] mask = masked ? new byte[4] : null;
            // The mask is read before the payload because it precedes the payload in the frame.
            if (mask != null) readFully(input, mask);
            // A zero length gives an empty array, and no read is attempted for it.
            byte[] payload = new byte[(int) length];
            if (length > 0) readFully(input, payload);
            if (mask != null) {
                int payloadLength = payload.length;
                for (int index = 0; index < payloadLength; index++) {
                    // Each byte is XORed with the mask byte at index modulo 4, so byte 5 uses
                    // mask[1].
                    payload[index] = (byte) (payload[index] ^ mask[index % 4]);
                }
            }
            // Every complete frame, pings included, refreshes lastActivity; listSessions reports
            // it as lastSeenAt.
            client.lastActivity = System.currentTimeMillis();
            // Text frames (opcode 1) are handled below; binary frames (2) are read and discarded,
            // a close frame (8) returns without replying, and a ping (9) is answered with a pong
            // (10) carrying the same payload.
            if (opcode != 1) {
                if (opcode != 2) {
                    if (opcode == 8) return;
                    if (opcode == 9) {
                        try {
                            // Frame writes share the client's write lock.
                            synchronized (client.writeLock) {
                                // A failed pong write is ignored here, and the loop continues
                                // reading frames.
                                RemoteHostUi.writeWebSocketFrame(client.output, 10, payload);
                                client.output.flush();
                            }
                        } catch (Exception e) {
                            // Swallow
                        }
                    }
                }
            } else {
                // Text payloads are decoded as UTF-8 before they are parsed or forwarded.
                String text = new String(payload, Charsets.UTF_8);
                String path = client.path;
                if (Intrinsics.areEqual(path, "/input")) {
                    Object type;
                    try {
                        JSONObject message = new JSONObject(text);
                        // "type" wins; "kind" is the fallback. Invalid JSON is captured as a
                        // Result.Failure and turned into a null type just below, so it never
                        // matches a special message.
                        type = message.optString("type", message.optString("kind", ""));
                    } catch (Throwable typeError) {
                        type = ResultKt.createFailure(typeError);
                    }
                    if (type instanceof Result.Failure) type = null;
                    if (Intrinsics.areEqual((String) type, "request_screen_tree")) {
                        // Without screen permission the request is silently skipped: no reply is
                        // sent and the loop moves on to the next frame.
                        if (!client.permissions.screen) continue;
                        Object reqIdResult;
                        try {
                            reqIdResult = new JSONObject(text).optString("reqId", "");
                        } catch (Throwable reqIdError) {
                            reqIdResult = ResultKt.createFailure(reqIdError);
                        }
                        // reqId is echoed back only when non-empty, so the client can match the
                        // reply to its request.
                        if (reqIdResult instanceof Result.Failure) reqIdResult = null;
                        String reqId = (String) reqIdResult;
                        if (reqId == null) reqId = "";
                        HostAccessibilityService a11y = HostAccessibilityService.instance;
                        JSONObject tree = new JSONObject();
                        tree.put("type", "screen_tree");
                        if (reqId.length() > 0) {
                            tree.put("reqId", reqId);
                        }
                        // Without the accessibility service, the reply still goes out with
                        // supported false and an empty elements array, so the caller always gets
                        // an answer.
                        if (a11y == null) {
                            tree.put("source", "android-a11y");
                            tree.put("supported", false);
                            tree.put("reason", "accessibility service not enabled");
                            tree.put("elements", new JSONArray());
                        } else {
                            // Only a successful tree read records a control event; the unsupported
                            // reply records none.
                            pushControlEvent(this, client.deviceName, "miró pantalla");
                            tree.put("source", "android-a11y");
                            tree.put("supported", true);
                            tree.put("elements", HostAccessibilityService.treeToJson(a11y));
                        }
                        try {
                            String treeText = tree.toString();
                            client.sendText(treeText);
                        } catch (Throwable sendFailure) {
                            ResultKt.createFailure(sendFailure);
                        }
                    } else {
                        Object parsed;
                        try {
                            parsed = new JSONObject(text);
                        } catch (Throwable parseError) {
                            parsed = ResultKt.createFailure(parseError);
                        }
                        // Other /input text is parsed a second time to detect client_info; invalid
                        // JSON gives null here and skips the metadata update, but the raw text
                        // still reaches the input handler below.
                        if (parsed instanceof Result.Failure) parsed = null;
                        JSONObject message = (JSONObject) parsed;
                        if (message != null && Intrinsics.areEqual(message.optString("type", message.optString("kind", "")), "client_info")) {
                            String fingerprint = StringsKt.trim(message.optString("deviceFingerprint", "")).toString();
                            Pattern fingerprintPattern = Pattern.compile("^[a-zA-Z0-9:_-]{6,128}$");
                            // Fingerprints must be 6 to 128 characters from letters, digits, ':',
                            // '_' or '-'; an invalid value becomes null and leaves the stored
                            // value unchanged rather than clearing it.
                            if (!fingerprintPattern.matcher(fingerprint).matches()) fingerprint = null;
                            String deviceId = StringsKt.trim(message.optString("deviceId", "")).toString();
                            Pattern deviceIdPattern = Pattern.compile("^[a-zA-Z0-9_-]{6,128}$");
                            if (!deviceIdPattern.matcher(deviceId).matches()) deviceId = null;
                            String name = StringsKt.trim(message.optString("name", "")).toString();
                            if (name.length() <= 0) name = null;
                            // name and model are cut to 128 characters and platform to 80; blank
                            // values become null and change nothing.
                            if (name != null) name = StringsKt.take(name, 128);
                            String platform = StringsKt.trim(message.optString("platform", "")).toString();
                            if (platform.length() <= 0) platform = null;
                            if (platform != null) platform = StringsKt.take(platform, 80);
                            String model = StringsKt.trim(message.optString("model", "")).toString();
                            if (model.length() <= 0) model = null;
                            if (model != null) model = StringsKt.take(model, 128);

                            CopyOnWriteArraySet<WsClient> set = this.sessionsByDevice.get(client.credId);
                            // With no session set on record, a one-element set holding only this
                            // client still lets the update reach the sender.
                            if (set == null) {
                                set = new CopyOnWriteArraySet<>();
                                set.add(client);
                            }
                            // Metadata is copied to every socket of the credential, because
                            // listSessions reads it from whichever client it finds first in the
                            // set; the sender's routeType is copied as well.
                            for (WsClient session : set) {
                                if (fingerprint != null) session.deviceFingerprint = fingerprint;
                                if (deviceId != null) session.deviceId = deviceId;
                                if (name != null) session.deviceName = name;
                                if (platform != null) session.platform = platform;
                                if (model != null) session.model = model;
                                if (client.routeType != null) session.routeType = client.routeType;
                            }
                        }
                        // Input events are not forwarded when this viewer has no
                        // input permission (limited-trust).
                        if (!client.permissions.input) {
                            // client_info is not consumed by the block above: when the client has
                            // input permission it is also passed to onInput along with ordinary
                            // input events.
                            Log.d("HostServer", "[input] descartado (sin permiso input, limited-trust): " + client.deviceName);
                        } else {
                            Log.d("HostServer", "[input] Received: " + StringsKt.take(text, 120));
                            Function1 handler = this.onInput;
                            if (handler != null) handler.invoke(text);
                        }
                    }
                } else if (Intrinsics.areEqual(path, "/clipboard") && client.permissions.clipboard) {
                    try {
                        String clipText = null;
                        try {
                            JSONObject clipMessage = new JSONObject(text);
                            // Only {"type":"clipboard","text":...} with a non-null text qualifies;
                            // a parse error leaves clipText null.
                            if (Intrinsics.areEqual(clipMessage.optString("type"), "clipboard") && clipMessage.has("text") && !clipMessage.isNull("text")) {
                                clipText = clipMessage.optString("text");
                            }
                        } catch (Exception ignored) {
                        }
                        // Text longer than 1 MiB (1048576 UTF-16 chars) is dropped; accepted text
                        // goes to onClipboard, which posts it to the main thread.
                        if (clipText != null && clipText.length() <= 1048576) {
                            Function1 handler = this.onClipboard;
                            if (handler != null) handler.invoke(clipText);
                        }
                    } catch (Exception e2) {
                        // Swallow
                    }
                }
            }
        }
    }

    /**
     * Records an agent knock. Returns the credential of an already trusted
     * fingerprint; otherwise null (also when a knock for the fingerprint is pending).
     */
    public final Pair createKnock(String agentName, String agentFingerprint) {
        // A fingerprint that already has a credential returns it at once, without recording a
        // knock; findByFingerprint may downgrade that credential's permissions first.
        if (agentFingerprint != null && !StringsKt.isBlank(agentFingerprint)) {
            Pair known = findByFingerprint(agentFingerprint);
            if (known != null) return known;
        }

        ConcurrentHashMap<String, AgentKnock> knocks = this.pendingKnocks;
        AgentKnock pending = null;
        for (AgentKnock knock : knocks.values()) {
            // Only non-blank fingerprints deduplicate, so knocks without a fingerprint always
            // create a new entry and fire the callback each time.
            if (Intrinsics.areEqual(knock.fingerprint, agentFingerprint)
                    && agentFingerprint != null && !StringsKt.isBlank(agentFingerprint)) {
                pending = knock;
                break;
            }
        }
        // A repeat knock while one is pending returns null without a new entry or callback, and
        // the route replies 202 again.
        if (pending != null) return null;

        // randomHex(8) draws 4 random bytes for the request id that approveKnock later takes.
        String requestId = randomHex(8);
        // The stored name is cut to 128 characters with "Agente IA" for empty input; the callback
        // below receives the untruncated name.
        String displayName = StringsKt.take(agentName, 128);
        if (displayName.length() == 0) displayName = "Agente IA";
        knocks.put(requestId, new AgentKnock(requestId, agentFingerprint, displayName, System.currentTimeMillis()));

        try {
            Function2 callback = this.onPairRequest;
            // Callback exceptions are swallowed so the HTTP 202 reply still goes out.
            if (callback != null) callback.invoke(requestId, agentName.length() == 0 ? "Agente IA" : agentName);
        } catch (Exception e) {
            // Swallow
        }
        return null;
    }

    public final boolean setPolicy(String credId, String policyMode) {
        DeviceCredential current = this.credentials.get(credId);
        // An unknown credId returns false without touching anything.
        if (current == null) return false;

        // The policy name is trimmed and lower-cased, and an empty string is treated like
        // full_access.
        String lower = StringsKt.trim(policyMode).toString().toLowerCase(Locale.ROOT);

        Permissions newPerms;
        // Each case checks equals after matching the hash, so any other string, including one with
        // a colliding hash, returns false and changes nothing.
        switch (lower.hashCode()) {
            case -1524276972:
                if (lower.equals("full_access")) {
                    newPerms = Permissions.DEFAULT;
                    break;
                }
                return false;
            case -21437972:
                if (lower.equals("blocked")) {
                    newPerms = new Permissions(16, false, false);
                    break;
                }
                return false;
            case 0:
                if (lower.equals("")) {
                    newPerms = Permissions.DEFAULT;
                    break;
                }
                return false;
            case 176117146:
                if (lower.equals("limited")) {
                    newPerms = new Permissions(16, true, true);
                    break;
                }
                return false;
            case 1333279659:
                if (lower.equals("video_off")) {
                    newPerms = new Permissions(16, false, true);
                    break;
                }
                return false;
            case 1549218421:
                if (lower.equals("audio_only")) {
                    newPerms = new Permissions(16, false, true);
                    break;
                }
                return false;
            default:
                return false;
        }

        // The stored record is replaced with a copy holding the new permissions, so later lookups
        // and reconnects see the change.
        this.credentials.put(credId, DeviceCredential.copy(current, newPerms, null, newPerms.input, 895));

        CopyOnWriteArraySet<WsClient> set = this.sessionsByDevice.get(credId);
        if (set != null) {
            // Live sockets get the same permissions object, so frames that arrive after this point
            // already obey the new policy.
            for (WsClient c : set) {
                c.permissions = newPerms;
            }
        }

        // The log shows only the first six characters of credId.
        Log.i("HostServer", "Consumer policy '" + policyMode + "' aplicada a " + StringsKt.take(credId, 6) + "… (input=" + newPerms.input + ")");
        return true;
    }

    /** Mints a credential for a pending knock, with full or limited-trust permissions. */
    public final void approveKnock(String requestId, boolean fullControl) {
        AgentKnock knock;
        String credentialSeed;
        String credId;
        // The knock is removed first, so approving the same requestId twice, or an unknown one,
        // does nothing.
        knock = this.pendingKnocks.remove(requestId);
        if (knock == null) return;
        // credId comes from 8 random bytes (randomHex(16)) and the secret seed from 32
        // (randomHex(64)).
        credId = randomHex(16);
        credentialSeed = randomHex(64);
        // The secret is never returned from here. An agent that knocks again with the same
        // fingerprint receives it through createKnock's findByFingerprint lookup.
        this.credentials.put(credId, new DeviceCredential(
            credentialSeed, knock.name, knock.fingerprint, null, null, null, "agent",
            fullControl ? Permissions.DEFAULT : Permissions.VIEWER, null, fullControl, 824
        ));
        Log.i(TAG, "Agent knock approved (" + (fullControl ? "FULL control" : "limited-trust A2") + "): " + knock.name + " (credId " + StringsKt.take(credId, 6) + "…)");
    }

    public final JSONObject diagnosticsBundle() throws JSONException {
        // Builds a read-only snapshot. The relay key appears only as the configured flag, and
        // neither the PIN nor any credential seed is added.
        long now = System.currentTimeMillis();
        ScreenCaptureService captureService = ScreenCaptureService.instance;
        JSONObject o = new JSONObject();
        o.put("schema", "lumora.diagnostics/v1");
        o.put("generatedAtMs", now);
        JSONObject product = new JSONObject();
        product.put("name", "Lumora");
        product.put("version", "0.2.32");
        o.put("product", product);
        JSONObject os = new JSONObject();
        os.put("platform", "android");
        os.put("release", android.os.Build.VERSION.RELEASE);
        os.put("sdk", android.os.Build.VERSION.SDK_INT);
        os.put("model", android.os.Build.MODEL);
        os.put("hostname", this.hostname);
        o.put("os", os);
        JSONObject bridge = new JSONObject();
        bridge.put("hostId", this.identity.hostId);
        bridge.put("installId", this.identity.installId);
        bridge.put("serverRunning", this.running.get());
        o.put("session", bridge);
        o.put("capabilities", capabilities());
        JSONObject screen = new JSONObject();
        // Capture counts as active only while the capture service instance exists and reports
        // capturing.
        screen.put("active", captureService != null && captureService.capturing);
        screen.put("streamWidth", this.streamWidth);
        screen.put("streamHeight", this.streamHeight);
        // Only whether an init segment exists is reported, not its bytes.
        screen.put("hasInitSegment", this.initSegment != null);
        o.put("capture", screen);
        JSONObject input = new JSONObject();
        HostAccessibilityService a11y = HostAccessibilityService.instance;
        input.put("enabled", a11y != null);
        o.put("accessibility", input);
        JSONObject relay = new JSONObject();
        relay.put("controlConnected", this.controlConnected);
        Object host = this.relayHost;
        // A missing relay host becomes JSON null so the key is always present.
        relay.put("host", host != null ? host : JSONObject.NULL);
        relay.put("configured", this.relayKey != null);
        o.put("relay", relay);
        JSONObject items = new JSONObject();
        items.put("activeDevices", this.sessionsByDevice.size());
        items.put("streamClients", this.streamClients.size());
        items.put("maxConnections", MAX_CONNECTIONS);
        JSONArray arr = new JSONArray();
        // Per-device entries come from listSessions, which is already sorted.
        Iterator sessions = listSessions().iterator();
        while (sessions.hasNext()) arr.put((JSONObject) sessions.next());
        items.put("devices", arr);
        o.put("sessions", items);
        o.put("redaction", "no secrets; no pairing code; no user-typed text");
        return o;
    }

    /**
     * Active agent sessions, with the permissions they were granted.
     * Only permissions, never the credential.
     */
    public final ArrayList agentDevices() throws JSONException {
        // Only sessions whose deviceType is exactly "agent" are kept; sessions without a
        // deviceType are skipped because optString returns "" for them.
        Iterable<JSONObject> sessions = listSessions();
        ArrayList<JSONObject> destination = new ArrayList<>();
        for (JSONObject session : sessions) {
            if (Intrinsics.areEqual(session.optString("deviceType"), "agent")) destination.add(session);
        }
        // Capacity is taken from the filtered size, since each entry maps to exactly one result.
        ArrayList<JSONObject> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(destination, 10));
        for (JSONObject session : destination) {
            String agentCredId = session.optString("credId");
            // Permissions are read from the stored credential, not from the live socket, so they
            // reflect the latest setPermission or setPolicy call.
            DeviceCredential credentialRecord = this.credentials.get(agentCredId);
            Permissions perms = credentialRecord != null ? credentialRecord.permissions : null;
            // Each entry is copied through its JSON text, so adding the perm fields does not
            // change the object listSessions returned.
            JSONObject augmented = new JSONObject(session.toString());
            // When the credential is gone, the defaults report screen and audio on and input and
            // clipboard off.
            augmented.put("permScreen", perms != null ? perms.screen : true);
            augmented.put("permInput", perms != null ? perms.input : false);
            augmented.put("permAudio", perms != null ? perms.audio : true);
            augmented.put("permClipboard", perms != null ? perms.clipboard : false);
            result.add(augmented);
        }
        return result;
    }

    /** One entry per connected credential, sorted. */
    public final List listSessions() {
        try {
            ArrayList<JSONObject> result = new ArrayList<>();
            // Each entry in sessionsByDevice yields at most one JSON entry; an empty set yields
            // none.
            for (Map.Entry<String, CopyOnWriteArraySet<WsClient>> next : this.sessionsByDevice.entrySet()) {
                String credId = next.getKey();
                CopyOnWriteArraySet<WsClient> set = next.getValue();
                // The first client stands for the whole credential; client_info copies metadata to
                // every socket of a credential, so any one of them carries it.
                WsClient first = (WsClient) CollectionsKt.firstOrNull(set);
                JSONObject entry = null;
                if (first != null) {
                    JSONObject info = new JSONObject();
                    info.put("credId", credId);
                    info.put("name", first.deviceName);
                    String fingerprint = first.deviceFingerprint;
                    if (fingerprint != null) {
                        // Blank strings are left out like nulls, so consumers never see an empty
                        // fingerprint, id, platform, model, type or route.
                        if (StringsKt.isBlank(fingerprint)) fingerprint = null;
                        if (fingerprint != null) info.put("deviceFingerprint", fingerprint);
                    }
                    String deviceId = first.deviceId;
                    if (deviceId != null) {
                        if (StringsKt.isBlank(deviceId)) deviceId = null;
                        if (deviceId != null) info.put("deviceId", deviceId);
                    }
                    String platform = first.platform;
                    if (platform != null) {
                        if (StringsKt.isBlank(platform)) platform = null;
                        if (platform != null) info.put("platform", platform);
                    }
                    String model = first.model;
                    if (model != null) {
                        if (StringsKt.isBlank(model)) model = null;
                        if (model != null) info.put("model", model);
                    }
                    String deviceType = first.deviceType;
                    if (deviceType != null) {
                        if (StringsKt.isBlank(deviceType)) deviceType = null;
                        if (deviceType != null) info.put("deviceType", deviceType);
                    }
                    String routeType = first.routeType;
                    if (routeType != null) {
                        if (StringsKt.isBlank(routeType)) routeType = null;
                        if (routeType != null) info.put("routeType", routeType);
                    }
                    info.put("connectedAt", first.connectedAt);
                    info.put("lastSeenAt", first.lastActivity);
                    // connections counts sockets, while paths lists each distinct path once: a
                    // stream plus two input sockets gives 3 and ["/stream","/input"].
                    info.put("connections", set.size());
                    JSONArray pathArray = new JSONArray();
                    ArrayList paths = new ArrayList(CollectionsKt.collectionSizeOrDefault(set, 10));
                    Iterator sessionClientIter = set.iterator();
                    while (sessionClientIter.hasNext()) {
                        WsClient client = (WsClient) sessionClientIter.next();
                        paths.add(client.path);
                    }
                    Iterator pathIterator = CollectionsKt.distinct(paths).iterator();
                    while (pathIterator.hasNext()) {
                        String path = (String) pathIterator.next();
                        pathArray.put(path);
                    }
                    info.put("paths", pathArray);
                    entry = info;
                }
                if (entry != null) result.add(entry);
            }

            // The SortOrder comparator sets the order of the returned list.
            return CollectionsKt.sortedWith(result, new SortOrder(9));
        } catch (Throwable thrown) {
            // JSONException from put is rethrown unchecked, so callers need no throws clause for
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /** Snapshot of the pending control events, limited to {@code count}. */
    public final List takeEvents(int count) {
        List batch;
        synchronized (this.eventLock) {
            // The deque is copied under the lock and the last count entries are kept, oldest
            // first: with 30 queued, takeEvents(5) returns the five newest. Nothing is removed,
            // and a negative count makes takeLast throw IllegalArgumentException.
            List list = CollectionsKt.takeLast(CollectionsKt.toList(this.pendingEvents), count);
            batch = list;
        }
        return batch;
    }

    /** Reads the body of a plain HTTP request, applies CORS and routes it; always closes the socket. */
    public final void handleRequest(Socket socket, BufferedInputStream input, OutputStream output, String method, String target, LinkedHashMap headers) throws IOException, JSONException {
        try {
            String body = null;
            // Only POST bodies are read; other methods route with a null body.
            if (Intrinsics.areEqual(method, "POST")) {
                String contentLength = (String) headers.get("content-length");
                Integer parsedLength;
                // A missing or non-numeric Content-Length counts as 0, so no body is read and
                // routes that need one reply "Missing body". A negative value is likewise treated
                // as no body.
                int length = (contentLength == null || (parsedLength = StringsKt.toIntOrNull(contentLength)) == null) ? 0 : parsedLength.intValue();
                // Bodies over 10240 bytes are refused with 413 before any of their bytes are read.
                if (length > 10240) {
                    writeHttpResponse(output, 413, "{\"error\":\"Payload Too Large\"}", MapsKt.emptyMap());
                    return;
                }
                if (length > 0) {
                    byte[] bytes = new byte[length];
                    readFully(input, bytes);
                    body = new String(bytes, Charsets.UTF_8);
                }
            }
            // The target splits at the first '?': "/api/info?cred=x" gives the path "/api/info"
            // and the query "cred=x".
            int qIdx = StringsKt.indexOf(target, '?', 0, false);
            String path = target;
            if (qIdx >= 0) {
                path = target.substring(0, qIdx);
            }
            Map query = MapsKt.emptyMap();
            if (qIdx >= 0) {
                String queryPart = target.substring(qIdx + 1);
                query = parseQuery(queryPart);
            }
            String hostAddress = socket.getInetAddress().getHostAddress();
            // The peer's textual address drives the per-IP rate limits and the loopback checks in
            // routeRequest; "unknown" stands in when there is none.
            String clientAddress = hostAddress == null ? "unknown" : hostAddress;

            String origin = (String) headers.get("origin");
            // A missing or disallowed Origin is answered with the fixed default origin, not
            // echoed, so a browser page from any other origin fails its CORS check.
            String allowedOrigin = (origin == null || !isAllowedOrigin(origin)) ? "https://app.lumora.example" : origin;

            Map corsHeaders = MapsKt.mapOf(new Pair("Access-Control-Allow-Origin", allowedOrigin), new Pair("Vary", "Origin"), new Pair("Access-Control-Allow-Methods", "GET, POST, OPTIONS"), new Pair("Access-Control-Allow-Headers", "Content-Type, Authorization, X-BrivaZa-Request, X-ArchDesk-Request"));
            // A CORS preflight gets 204 with the CORS headers and is never routed.
            if (Intrinsics.areEqual(method, "OPTIONS")) {
                writeHttpResponse(output, 204, "", corsHeaders);
                return;
            }
            routeRequest(method, path, query, headers, body, clientAddress, output, corsHeaders);
        } finally {
            // The socket is closed after every request, matching the Connection: close header that
            // every response sends.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Authenticates a WebSocket upgrade, completes the handshake and runs the frame loop. */
    public final void handleWebSocket(Socket socket, BufferedInputStream input, OutputStream output, String target, String wsKey) throws IOException, NoSuchAlgorithmException {
        // The target is split at the first '?' in the same way as in handleRequest.
        String pathPart = target;
        int qIdx = StringsKt.indexOf(target, '?', 0, false);
        if (qIdx >= 0) {
            pathPart = target.substring(0, qIdx);
        }

        Map cleanQuery = MapsKt.emptyMap();
        if (qIdx >= 0) {
            String queryPart = target.substring(qIdx + 1);
            cleanQuery = parseQuery(queryPart);
        }

        Pair credentialResult;
        String relayTokenParam = (String) cleanQuery.get("_relay_token");
        String relayToken = this.relayToken;
        InetAddress peerAddress = socket.getInetAddress();
        // The relay branch needs all of these: a loopback peer, a configured non-empty relayToken,
        // and a _relay_token parameter that matches it in constant time. Otherwise the normal cred
        // parameter is required.
        if (peerAddress != null && peerAddress.isLoopbackAddress() && relayToken != null && relayToken.length() != 0 && relayTokenParam != null && constantTimeEquals(relayTokenParam, relayToken)) {
            String viewerDeviceId = (String) cleanQuery.get("_relay_device");
            // An invalid or missing _relay_device becomes null, so the placeholder credId and name
            // fall back to the shared "__relay__" forms.
            if (viewerDeviceId == null || !this.deviceIdValidator.matches(viewerDeviceId)) viewerDeviceId = null;

            String viewerFingerprint = (String) cleanQuery.get("_relay_fingerprint");
            if (viewerFingerprint != null) {
                Pattern relayFingerprintPattern = Pattern.compile("^[a-zA-Z0-9:_-]{6,128}$");
                if (!relayFingerprintPattern.matcher(viewerFingerprint).matches()) viewerFingerprint = null;
            } else {
                viewerFingerprint = null;
            }

            String viewerCredential = (String) cleanQuery.get("_relay_cred");
            if (viewerCredential != null && viewerCredential.length() <= 0) viewerCredential = null;

            // When the relay passes a real credential, that credential's own permissions apply.
            // Otherwise a placeholder with controller permissions is built; it is never stored in
            // credentials and exists only while its sockets are registered.
            Pair relayCredential = viewerCredential != null ? findCredential(viewerCredential) : null;
            if (relayCredential == null) {
                // Relay viewers without a device id all share the key "__relay__", so they count
                // as one session against MAX_CONNECTIONS.
                String viewerCredId = (viewerDeviceId != null) ? "__relay__:" + viewerDeviceId : "__relay__";
                String displayName = (viewerDeviceId != null) ? "relay:" + StringsKt.take(viewerDeviceId, 6) : "relay-tunnel";
                relayCredential = new Pair(viewerCredId, new DeviceCredential("", displayName, viewerFingerprint, viewerDeviceId, null, null, null, Permissions.CONTROLLER, null, false, 1904));
            }
            credentialResult = relayCredential;
        } else {
            String credParam = (String) cleanQuery.get("cred");
            // Direct connections authenticate only through the cred query parameter; an
            // Authorization header is not read on this path.
            if (credParam == null || credParam.length() == 0) {
                writeHttpResponse(output, 401, "{\"error\":\"Unauthorized - missing cred\"}", MapsKt.emptyMap());
                socket.close();
                return;
            }
            credentialResult = findCredential(credParam);
        }

        if (credentialResult == null) {
            // A cred value that matches no stored credential gets 401, and the socket closes
            // before any upgrade.
            writeHttpResponse(output, 401, "{\"error\":\"Unauthorized - invalid credential\"}", MapsKt.emptyMap());
            socket.close();
            return;
        }

        List allowedPaths = CollectionsKt.listOf(new String[]{"/stream", "/input", "/clipboard", "/audio-pcm", "/diagnostics"});
        // Only the five listed paths upgrade; anything else gets 404 with the path echoed in the
        // error.
        if (!allowedPaths.contains(pathPart)) {
            writeHttpResponse(output, 404, "{\"error\":\"Unknown path: " + pathPart + "\"}", MapsKt.emptyMap());
            socket.close();
            return;
        }

        // The cap counts credentials, not sockets: with three credIds connected a fourth gets 503,
        // while one of the three can still add another path.
        if (!this.sessionsByDevice.containsKey(credentialResult.getFirst()) && this.sessionsByDevice.size() >= MAX_CONNECTIONS) {
            writeHttpResponse(output, 503, "{\"error\":\"Max connections reached\"}", MapsKt.emptyMap());
            socket.close();
            return;
        }

        // Sec-WebSocket-Accept is base64 of SHA-1 over the client key plus the fixed GUID from the
        // WebSocket handshake standard.
        String accept = wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] sha1Bytes = sha1.digest(accept.getBytes(Charsets.UTF_8));
        String acceptKey = Base64.getEncoder().encodeToString(sha1Bytes);

        String handshake = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + acceptKey + "\r\n\r\n";
        byte[] handshakeBytes = handshake.getBytes(Charsets.UTF_8);
        output.write(handshakeBytes);
        output.flush();
        // The read timeout is cleared so the frame loop can block on idle connections for any
        // length of time.
        socket.setSoTimeout(0);

        String cId = (String) credentialResult.getFirst();
        DeviceCredential credentialRecord = (DeviceCredential) credentialResult.getSecond();
        String credName = credentialRecord.name;
        String credFp = credentialRecord.deviceFingerprint;
        String credDevId = credentialRecord.deviceId;
        String credPlat = credentialRecord.platform;
        String credModel = credentialRecord.model;
        String credType = credentialRecord.deviceType;
        Permissions credPerms = credentialRecord.permissions;
        // The route type depends only on whether _relay_token is present in the query.
        String rType = cleanQuery.containsKey("_relay_token") ? "relay" : "lan";

        WsClient wsClient = new WsClient(socket, output, pathPart, cId, credName, credFp, credDevId, credPlat, credModel, credType, rType, credPerms);

        // putIfAbsent makes two simultaneous connections of one credential end up sharing a single
        // set. For diagnostics this set may stay empty, and removeClient drops it in the finally
        // block.
        CopyOnWriteArraySet<WsClient> setClients = this.sessionsByDevice.get(wsClient.credId);
        if (setClients == null) {
            setClients = new CopyOnWriteArraySet<>();
            CopyOnWriteArraySet<WsClient> existing = this.sessionsByDevice.putIfAbsent(wsClient.credId, setClients);
            if (existing != null) setClients = existing;
        }

        // Diagnostics connections are answered and closed without joining the session set.
        register: {
            // Path-specific registration comes first; the shared session set is joined at the end,
            // except for diagnostics, which breaks out of the labelled block before that.
            switch (wsClient.path) {
                case "/stream": {
                    // At most one stream per credential: older stream sockets are collected first,
                    // then removed from both sets and closed with code 4001, so the set is not
                    // changed while it is being iterated.
                    List<WsClient> streamsToClose = new ArrayList<>();
                    for (WsClient other : setClients) {
                        if (Intrinsics.areEqual(other.path, "/stream") && other != wsClient) streamsToClose.add(other);
                    }
                    for (WsClient other : streamsToClose) {
                        setClients.remove(other);
                        this.streamClients.remove(other);
                        try {
                            other.sendTagged(4001, "Replaced by new connection");
                            other.close();
                        } catch (Exception ignored) {
                        }
                    }
                    this.streamClients.add(wsClient);
                    Log.i(TAG, "[stream] Client connected: " + wsClient.deviceName + " (" + this.streamClients.size() + " total)");

                    // The cached init segment goes first, so the new client has it before any
                    // later stream data; a send failure is only logged.
                    byte[] initSeg = this.initSegment;
                    if (initSeg != null) {
                        try {
                            wsClient.sendBinary(initSeg);
                        } catch (Exception e) {
                            Log.w(TAG, "[stream] Failed to send init segment", e);
                        }
                    }

                    // Advertise server_info (monitors, resolution, capabilities) to the new stream client.
                    try {
                        int monitorWidth = this.streamWidth;
                        int monitorHeight = this.streamHeight;
                        JSONArray monitors = new JSONArray();
                        // The single monitor entry and the resolution are added only when both
                        // dimensions are positive.
                        if (monitorWidth > 0 && monitorHeight > 0) {
                            JSONObject monitorObj = new JSONObject();
                            monitorObj.put("id", "android-screen");
                            monitorObj.put("width", monitorWidth);
                            monitorObj.put("height", monitorHeight);
                            monitorObj.put("x", 0);
                            monitorObj.put("y", 0);
                            monitorObj.put("primary", true);
                            monitorObj.put("virtual", false);
                            monitors.put(monitorObj);
                        }

                        JSONObject infoJson = new JSONObject();
                        infoJson.put("type", "server_info");
                        infoJson.put("platform", "android");
                        infoJson.put("hostname", this.hostname);
                        infoJson.put("monitors", monitors);
                        infoJson.put("capabilities", capabilities());
                        if (monitorWidth > 0 && monitorHeight > 0) {
                            infoJson.put("activeMonitor", "android-screen");
                            JSONObject resJson = new JSONObject();
                            resJson.put("width", monitorWidth);
                            resJson.put("height", monitorHeight);
                            infoJson.put("resolution", resJson);
                        }
                        String infoText = infoJson.toString();
                        wsClient.sendText(infoText);
                    } catch (Exception e) {
                        Log.w(TAG, "[stream] Failed to send server_info", e);
                    }
                    break;
                }

                case "/input":
                    // Input and clipboard sockets are not replaced, so a credential may hold
                    // several of each.
                    this.inputClients.add(wsClient);
                    Log.i(TAG, "[input] Client connected: " + wsClient.deviceName);
                    break;

                case "/clipboard":
                    this.clipboardClients.add(wsClient);
                    Log.i(TAG, "[clipboard] Client connected: " + wsClient.deviceName);
                    break;

                case "/diagnostics": {
                    // Diagnostics needs the fullTrust permission; otherwise the client gets a 4005
                    // close and nothing is sent.
                    if (!wsClient.permissions.fullTrust) {
                        Log.w(TAG, "[diagnostics] denegado (no full-trust): " + wsClient.deviceName);
                        try { wsClient.sendTagged(4005, "diagnostics requires full trust"); } catch (Exception ignored) {}
                        try { wsClient.close(); } catch (Exception ignored) {}
                    } else {
                        try {
                            String bundleText = diagnosticsBundle().toString();
                            wsClient.sendText(bundleText);
                            Log.i(TAG, "[diagnostics] bundle enviado a " + wsClient.deviceName + " (read-only)");
                        } catch (Exception e) {
                            Log.w(TAG, "[diagnostics] fallo al enviar bundle", e);
                        }
                        // After the bundle, the handler waits 300 ms before sending a 1000 close
                        // and closing; the frame loop below then ends at once because the client
                        // is closed.
                        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                        try { wsClient.sendTagged(1000, "diagnostics sent"); } catch (Exception ignored) {}
                        try { wsClient.close(); } catch (Exception ignored) {}
                    }
                    break register;
                }

                case "/audio-pcm": {
                    // Like streams, older audio sockets of the same credential are replaced, and
                    // their AudioSender is stopped before they are closed.
                    List<WsClient> audiosToClose = new ArrayList<>();
                    for (WsClient other : setClients) {
                        if (Intrinsics.areEqual(other.path, "/audio-pcm") && other != wsClient) audiosToClose.add(other);
                    }
                    for (WsClient other : audiosToClose) {
                        setClients.remove(other);
                        this.audioClients.remove(other);
                        AudioSender previous = this.audioPipelines.remove(other);
                        if (previous != null) previous.stop();
                        try {
                            other.sendTagged(4001, "Replaced by new connection");
                            other.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // The new client's audio sequence starts at 0, and it gets its own
                    // AudioSender, which removeClient, dropAudioClient and stop later shut down.
                    wsClient.audioSequence = 0;
                    this.audioClients.add(wsClient);
                    AudioSender sender = new AudioSender(this, wsClient);
                    this.audioPipelines.put(wsClient, sender);
                    Log.i(TAG, "[audio] Client connected: " + wsClient.deviceName + " (" + this.audioClients.size() + " total)");
                    break;
                }

                default:
                    break;
            }

            // The socket joins its credential's session set only after its path-specific setup, so
            // listSessions counts it from this point.
            setClients.add(wsClient);
        }

        try {
            // Blocks this thread for the life of the connection.
            readWebSocketFrames(wsClient, input);
        } catch (IOException e) {
            Log.d(TAG, "[ws] Connection closed: " + wsClient.deviceName + " (" + e.getMessage() + ")");
        } catch (Exception e) {
            Log.w(TAG, "[ws] Frame loop error for " + wsClient.deviceName + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } finally {
            // removeClient always runs before close, so the sets, the audio pipeline and the
            // session slot are released however the loop ended.
            removeClient(wsClient);
            wsClient.close();
        }
    }

    /** Pairs a device when the PIN matches; returns (credId, credential) or null. */
    public final Pair pairWithPin(String pin, String deviceName) {
        // The PIN is compared in constant time, and a wrong PIN returns null, which the route
        // turns into 401 and a counted attempt.
        if (!constantTimeEquals(pin, this.pairingPin)) return null;
        String credId = randomHex(16);
        String seed = randomHex(64);
        // The device name is cut to 128 characters, and an empty name is stored as "Unknown
        // Device".
        this.credentials.put(credId, new DeviceCredential(seed, StringsKt.take(deviceName, 128).length() == 0 ? "Unknown Device" : StringsKt.take(deviceName, 128), null, null, null, null, null, null, null, false, 2044));
        Log.i(TAG, "Device paired: " + deviceName + " (credId: " + StringsKt.take(credId, 6) + "...)");
        // The caller gets the secret seed itself rather than the record, and the route returns it
        // to the device as its credential.
        return new Pair(credId, seed);
    }

    /** Hex string from {@code length / 2} random bytes. */
    public final String randomHex(int length) {
        // length / 2 bytes are drawn, so an odd length rounds down: randomHex(9) draws 4 bytes,
        // the same as randomHex(8).
        byte[] bytes = new byte[length / 2];
        this.random.nextBytes(bytes);
        // A limit of -1 means the joined string is never truncated, so the "..." marker never
        // appears.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new StringMapper(18));
    }

    /**
     * Looks up a credential by device fingerprint. A credential with input
     * permission that was not authorized in the last 5 minutes (and is not a
     * full-control grant) is downgraded before it is returned.
     */
    public final Pair findByFingerprint(String deviceFingerprint) {
        String fingerprint = StringsKt.trim(deviceFingerprint).toString();
        // A fingerprint that is blank after trimming returns null without scanning.
        if (fingerprint.length() == 0) return null;

        Map.Entry<String, DeviceCredential> entry = null;
        // The first exact match wins; with several credentials sharing a fingerprint, which one
        // comes first depends on the map's iteration order.
        for (Map.Entry<String, DeviceCredential> candidate : this.credentials.entrySet()) {
            if (Intrinsics.areEqual(candidate.getValue().deviceFingerprint, fingerprint)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) return null;

        DeviceCredential credential = entry.getValue();
        Number authorizedAt = credential.ownedAuthorizedAt;
        // Counts as recent if authorized less than 300000 ms (5 minutes) ago: authorization 4
        // minutes ago keeps input, 6 minutes ago does not.
        boolean recentlyAuthorized = authorizedAt != null && System.currentTimeMillis() - authorizedAt.longValue() < 300000L;
        if (credential.permissions.input && !recentlyAuthorized && !credential.ownerGranted) {
            Permissions downgraded = new Permissions(16, true, true);
            // The stored record and every live socket of the credential get the reduced
            // permissions together, so a client already connected also loses input at once.
            this.credentials.put(entry.getKey(), DeviceCredential.copy(credential, downgraded, null, false, 1919));
            CopyOnWriteArraySet<WsClient> set = this.sessionsByDevice.get(entry.getKey());
            if (set != null) {
                for (WsClient client : set) {
                    client.permissions = downgraded;
                }
            }
            Log.i(TAG, "recover SEC-003: sin authorize_owned reciente -> degradado a ve/oye (credId " + StringsKt.take(entry.getKey(), 6) + "…)");
        }
        // Returns the secret credential string, unlike findCredential, which returns the whole
        // record.
        return new Pair(entry.getKey(), entry.getValue().credential);
    }

    public final void dropAudioClient(WsClient wsClient) {
        // Removes the client from the audio set and its pipeline only; its sessionsByDevice entry
        // is not touched here.
        this.audioClients.remove(wsClient);
        AudioSender sender = this.audioPipelines.remove(wsClient);
        if (sender != null) {
            sender.stop();
        }
        try {
            wsClient.close();
        } catch (Exception ignored) {
        }
    }

    public final boolean revokeCredential(String credId) {
        // Returns true only if a stored credential existed, so relay placeholders and unknown ids
        // give false.
        boolean isRemoved = this.credentials.remove(credId) != null;
        if (isRemoved) {
            // The session set is removed in one step and each socket is told 4003 before closing;
            // per-client errors are ignored so every socket still gets closed.
            CopyOnWriteArraySet<WsClient> clients = this.sessionsByDevice.remove(credId);
            if (clients != null) {
                for (WsClient client : clients) {
                    try {
                        client.sendTagged(4003, "Device revoked");
                        client.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            Log.i(TAG, "Device revoked: " + StringsKt.take(credId, 6) + "...");
        }
        return isRemoved;
    }

    public final void routeRequest(String method, String path, Map query, LinkedHashMap headers, String body, String clientAddress, OutputStream outputStream, Map corsHeaders) throws IOException, JSONException {
        // Every POST needs one of the two custom request headers set to "1". A plain cross-site
        // form cannot set custom headers, and a script must pass the CORS preflight first.
        boolean hasCsrfHeader = Intrinsics.areEqual(headers.get("x-brivaza-request"), "1") || Intrinsics.areEqual(headers.get("x-archdesk-request"), "1");
        if (Intrinsics.areEqual(method, "POST") && !hasCsrfHeader) {
            writeHttpResponse(outputStream, 403, "{\"error\":\"Missing CSRF header\"}", corsHeaders);
            return;
        }

        // GET "/" skips every branch below and gets the unauthenticated discovery reply at the
        // end.
        if (!Intrinsics.areEqual(path, "/") || !Intrinsics.areEqual(method, "GET")) {
            if (Intrinsics.areEqual(path, "/api/pair") && Intrinsics.areEqual(method, "POST")) {
                long currentTimeMillis = System.currentTimeMillis();
                PairAttempt attempt = this.pairAttempts.get(clientAddress);
                if (attempt != null) {
                    // The window runs 60 s from the first counted attempt; an older entry is
                    // removed, and 5 attempts inside the window give 429. Five wrong PINs within a
                    // minute block the sixth until 60 s after the first.
                    if (currentTimeMillis - attempt.firstAttempt > 60000) {
                        this.pairAttempts.remove(clientAddress);
                    } else if (attempt.count >= 5) {
                        writeHttpResponse(outputStream, 429, "{\"error\":\"Too Many Requests\"}", corsHeaders);
                        return;
                    }
                }

                if (body == null) {
                    writeHttpResponse(outputStream, 400, "{\"error\":\"Missing body\"}", corsHeaders);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(body);
                    String pin = json.optString("pin", "");
                    String name = json.optString("deviceName", "Unknown Device");

                    // A knock never reads the PIN; it either returns an existing credential at
                    // once or records a pending request.
                    if (json.optBoolean("knock", false)) {
                        String fp = StringsKt.trim(json.optString("deviceFingerprint", "")).toString();
                        String safeFp = fp.length() > 0 ? fp : null;
                        Pair knownCredential = createKnock(name, safeFp);
                        // A known fingerprint resets the counter and returns the credential; a
                        // knock that yields nothing is counted as an attempt and answered 202.
                        if (knownCredential != null) {
                            this.pairAttempts.remove(clientAddress);
                            JSONObject resp = new JSONObject();
                            resp.put("credId", knownCredential.getFirst());
                            resp.put("credential", knownCredential.getSecond());
                            resp.put("hostId", this.identity.hostId);
                            resp.put("hostname", this.hostname);
                            String respText = resp.toString();
                            writeHttpResponse(outputStream, 200, respText, corsHeaders);
                        } else {
                            // A knock that gets no credential counts as a pairing attempt.
                            this.pairAttempts.computeIfAbsent(clientAddress, key -> new PairAttempt(0, currentTimeMillis)).count++;
                            writeHttpResponse(outputStream, 202, "{\"pending\":true}", corsHeaders);
                        }
                        return;
                    }

                    // A non-knock request with an empty pin is rejected before any comparison, and
                    // it does not count as an attempt.
                    if (pin.length() == 0) {
                        writeHttpResponse(outputStream, 400, "{\"error\":\"Missing pin\"}", corsHeaders);
                        return;
                    }

                    Pair pairResult = pairWithPin(pin, name);
                    if (pairResult != null) {
                        // A successful pairing clears this address's counter.
                        this.pairAttempts.remove(clientAddress);
                        JSONObject successJson = new JSONObject();
                        successJson.put("credId", pairResult.getFirst());
                        successJson.put("credential", pairResult.getSecond());
                        successJson.put("hostId", this.identity.hostId);
                        successJson.put("hostname", this.hostname);
                        String respText = successJson.toString();
                        writeHttpResponse(outputStream, 200, respText, corsHeaders);
                    } else {
                        ConcurrentHashMap<String, PairAttempt> attempts = this.pairAttempts;
                        PairAttempt attemptHolder = attempts.get(clientAddress);
                        if (attemptHolder == null) {
                            attemptHolder = new PairAttempt(0, currentTimeMillis);
                            // putIfAbsent makes concurrent failures from one address share a
                            // single counter object.
                            PairAttempt existing = attempts.putIfAbsent(clientAddress, attemptHolder);
                            if (existing != null) attemptHolder = existing;
                        }
                        attemptHolder.count++;
                        writeHttpResponse(outputStream, 401, "{\"error\":\"Invalid PIN\"}", corsHeaders);
                    }
                } catch (Exception e) {
                    // Invalid JSON, or any other exception in this branch, gives 400.
                    writeHttpResponse(outputStream, 400, "{\"error\":\"Bad request\"}", corsHeaders);
                }

            } else if (Intrinsics.areEqual(path, "/api/recover") && Intrinsics.areEqual(method, "POST")) {
                long currentTimeMillis = System.currentTimeMillis();
                PairAttempt attempt = this.recoverAttempts.get(clientAddress);
                if (attempt != null) {
                    // Recovery allows up to 10 requests per address in 60 s, so the eleventh
                    // inside the window gets 429.
                    if (currentTimeMillis - attempt.firstAttempt > 60000) {
                        this.recoverAttempts.remove(clientAddress);
                    } else if (attempt.count >= 10) {
                        writeHttpResponse(outputStream, 429, "{\"error\":\"Too Many Requests\"}", corsHeaders);
                        return;
                    }
                }

                // The count is raised before the body is checked, so successful, malformed and
                // empty requests all use up the quota.
                this.recoverAttempts.compute(clientAddress, (key, current) -> {
                    if (current == null || currentTimeMillis - current.firstAttempt > 60000) {
                        return new PairAttempt(1, currentTimeMillis);
                    }
                    current.count++;
                    return current;
                });

                if (body == null) {
                    writeHttpResponse(outputStream, 400, "{\"error\":\"Missing body\"}", corsHeaders);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(body);
                    String fp = StringsKt.trim(json.optString("deviceFingerprint", "")).toString();
                    if (fp.length() == 0) {
                        writeHttpResponse(outputStream, 400, "{\"error\":\"Missing deviceFingerprint\"}", corsHeaders);
                        return;
                    }

                    // Recovery needs only a matching fingerprint, and findByFingerprint may
                    // downgrade the credential before its secret is returned.
                    Pair recoverPair = findByFingerprint(fp);
                    if (recoverPair != null) {
                        JSONObject successJson = new JSONObject();
                        successJson.put("credId", recoverPair.getFirst());
                        successJson.put("credential", recoverPair.getSecond());
                        successJson.put("hostId", this.identity.hostId);
                        successJson.put("hostname", this.hostname);
                        String respText = successJson.toString();
                        writeHttpResponse(outputStream, 200, respText, corsHeaders);
                    } else {
                        writeHttpResponse(outputStream, 404, "{\"error\":\"Trusted device not found\"}", corsHeaders);
                    }
                } catch (Exception e) {
                    writeHttpResponse(outputStream, 400, "{\"error\":\"Bad request\"}", corsHeaders);
                }

            } else if (Intrinsics.areEqual(path, "/api/info") && Intrinsics.areEqual(method, "GET")) {
                String token = bearerToken(query, headers);
                // Any stored credential may read host info, whatever its permissions.
                if (token == null || findCredential(token) == null) {
                    writeHttpResponse(outputStream, 401, "{\"error\":\"Unauthorized\"}", corsHeaders);
                    return;
                }
                JSONObject info = new JSONObject();
                info.put("hostId", this.identity.hostId);
                info.put("installId", this.identity.installId);
                info.put("hostname", this.hostname);
                info.put("platform", "android");
                info.put("streamClients", this.streamClients.size());
                info.put("capabilities", capabilities());
                String infoText = info.toString();
                writeHttpResponse(outputStream, 200, infoText, corsHeaders);

            } else if (Intrinsics.areEqual(path, "/api/agent/screen") && Intrinsics.areEqual(method, "GET")) {
                String token = bearerToken(query, headers);
                Pair cred = token != null ? findCredential(token) : null;
                if (token == null || cred == null) {
                    writeHttpResponse(outputStream, 401, "{\"error\":\"Unauthorized\"}", corsHeaders);
                    return;
                }
                // A valid credential without screen permission gets 403 instead of the tree.
                if (!((DeviceCredential) cred.getSecond()).permissions.screen) {
                    writeHttpResponse(outputStream, 403, "{\"error\":\"Screen permission disabled\"}", corsHeaders);
                    return;
                }
                // The control event is recorded even if the accessibility service turns out to be
                // missing.
                pushControlEvent(this, ((DeviceCredential) cred.getSecond()).name, "miró pantalla");
                HostAccessibilityService a11y = HostAccessibilityService.instance;
                JSONObject treeJson;
                if (a11y == null) {
                    treeJson = new JSONObject();
                    treeJson.put("source", "android-a11y");
                    treeJson.put("supported", false);
                    treeJson.put("reason", "accessibility service not enabled");
                    treeJson.put("elements", new JSONArray());
                } else {
                    treeJson = new JSONObject();
                    treeJson.put("source", "android-a11y");
                    treeJson.put("supported", true);
                    treeJson.put("elements", HostAccessibilityService.treeToJson(a11y));
                }
                String treeText = treeJson.toString();
                writeHttpResponse(outputStream, 200, treeText, corsHeaders);

            } else if (!Intrinsics.areEqual(path, "/api/agent/screenshot") || !Intrinsics.areEqual(method, "GET")) {
                if (Intrinsics.areEqual(path, "/api/admin/agent/token") && Intrinsics.areEqual(method, "POST")) {
                    // Minting is refused unless the peer address is one of the loopback spellings
                    // isLoopbackAddress accepts.
                    if (!isLoopbackAddress(clientAddress)) {
                        writeHttpResponse(outputStream, 403, "{\"error\":\"Token minting is only allowed from localhost\"}", corsHeaders);
                        return;
                    }
                    String agentLabel = "Claude Agent";

                    // label, host and direct are each parsed from the body separately, so invalid
                    // JSON just leaves all three at their defaults; empty label or host strings
                    // also keep the defaults.
                    if (body != null) {
                        try {
                            String optLabel = new JSONObject(body).optString("label", "Claude Agent");
                            if (optLabel.length() != 0) agentLabel = optLabel;
                        } catch (Exception ignored) {
                        }
                    }

                    String explicitHost = "127.0.0.1";

                    if (body != null) {
                        try {
                            String optHost = new JSONObject(body).optString("host", "127.0.0.1");
                            if (optHost.length() != 0) explicitHost = optHost;
                        } catch (Exception ignored) {
                        }
                    }

                    boolean forceDirect = false;

                    if (body != null) {
                        try {
                            forceDirect = new JSONObject(body).optBoolean("direct", false);
                        } catch (Exception ignored) {
                        }
                    }

                    String credId = randomHex(16);
                    String credSeed = randomHex(64);
                    String label = StringsKt.take(agentLabel, 128).length() == 0 ? "Claude Agent" : StringsKt.take(agentLabel, 128);

                    // Admin-minted agents always start with viewer permissions; setPermission or
                    // setPolicy can widen them later.
                    this.credentials.put(credId, new DeviceCredential(credSeed, label, null, null, "android", "mcp", "agent", Permissions.VIEWER, null, false, 1804));
                    Log.i(TAG, "Agent credential minted (limited-trust A2): " + agentLabel + " (credId: " + StringsKt.take(credId, 6) + "...)");

                    int tcpPort = this.port;
                    String relayKey = this.relayKey;
                    String relayHost = this.relayHost;

                    JSONObject packet = new JSONObject();
                    packet.put("v", 1);
                    packet.put("c", credSeed);
                    packet.put("n", agentLabel);

                    String transport;
                    // Relay transport needs both relayKey and relayHost and no direct flag in the
                    // body. Otherwise the token points at the given host and this server's port.
                    if (!forceDirect && relayKey != null && relayHost != null) {
                        transport = "relay";
                        packet.put("h", relayHost);
                        packet.put("p", this.relayPort);
                        packet.put("b", relayKey);
                        packet.put("s", this.relayTls ? 1 : 0);
                    } else {
                        transport = "direct";
                        packet.put("h", explicitHost);
                        packet.put("p", tcpPort);
                    }

                    String payloadJsonStr = packet.toString();

                    // The token is the packet JSON in URL-safe base64 without padding, so it can
                    // sit in a URL or query string unchanged.
                    String encodedTokenStr = Base64.getUrlEncoder().withoutPadding().encodeToString(payloadJsonStr.getBytes(Charsets.UTF_8));

                    // host and port in the reply repeat the values written into the packet, so the
                    // caller can show where the token will connect.
                    String resultHost = transport.equals("relay") && relayHost != null ? relayHost : explicitHost;
                    int resultPort = transport.equals("relay") ? this.relayPort : tcpPort;

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("token", encodedTokenStr);
                    resultJson.put("credId", credId);
                    resultJson.put("host", resultHost);
                    resultJson.put("port", resultPort);
                    resultJson.put("transport", transport);
                    resultJson.put("label", agentLabel);

                    String jsonResponse = resultJson.toString();
                    writeHttpResponse(outputStream, 200, jsonResponse, corsHeaders);

                } else if (Intrinsics.areEqual(path, "/api/devices") && Intrinsics.areEqual(method, "GET")) {
                    // Listing requires a loopback peer, and each entry carries only credId, name
                    // and createdAt, never the secret.
                    if (!isLoopbackAddress(clientAddress)) {
                        writeHttpResponse(outputStream, 403, "{\"error\":\"Device list is only accessible from localhost\"}", corsHeaders);
                        return;
                    }
                    List<Map<String, Object>> credList = new ArrayList<>();
                    for (Map.Entry<String, DeviceCredential> entry : this.credentials.entrySet()) {
                        Map<String, Object> dev = new LinkedHashMap<>();
                        dev.put("credId", entry.getKey());
                        dev.put("name", entry.getValue().name);
                        dev.put("createdAt", entry.getValue().createdAt);
                        credList.add(dev);
                    }

                    JSONArray arr = new JSONArray();
                    for (Map<String, Object> item : credList) {
                        arr.put(new JSONObject(item));
                    }

                    String devicesText = arr.toString();
                    writeHttpResponse(outputStream, 200, devicesText, corsHeaders);

                } else if (Intrinsics.areEqual(path, "/api/revoke") && Intrinsics.areEqual(method, "POST")) {
                    // Revocation requires a loopback peer and a JSON body with a non-empty credId;
                    // an unknown id gives 404.
                    if (!isLoopbackAddress(clientAddress)) {
                        writeHttpResponse(outputStream, 403, "{\"error\":\"Revocation is only allowed from localhost\"}", corsHeaders);
                        return;
                    }
                    if (body == null) {
                        writeHttpResponse(outputStream, 400, "{\"error\":\"Missing body\"}", corsHeaders);
                        return;
                    }
                    try {
                        String targetCredId = new JSONObject(body).optString("credId", "");
                        if (targetCredId.length() == 0) {
                            writeHttpResponse(outputStream, 400, "{\"error\":\"Missing credId\"}", corsHeaders);
                            return;
                        }
                        if (revokeCredential(targetCredId)) {
                            writeHttpResponse(outputStream, 200, "{\"success\":true}", corsHeaders);
                        } else {
                            writeHttpResponse(outputStream, 404, "{\"error\":\"Device not found\"}", corsHeaders);
                        }
                    } catch (Exception e) {
                        writeHttpResponse(outputStream, 400, "{\"error\":\"Bad request\"}", corsHeaders);
                    }
                } else {
                    writeHttpResponse(outputStream, 404, "{\"error\":\"Not found\"}", corsHeaders);
                }
            } else {
                // Screenshots need a valid credential with screen permission, the same checks as
                // the screen-tree route.
                String token = bearerToken(query, headers);
                Pair cred = token != null ? findCredential(token) : null;
                if (token == null || cred == null) {
                    writeHttpResponse(outputStream, 401, "{\"error\":\"Unauthorized\"}", corsHeaders);
                    return;
                }
                if (!((DeviceCredential) cred.getSecond()).permissions.screen) {
                    writeHttpResponse(outputStream, 403, "{\"error\":\"Screen permission disabled\"}", corsHeaders);
                    return;
                }
                pushControlEvent(this, ((DeviceCredential) cred.getSecond()).name, "miró captura");

                String scaleStr = (String) query.get("scale");
                // scale defaults to 0.5 and stays there when the parameter is not a number; any
                // parsed float, such as 0.25, is passed on as it is.
                float scale = 0.5f;
                if (scaleStr != null) {
                    Float parsedScale = null;
                    try {
                        parsedScale = StringsKt.toFloatOrNull(scaleStr);
                    } catch (NumberFormatException ignored) {
                    }
                    if (parsedScale != null) scale = parsedScale.floatValue();
                }

                HostAccessibilityService a11y = HostAccessibilityService.instance;
                byte[] jpeg = null;

                // Capture runs only when the accessibility service is present and the API level is
                // at least 30; otherwise jpeg stays null and the reply is 503.
                if (a11y != null && Build.VERSION.SDK_INT >= 30) {
                    CountDownLatch latch = new CountDownLatch(1);
                    byte[][] resultHolder = new byte[1][];
                    try {
                        ScreenshotCapture.capture(a11y, this.executor,
                            new ScreenshotCallback(scale, 70, resultHolder, latch));
                        // The callback fills resultHolder and releases the latch. If 4 s pass
                        // first, the await returns false without throwing, and an unset result
                        // falls through to the 503 below.
                        latch.await(4, TimeUnit.SECONDS);
                        jpeg = resultHolder[0];
                    } catch (Exception e) {
                        Log.e("HostA11yService", "captureScreenshotJpeg failed", e);
                    }
                }

                if (jpeg == null) {
                    writeHttpResponse(outputStream, 503, "{\"error\":\"no screenshot — enable Lumora accessibility on the device\"}", corsHeaders);
                    return;
                }

                // The head is written by hand because writeHttpResponse always declares JSON; the
                // CORS headers are still added.
                StringBuilder headerBuilder = new StringBuilder();
                headerBuilder.append("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n");
                headerBuilder.append("Content-Length: " + jpeg.length + "\r\n");
                headerBuilder.append("Connection: close\r\n");
                for (Map.Entry corsEntry : (Set<Map.Entry>) corsHeaders.entrySet()) {
                    headerBuilder.append((String) corsEntry.getKey() + ": " + (String) corsEntry.getValue() + "\r\n");
                }
                headerBuilder.append("\r\n");

                String responseHead = headerBuilder.toString();
                byte[] headerBytes = responseHead.getBytes(Charsets.UTF_8);

                outputStream.write(headerBytes);
                outputStream.write(jpeg);
                outputStream.flush();
            }
        } else {
            // The discovery reply needs no credential and carries only identity ids, the hostname
            // and the platform.
            JSONObject info = new JSONObject();
            info.put("brivaza", true);
            info.put("platform", "android");
            info.put("hostId", this.identity.hostId);
            info.put("installId", this.identity.installId);
            info.put("hostname", this.hostname);
            String infoText = info.toString();
            writeHttpResponse(outputStream, 200, infoText, corsHeaders);
        }
    }

    /** Sets one permission ("input", "screen", "audio", "clipboard") of a credential and its live sessions. */
    public final boolean setPermission(String credId, String key, boolean enabled) {
        DeviceCredential credentialRecord = this.credentials.get(credId);
        // An unknown credId returns false, as does any key outside the four named cases.
        if (credentialRecord == null) {
            return false;
        }
        Permissions p = credentialRecord.permissions;
        Permissions newPerms;
        switch (key) {
            case "input":
                // Each copy changes only the named flag and keeps the other three from the current
                // permissions.
                newPerms = Permissions.copyWith$default(p, false, enabled, false, false, 29);
                break;
            case "screen":
                newPerms = Permissions.copyWith$default(p, enabled, false, false, false, 30);
                break;
            case "audio":
                newPerms = Permissions.copyWith$default(p, false, false, enabled, false, 27);
                break;
            case "clipboard":
                newPerms = Permissions.copyWith$default(p, false, false, false, enabled, 23);
                break;
            default:
                newPerms = null;
                break;
        }
        if (newPerms == null) {
            return false;
        }
        // The stored record and every live socket of the credential get the new permissions, so
        // the next frame already sees them.
        this.credentials.put(credId, DeviceCredential.copy(credentialRecord, newPerms, null, newPerms.input, 895));
        CopyOnWriteArraySet<WsClient> set = this.sessionsByDevice.get(credId);
        if (set != null) {
            for (WsClient client : set) {
                client.permissions = newPerms;
            }
        }

        Log.i(TAG, "Agent perm '" + key + "'=" + enabled + " aplicado a " + StringsKt.take(credId, 6) + "… (input=" + newPerms.input + ")");
        return true;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original checked exception
        // propagates unchanged; the declared return type lets callers write "throw sneakyThrow(e)"
        // to satisfy the compiler.
        throw (T) thrown;
    }
}
