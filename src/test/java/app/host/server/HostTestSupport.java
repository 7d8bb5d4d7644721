/*
 * Starts a HostServer on a free loopback port with its own accept thread, then gives tests an HTTP
 * client and a WebSocket client pointed at it. start sets the running flag, binds the socket,
 * hands it to a daemon thread running ServerLoopTask and publishes the server as
 * HostServer.instance. base, post and pair read the port back from server.serverSocket, so they
 * only work after start. waitFor polls a condition while draining the Robolectric main looper. Ws
 * turns every WebSocket callback into one entry in a blocking queue, which a test reads in arrival
 * order.
 */
package app.host.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.remote.InputEventHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;

/** Starts HostServer the way ProjectionPermissionCallback does, but on a free loopback port; a small WS client. */
public final class HostTestSupport {
    /**
     * One client is shared by post, pair and every Ws. The 5 s read timeout makes a stalled server
     * fail the call instead of hanging the test.
     */
    public static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();

    private HostTestSupport() {
    }

    public static HostServer start(Context context, InputEventHandler onInput) throws Exception {
        HostServer server = new HostServer(context, onInput);
        server.running.set(true);
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // With a 2000 ms timeout, accept() throws SocketTimeoutException after 2 s with no client
        // instead of blocking forever.
        socket.setSoTimeout(2000);
        server.serverSocket = socket;
        Thread accept = new Thread(new ServerLoopTask(server, 0), "HostServer-Accept");
        // A daemon thread does not keep the test JVM alive once the tests end.
        accept.setDaemon(true);
        accept.start();
        server.listenThread = accept;
        // Code that reaches the server through the static HostServer.instance finds this test's
        // server.
        HostServer.instance = server;
        return server;
    }

    public static String base(HostServer server) {
        return "http://127.0.0.1:" + server.serverSocket.getLocalPort();
    }

    /**
     * Sends the JSON body with the custom request header set to "1". The caller owns the returned
     * Response and must close it.
     */
    public static Response post(HostServer server, String path, String json) throws Exception {
        return HTTP.newCall(new Request.Builder().url(base(server) + path).header("X-BrivaZa-Request", "1")
                .post(RequestBody.create(json, MediaType.get("application/json"))).build()).execute();
    }

    /** Pairs with the server's PIN; returns the credential. */
    public static String pair(HostServer server, String name) throws Exception {
        // Builds a body such as {"pin":"<server.pairingPin>","deviceName":"phone"}.
        // try-with-resources closes the response after its "credential" field is read.
        try (Response r = post(server, "/api/pair", "{\"pin\":\"" + server.pairingPin + "\",\"deviceName\":\"" + name + "\"}")) {
            return new JSONObject(r.body().string()).getString("credential");
        }
    }

    /** Runs the main looper until done holds, for up to 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 800 rounds of 25 ms give the 20 s limit. Each round sleeps, then idles the looper. The
        // loop returns either way, so a caller that needs the condition must assert it afterwards.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs the main-looper tasks queued so far, so callbacks the server posted to the main
            // thread take effect before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Collects what a WebSocket receives: String, ByteString, "closed:<code>" or "failed:<http code>". */
    public static final class Ws extends WebSocketListener {
        /**
         * Holds "open" first on a successful connect, then messages and end events in the order
         * OkHttp delivered them.
         */
        public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        public WebSocket socket;

        public static Ws open(String url) {
            Ws ws = new Ws();
            // newWebSocket connects asynchronously and returns at once; the outcome arrives only
            // through this listener's callbacks.
            ws.socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), ws);
            return ws;
        }

        public Object next() throws InterruptedException {
            // Returns null if nothing arrives within 15 s.
            return events.poll(15, TimeUnit.SECONDS);
        }

        @Override public void onOpen(WebSocket webSocket, Response response) { events.add("open"); }
        @Override public void onMessage(WebSocket webSocket, String text) { events.add(text); }
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) { events.add(bytes); }
        /**
         * Answers the peer's close with the same code to finish the close handshake. A normal
         * close is recorded as "closed:1000".
         */
        @Override public void onClosing(WebSocket webSocket, int code, String reason) { events.add("closed:" + code); webSocket.close(code, null); }
        /**
         * Records -1 when no HTTP response exists, as when the connection is refused. A rejected
         * upgrade records its status, such as "failed:403".
         */
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { events.add("failed:" + (response != null ? response.code() : -1)); }
    }
}
