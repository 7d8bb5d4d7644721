/*
 * Runs RemoteDesktopActivity end to end against a MockWebServer acting as the remote host, with
 * WebSocket upgrades on /stream, /audio-pcm and /input. The dispatcher answers 401 to any cred
 * other than cred-1 and otherwise asks hostSide for a listener. hostSide records incoming text in
 * streamText and inputText, replies on /stream with server_info and two binary frames, and keeps
 * the latest stream and input sockets so tests can push host messages. The relay tests attach the
 * same listeners behind a RelayServer through hostInRelay, so the checks also run over tunnels.
 * Tests open the activity with an Intent, poll with await while idling the main looper, and assert
 * on recorded messages and activity fields.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.remote.ConnectionState;
import app.remote.RemoteDesktopClient;
import brivaza.stubs.RelayServer;
import brivaza.stubs.StandIns;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A host peer speaking protocol B on loopback: /stream sends server_info and H.264 frames, /input records messages. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopActivityTest {
    /**
     * Sent as two binary messages after every /stream text message, which is what the
     * receivedFrames >= 2 waits rely on.
     */
    private static final byte[] SPS_PPS_IDR = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0};

    private final MockWebServer host = new MockWebServer();
    /**
     * Copy-on-write lists because OkHttp listener threads append while the test thread iterates
     * them.
     */
    private final List<String> streamText = new CopyOnWriteArrayList<>();
    private final List<String> inputText = new CopyOnWriteArrayList<>();
    /**
     * Counts /stream listeners created, whether directly or through a relay tunnel, so a reconnect
     * raises it to two.
     */
    private final AtomicInteger streamConnections = new AtomicInteger();
    /**
     * Raised by every HostSide socket that fails or closes; the audio listener is not a HostSide
     * and never counts.
     */
    private final AtomicInteger hostClosed = new AtomicInteger();
    /**
     * Volatile because listener threads read it; the idle test clears it to make the host go
     * silent.
     */
    private volatile boolean sendFrames = true;
    private volatile WebSocket inputSocket;
    private volatile WebSocket streamSocket;
    /**
     * When set, sent back on /input in reply to any p2p_offer.
     */
    private volatile String p2pAnswer;
    /**
     * Both routes stay null unless a test sets them before open, which passes them as intent
     * extras.
     */
    private String directTarget;
    private String relayTarget;
    private ActivityController<RemoteDesktopActivity> controller;

    @Before
    public void startHost() throws Exception {
        host.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Only paths carrying a cred parameter are checked; a request with cred=wrong gets
                // 401 before any upgrade, so nothing is recorded for it.
                if (path.contains("cred=") && !path.contains("cred=cred-1")) return new MockResponse().setResponseCode(401);
                WebSocketListener side = hostSide(path);
                // Paths outside the three known prefixes get 404 and never become sockets.
                return side == null ? new MockResponse().setResponseCode(404) : new MockResponse().withWebSocketUpgrade(side);
            }
        });
        host.start();
    }

    /** Counts the host's sockets that the client ended. */
    private class HostSide extends WebSocketListener {
        /**
         * Failure and orderly close both count, since the client may end a socket either way.
         */
        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            hostClosed.incrementAndGet();
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            hostClosed.incrementAndGet();
        }
    }

    /** The host's side of one socket: direct (MockWebServer) or a relay tunnel. */
    private WebSocketListener hostSide(String path) {
        // Prefix matching lets query strings after the path still route here.
        if (path.startsWith("/stream")) {
            // Counted when the listener is built, before any message arrives.
            streamConnections.incrementAndGet();
            return new HostSide() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    // Every /stream text is recorded and its socket kept; the first one is the
                    // client's auth.
                    streamText.add(text);
                    streamSocket = socket;
                    if (!sendFrames) {
                        return;
                    }
                    // One 720 by 1280 Android monitor with id 0; it drives the size asserts and
                    // the touch-mode default.
                    socket.send("{\"type\":\"server_info\",\"platform\":\"android\",\"hostname\":\"phone\",\"monitors\":[{\"id\":\"0\",\"width\":720,\"height\":1280,\"x\":0,\"y\":0,\"primary\":true,\"virtual\":false}],\"activeMonitor\":\"0\"}");
                    socket.send(ByteString.of(SPS_PPS_IDR));
                    socket.send(ByteString.of(SPS_PPS_IDR));
                }
            };
        }
        if (path.startsWith("/audio-pcm")) {
            return new WebSocketListener() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    // Every text from the client gets 3200 zero bytes of PCM, enough for the
                    // player's buffer to show data.
                    socket.send(ByteString.of(new byte[3200]));
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(1000, null); // a real host answers the client's close
                }
            };
        }
        if (path.startsWith("/input")) {
            return new HostSide() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    inputText.add(text);
                    // The answer goes only to an offer, and only when a test has set one.
                    if (p2pAnswer != null && text.contains("\"p2p_offer\"")) {
                        socket.send(p2pAnswer);
                    }
                    // The socket is kept only after auth arrives, so a wait on inputSocket also
                    // means the client has authenticated.
                    if (text.contains("\"auth\"")) {
                        inputSocket = socket;
                    }
                }
            };
        }
        // Null makes the dispatcher reply 404.
        return null;
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            // Runs the rest of the activity lifecycle before the host is shut down.
            controller.pause().stop().destroy();
        }
        host.shutdown();
    }

    /**
     * Matches raw text, so it depends on the client writing "type":"x" with no spaces.
     */
    private boolean sent(String type) {
        for (String text : inputText) {
            if (text.contains("\"type\":\"" + type + "\"")) return true;
        }
        return false;
    }

    /**
     * Parses every recorded message and keeps the last of the given type, or null; any non-JSON
     * /input text makes it throw.
     */
    private JSONObject lastSent(String type) throws Exception {
        JSONObject found = null;
        for (String text : inputText) {
            JSONObject json = new JSONObject(text);
            if (json.optString("type").equals(type)) found = json;
        }
        return found;
    }

    private RemoteDesktopActivity open() {
        // The MockWebServer's loopback URL with the one credential the dispatcher accepts.
        return open("http://127.0.0.1:" + host.getPort(), "cred-1");
    }

    private RemoteDesktopActivity open(String url, String token) {
        Intent intent = new Intent()
                .putExtra("server_url", url)
                .putExtra("token", token)
                .putExtra("host_id", "h-1")
                .putExtra("direct_target", directTarget)
                .putExtra("relay_target", relayTarget)
                .putExtra("quality", "medium");
        // setup runs create, start and resume; the controller is kept so stop can finish the
        // lifecycle.
        controller = Robolectric.buildActivity(RemoteDesktopActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Up to 800 rounds of 20 ms, about sixteen seconds; it does not assert, so each test checks
     * its own outcome afterwards.
     */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The client authenticates first on /stream, applies server_info and receives the H.264 frames. */
    @Test
    public void connectsAndReceivesTheScreen() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.receivedFrames >= 2 && activity.streamWidth > 0);

        // Auth must be the first text on /stream, carrying the intent's token as cred.
        assertEquals("auth", new JSONObject(streamText.get(0)).getString("type"));
        assertEquals("cred-1", new JSONObject(streamText.get(0)).getString("cred"));
        assertTrue(activity.receivedFrames >= 2);
        assertEquals(720, activity.streamWidth);
        assertEquals(1280, activity.streamHeight);
        assertEquals(ConnectionState.CONNECTED, activity.session.connectionStateView.getValue());
        assertEquals(app.remote.VideoCodec.H264, activity.videoCodec);
        // Android host: touch input mode.
        assertTrue(!activity.isTrackpadMode());
    }

    /** Stream rule: 5 s without stream data recycles the socket (1013) and a new /stream is opened. */
    @Test
    public void idleStreamIsRecycledAndReconnects() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.receivedFrames >= 2);
        sendFrames = false;
        // Moves the looper clock 5.1 s past the last frame, just over the 5 s idle rule, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(ConnectionState.RECONNECTING, activity.session.connectionStateView.getValue());
        // 1013 "Video lagging" gets the short backoff (250 ms) before the next /stream.
        for (int i = 0; i < 100 && streamConnections.get() < 2; i++) {
            // Each round moves 50 ms of looper time, so the 250 ms backoff passes within a few
            // rounds, while the sleep gives the new socket real time to connect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Exactly two: the first stream and one reconnect.
        assertEquals(2, streamConnections.get());
    }

    /** Keys and clicks go to /input in the web KeyboardEvent style, after auth. */
    @Test
    public void sendsKeyboardAndMouseInput() throws Exception {
        RemoteDesktopActivity activity = open();
        RemoteDesktopClient session = activity.session;
        // The session is captured once so the wait reads the same object the later calls use.
        await(() -> session.inputReady);
        activity.sendKeyPress("Enter", "Enter");
        activity.sendMouseClick(0.25f, 0.5f, 0);
        new app.remote.KeyShortcutTask(activity.extraKeysPanel, 21).invoke(); // the extra keys' "Alt+Tab"
        // Waits for at least nine /input messages, auth included, before scanning them.
        await(() -> inputText.size() >= 9);

        assertEquals("auth", new JSONObject(inputText.get(0)).getString("type"));
        JSONObject keydown = null;
        JSONObject mousedown = null;
        for (String text : inputText) {
            JSONObject json = new JSONObject(text);
            // The first keydown is the Enter press and the first mousedown is the click, because
            // both were sent before the shortcut; lastSent then picks up the shortcut's keydown.
            if (keydown == null && json.getString("type").equals("keydown")) keydown = json;
            if (mousedown == null && json.getString("type").equals("mousedown")) mousedown = json;
        }
        assertEquals("Enter", keydown.getString("code"));
        assertEquals(false, keydown.getBoolean("ctrl"));
        // The normalised x of 0.25 reaches the host unchanged.
        assertEquals(0.25, mousedown.getDouble("x"), 0.001);
        assertEquals(0, mousedown.getInt("button"));
        JSONObject altTab = lastSent("keydown");
        assertEquals("Tab", altTab.getString("code"));
        assertTrue(altTab.getBoolean("alt") && !altTab.getBoolean("shift"));
    }

    /** Toolbar buttons send navigation, set_quality and cycle_layout on /input. */
    @Test
    public void toolbarSendsNavigationQualityAndLayout() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.session.inputReady);
        // The numeric selectors are passed as given; the checks below show that together these
        // clicks send navigation back, set_quality low and cycle_layout.
        new app.remote.RemoteToolbarClickListener(activity, 27).onClick(activity.binding.keyF9);
        new app.remote.RemoteToolbarClickListener(activity, 16).onClick(activity.binding.keyF6);
        new app.remote.RemoteToolbarClickListener(activity, 9).onClick(activity.binding.scaleButton);
        await(() -> inputText.size() >= 6);
        // A count alone does not show which messages arrived, so the needed types are awaited by
        // name as well.
        await(() -> sent("cycle_layout") && sent("navigation"));

        assertEquals("back", lastSent("navigation").getString("action"));
        assertEquals("low", lastSent("set_quality").getString("quality"));
        assertTrue(sent("cycle_layout"));
        // keyF6 is checkable and stays checked after its click.
        assertTrue(activity.binding.keyF6.isChecked());
    }

    /** control_denied opens the request dialog; its button sends request_control. */
    @Test
    public void controlDeniedAsksForControl() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> inputSocket != null);
        // The host message is pushed straight onto the kept input socket.
        inputSocket.send("{\"type\":\"control_denied\"}");
        await(() -> activity.controlDialogShown);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> sent("request_control"));
        assertTrue(sent("request_control"));
    }

    /** The sound button opens /audio-pcm (16 kHz mono) and the PCM reaches the player's queue. */
    @Test
    public void soundButtonPlaysRemoteAudio() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.session.inputReady);
        new app.remote.RemoteToolbarClickListener(activity, 22).onClick(activity.binding.muteButton);
        // Data counts as buffered bytes or as queued packets, so a sum above zero shows audio
        // arrived.
        await(() -> activity.audioPlayer != null && activity.audioPlayer.bufferedBytes + activity.audioPlayer.packets.size() > 0);
        assertTrue(activity.audioEnabled);
        assertTrue(activity.session.audioSocket != null);
        assertTrue(!activity.hiFiAudio);
    }

    /** monitors_updated rebuilds the strip; the preferred order is kept by id. */
    @Test
    public void monitorsUpdatedRebuildsTheStrip() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> streamSocket != null && activity.streamWidth > 0);
        // The order is saved before the update, so the rebuild puts b before a although the host
        // lists a first, and __ALL__ goes last.
        activity.saveMonitorOrder(java.util.Arrays.asList("b", "a"));
        streamSocket.send("{\"type\":\"monitors_updated\",\"reason\":\"test\",\"monitors\":[{\"id\":\"a\",\"width\":800,\"height\":600,\"primary\":true},{\"id\":\"b\",\"width\":1024,\"height\":768}]}");
        // Three tabs: the two monitors plus the all tab.
        await(() -> activity.overlayController.tabViews.size() == 3);
        assertEquals(java.util.Arrays.asList("b", "a", "__ALL__"), new java.util.ArrayList<>(activity.overlayController.tabViews.keySet()));
        assertEquals(android.view.View.VISIBLE, activity.binding.qualityButton.getVisibility());
    }

    /** A monitor tab and the "all" tab reach the host as select_monitor; the layout_info reply shows the active layout. */
    @Test
    public void monitorChoiceAndLayoutReply() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> streamSocket != null && inputSocket != null && activity.streamWidth > 0);
        streamSocket.send("{\"type\":\"monitors_updated\",\"monitors\":[{\"id\":\"a\",\"width\":800,\"height\":600},{\"id\":\"b\",\"width\":1024,\"height\":768}]}");
        await(() -> activity.overlayController.tabViews.size() == 3);
        // Tabs are keyed by monitor id.
        activity.overlayController.tabViews.get("b").performClick();
        await(() -> sent("select_monitor"));
        assertEquals("b", lastSent("select_monitor").getString("monitorId"));
        // Choosing b switches streamWidth to its 1024 right away, before any reply from the host.
        assertEquals(1024, activity.streamWidth);
        activity.overlayController.tabViews.get("__ALL__").performClick();
        await(() -> inputText.stream().anyMatch(t -> t.contains("__ALL__")));
        assertEquals("__ALL__", lastSent("select_monitor").getString("monitorId"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // SessionStarter asks for the layouts
        await(() -> sent("get_layouts"));
        // active is an index: 1 picks "Dev", and the hint shows it as 2 of 2.
        inputSocket.send("{\"type\":\"layout_info\",\"layouts\":[\"Single\",\"Dev\"],\"active\":1}");
        await(() -> activity.binding.shortcutLabel.getText().toString().equals("Dev"));
        assertEquals("Dev", activity.binding.shortcutLabel.getText().toString());
        assertEquals("2/2", activity.binding.shortcutHint.getText().toString());
    }

    /** A two-finger vertical drag in trackpad mode reaches the host as a scroll message. */
    @Test
    public void twoFingerDragSendsScroll() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.session.inputReady && activity.streamWidth > 0);
        // Switches to trackpad mode, since an Android host starts in touch mode.
        activity.binding.touchpadButton.performClick();
        // The second pointer goes down at y 500, its index packed into the action's pointer-index
        // bits; moving both to 400 is a 100-pixel upward drag, which must arrive as positive
        // deltaY.
        activity.binding.videoView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500));
        activity.binding.videoView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 400));
        await(() -> sent("scroll"));
        assertTrue(lastSent("scroll").getDouble("deltaY") > 0);
    }

    /**
     * Two pointers with ids 0 and 1 at x 100 and 200 share one y, so only vertical motion is
     * produced.
     */
    private static MotionEvent twoFingers(int action, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 100 + 100 * i;
            coords[i].y = y;
        }
        // After the coordinates come metaState and buttonState 0, x and y precision 1, then
        // deviceId, edgeFlags, source and flags 0.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The disconnect button closes the session's sockets (the host sees both end) and finishes. */
    @Test
    public void disconnectEndsTheSession() throws Exception {
        RemoteDesktopActivity activity = open();
        RemoteDesktopClient session = activity.session;
        await(() -> session.inputReady && activity.streamWidth > 0);
        activity.binding.disconnectButton.performClick();
        // Two means both HostSide sockets, stream and input, have ended; audio was never opened.
        await(() -> hostClosed.get() >= 2);
        assertTrue(activity.isFinishing());
        assertEquals(2, hostClosed.get());
        assertEquals(ConnectionState.DISCONNECTED, session.connectionStateView.getValue());
        assertEquals(null, session.inputSocket);
    }

    /** Connection error path: the host refuses an unknown credential (401); the code's error toast shows and the session ends. */
    @Test
    public void wrongCredentialShowsTheError() throws Exception {
        RemoteDesktopActivity activity = open("http://127.0.0.1:" + host.getPort(), "wrong");
        // The refused upgrade makes the activity finish on its own, which is the signal polled
        // here.
        await(activity::isFinishing);
        String toast = ShadowToast.getTextOfLatestToast();
        // Formatting the error string with an empty argument gives its fixed prefix; the status
        // code must follow in the toast text.
        assertTrue(toast, toast.startsWith(activity.getString(R.string.remote_error_toast, "")) && toast.contains("401"));
        // The 401 comes before any upgrade, so the host never received auth.
        assertTrue(streamText.isEmpty());
    }

    /**
     * Used both as the host's x-relay-key header and to derive the client secret in the session
     * URL.
     */
    private static final String RELAY_KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /** Registers this host with the relay stand-in (its sockets become relay tunnels) and opens the session through it. */
    private RemoteDesktopActivity openThroughRelay(RelayServer relay, String token) throws Exception {
        // The URL is the relay base, /relay/, the room, then the client secret.
        return open(relay.baseUrl() + "/relay/" + hostInRelay(relay) + "/" + RelayServer.clientSecret(RELAY_KEY), token);
    }

    /** Registers this host with the relay stand-in: its sockets become relay tunnels. Returns the room. */
    private String hostInRelay(RelayServer relay) throws Exception {
        String room = "room12345678";
        OkHttpClient http = new OkHttpClient();
        // The host's control socket; the relay tells the host over it about client requests.
        http.newWebSocket(new Request.Builder().url(relay.wsUrl() + "/host?room=" + room).header("x-relay-key", RELAY_KEY).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket control, String text) {
                try {
                    JSONObject open = new JSONObject(text);
                    if (open.getString("type").equals("http_request")) {
                        // Any http_request is answered with an empty 200 carrying the same
                        // requestId.
                        control.send(new JSONObject().put("type", "http_response").put("requestId", open.get("requestId")).put("status", 200).put("body", "").toString());
                    }
                    if (!open.getString("type").equals("open")) return;
                    // For each open, the host dials a tunnel for that channel and attaches
                    // hostSide for the requested path, so relay sessions reach the same listeners
                    // and counters.
                    http.newWebSocket(new Request.Builder().url(relay.wsUrl() + "/tunnel?room=" + room + "&channel=" + open.getString("channel"))
                            .header("x-relay-key", RELAY_KEY).build(), hostSide(open.getString("path")));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Connecting before the relay reports the room online could reach an empty room.
        await(() -> relay.isHostOnline(room));
        return room;
    }

    /** The remote desktop through the relay stand-in, with no credential (the relay's secret lets it in): the host's sockets are relay tunnels; frames, server_info and keys cross it. Signed in, the session start goes to the panel as a session metric. */
    @Test
    public void sessionThroughTheRelay() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            standIns.panel.addAccount("ana@example.com", "secret123", "Ana", true);
            // The saved signed-in session is what makes the activity report session_start to the
            // panel; the three tokens are passed as given.
            String[] tokens = standIns.panel.issueSession("ana@example.com");
            new app.remote.SessionStore(org.robolectric.RuntimeEnvironment.getApplication())
                    .save(new app.remote.AuthSession(standIns.panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana"));
            // Tunnel sockets go straight to hostSide and bypass the dispatcher, so the empty
            // credential is never checked by this host.
            RemoteDesktopActivity activity = openThroughRelay(standIns.relay, "");
            await(() -> activity.receivedFrames >= 2 && activity.streamWidth > 0 && activity.session.inputReady);
            activity.sendKeyPress("a", "KeyA");
            await(() -> sent("keydown"));

            assertTrue(activity.session.relayMode);
            assertEquals("", new JSONObject(streamText.get(0)).getString("cred"));
            assertEquals(720, activity.streamWidth);
            assertEquals("KeyA", lastSent("keydown").getString("code"));
            assertTrue(standIns.relay.requests().contains("GET /client"));
            // Metrics reach the panel asynchronously, hence the wait before reading the first
            // entry.
            await(() -> !standIns.panel.sessionMetrics().isEmpty());
            assertEquals("session_start", standIns.panel.sessionMetrics().get(0).getString("event"));
        }
    }

    /** The relay-to-direct upgrade through the relay stand-in: the STUN stand-in's mapping goes out as p2p_offer; the host's p2p_answer starts the hole punch, after which keepalives reach the host. */
    @Test
    public void p2pUpgradeThroughTheRelay() throws Exception {
        try (StandIns standIns = StandIns.start(); DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The answer points the client at the local UDP socket with a hex salt.
            p2pAnswer = "{\"type\":\"p2p_answer\",\"ip\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + ",\"salt\":\"0a0b0c0d\"}";
            RemoteDesktopActivity activity = openThroughRelay(standIns.relay, "cred-1");
            DatagramPacket punch = new DatagramPacket(new byte[16], 16);
            // A 20 ms timeout keeps each receive short so await can keep idling the looper between
            // tries.
            peer.setSoTimeout(20);
            // The first datagram from the client is the punch, and its source address is the
            // client's UDP endpoint.
            await(() -> receives(peer, punch));
            // One byte back completes the punch, after which the client records remoteEndpoint.
            peer.send(new DatagramPacket(new byte[] {0}, 1, punch.getSocketAddress()));
            app.remote.P2pClient p2p = activity.session.getP2pSession();
            await(() -> p2p.remoteEndpoint != null);
            DatagramPacket keepalive = new DatagramPacket(new byte[16], 16);
            // The wait holds until a one-byte datagram, the keepalive, arrives; longer packets
            // keep it polling.
            await(() -> receives(peer, keepalive) && keepalive.getLength() == 1);

            JSONObject offer = lastSent("p2p_offer");
            assertEquals("127.0.0.1", offer.getString("ip"));
            // The offered port must equal the port the punch came from.
            assertEquals(punch.getPort(), offer.getInt("port"));
            // The punch payload must be this fixed four-byte ASCII tag.
            assertEquals("ADSK", new String(punch.getData(), 0, punch.getLength(), "US-ASCII"));
            assertEquals(peer.getLocalPort(), (int) p2p.remoteEndpoint.getSecond());
            assertTrue(p2p.sessionKey != null);
            assertEquals(1, keepalive.getLength());
        }
    }

    /** A p2p_answer whose salt is not hex gives no session key: the session stays on the relay and no hole punch goes out. */
    @Test
    public void p2pAnswerWithBadSaltStaysOnTheRelay() throws Exception {
        try (StandIns standIns = StandIns.start(); DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // "zz" is not hex, so no session key can be derived.
            p2pAnswer = "{\"type\":\"p2p_answer\",\"ip\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + ",\"salt\":\"zz\"}";
            RemoteDesktopActivity activity = openThroughRelay(standIns.relay, "cred-1");
            await(() -> sent("p2p_offer"));
            // Without a key the P2P session is dropped.
            await(() -> activity.session.getP2pSession() == null);
            // A full second with no datagram shows no punch was sent.
            peer.setSoTimeout(1000);
            assertFalse(receives(peer, new DatagramPacket(new byte[16], 16)));
            assertTrue(activity.session.relayMode);
        }
    }

    /**
     * Any IOException, the timeout included, counts as nothing received; on success the packet
     * holds the data and its length.
     */
    private static boolean receives(DatagramSocket socket, DatagramPacket packet) {
        try {
            socket.receive(packet);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** A card's direct route whose host is gone: after the stream's reconnects the session moves to the relay route its relay pairing code resolves to, and connects there. */
    @Test
    public void deadDirectRouteFallsBackToTheRelay() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            String room = hostInRelay(standIns.relay);
            // The room's pairing code goes to the activity as relay_target.
            relayTarget = standIns.relay.pairingCode(room);
            String direct = "http://localhost:" + host.getPort();
            // The port is captured before shutdown, so the direct URL now refuses connections
            // while the relay's tunnels still reach hostSide.
            host.shutdown();
            RemoteDesktopActivity activity = open(direct, "cred-1");
            for (int i = 0; i < 800 && !activity.session.relayMode; i++) {
                // Each round skips 5 s of reconnect backoff, for at most 800 rounds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the reconnects' backoff
                Thread.sleep(20);
            }
            await(() -> activity.receivedFrames > 0);

            assertTrue(activity.session.relayMode);
            // The failure message shows the actual connectUrl.
            assertTrue(activity.connectUrl, activity.connectUrl.startsWith(standIns.relay.baseUrl() + "/relay/" + room + "/"));
            // The pairing code is resolved through the relay's GET /resolve.
            assertTrue(standIns.relay.requests().contains("GET /resolve"));
            assertTrue(activity.receivedFrames > 0);
        }
    }

    /** After a network change a relay session moves to the host's direct route once that answers. */
    @Test
    public void networkChangeMovesTheSessionToTheDirectRoute() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // Set before open so it reaches the activity as the direct_target extra.
            directTarget = "http://localhost:" + host.getPort();
            RemoteDesktopActivity activity = openThroughRelay(standIns.relay, "cred-1");
            await(() -> activity.receivedFrames > 0 && activity.session.inputReady);
            activity.queueStatusUpdate("active network changed");
            // Moves 1.3 s of looper time so the delayed route check after the network change runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
            // The session may be replaced during the switch, hence the null check.
            await(() -> activity.session != null && !activity.session.relayMode && activity.receivedFrames > 0);

            assertEquals(directTarget, activity.connectUrl);
            assertTrue(!activity.session.relayMode);
            assertTrue(activity.receivedFrames > 0);
            // Switching routes must not close the activity.
            assertTrue(!activity.isClosing);
        }
    }

    /** Zoom buttons scale the view, the layout button splits desktop and web panes, the settings panel and picture-in-picture open. */
    @Test
    public void localViewTools() throws Exception {
        RemoteDesktopActivity activity = open();
        app.ui.binding.RemoteDesktopViews b = activity.binding;
        b.zoomInButton.performClick();
        // Each zoom step is 0.25, so in then out returns 1.25 to 1.
        assertEquals(1.25f, b.videoView.getScaleX(), 0.001f);
        b.zoomOutButton.performClick();
        assertEquals(1f, b.videoView.getScaleX(), 0.001f);
        b.rotateButton.performClick();
        // Gives the layout switch 300 ms of looper time to apply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(app.remote.LayoutMode.SPLIT_HORIZONTAL, activity.splitViewController.mode);
        assertEquals(View.VISIBLE, b.webFrame.getVisibility());
        b.settingsButton.performClick();
        // The settings panel shows the special keys row and hides chat.
        assertEquals(View.VISIBLE, b.specialKeysRow.getVisibility());
        assertEquals(View.GONE, b.chatPanel.getVisibility());
        b.recordButton.performClick();
        assertTrue(activity.isInPictureInPictureMode());
    }

    /** In landscape the panes sit side by side, so dragging the handle sideways moves the split by the drag over the width. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeHandleFollowsHorizontalDrag() throws Exception {
        RemoteDesktopActivity activity = open();
        activity.binding.rotateButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        app.remote.SplitViewController split = activity.splitViewController;
        // A drag of width/10 pixels must add 0.1 to the ratio; for a width of 800, an 80-pixel
        // drag moves it from start to start + 0.1.
        float start = split.ratio;
        int width = ((View) split.primaryPane.getParent()).getWidth();
        // The down event at x 100 anchors the drag; the move adds width/10 to x and keeps y fixed.
        split.handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        split.handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + width / 10f, 100, 0));
        assertEquals(start + 0.1f, split.ratio, 0.001f);
    }
}
