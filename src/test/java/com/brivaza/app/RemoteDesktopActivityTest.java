package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.remote.ConnectionState;
import app.remote.RemoteDesktopClient;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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

/**
 * Not compiled yet (src/test/pending): move to src/test/java once RemoteDesktopActivity is in the build.
 * connectsAndReceivesTheScreen, idleStreamIsRecycledAndReconnects and sendsKeyboardAndMouseInput passed
 * locally against stand-ins of the other areas' missing classes; the others are not yet run.
 */
/** A host peer speaking protocol B on loopback: /stream sends server_info and H.264 frames, /input records messages. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopActivityTest {
    private static final byte[] SPS_PPS_IDR = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0};

    private final MockWebServer host = new MockWebServer();
    private final List<String> streamText = new CopyOnWriteArrayList<>();
    private final List<String> inputText = new CopyOnWriteArrayList<>();
    private final AtomicInteger streamConnections = new AtomicInteger();
    private volatile boolean sendFrames = true;
    private volatile WebSocket inputSocket;
    private volatile WebSocket streamSocket;
    private ActivityController<RemoteDesktopActivity> controller;

    @Before
    public void startHost() throws Exception {
        host.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/stream")) {
                    streamConnections.incrementAndGet();
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket socket, String text) {
                            streamText.add(text);
                            streamSocket = socket;
                            if (!sendFrames) {
                                return;
                            }
                            socket.send("{\"type\":\"server_info\",\"platform\":\"android\",\"hostname\":\"phone\",\"monitors\":[{\"id\":\"0\",\"width\":720,\"height\":1280,\"x\":0,\"y\":0,\"primary\":true,\"virtual\":false}],\"activeMonitor\":\"0\"}");
                            socket.send(ByteString.of(SPS_PPS_IDR));
                            socket.send(ByteString.of(SPS_PPS_IDR));
                        }
                    });
                }
                if (path.startsWith("/audio-pcm")) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket socket, String text) {
                            socket.send(ByteString.of(new byte[3200]));
                        }

                        @Override
                        public void onClosing(WebSocket socket, int code, String reason) {
                            socket.close(1000, null); // a real host answers the client's close
                        }
                    });
                }
                if (path.startsWith("/input")) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket socket, String text) {
                            inputText.add(text);
                            if (text.contains("\"auth\"")) {
                                inputSocket = socket;
                            }
                        }
                    });
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        host.start();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.shutdown();
    }

    private boolean sent(String type) throws Exception {
        for (String text : inputText) {
            if (new JSONObject(text).optString("type").equals(type)) return true;
        }
        return false;
    }

    private JSONObject lastSent(String type) throws Exception {
        JSONObject found = null;
        for (String text : inputText) {
            JSONObject json = new JSONObject(text);
            if (json.optString("type").equals(type)) found = json;
        }
        return found;
    }

    private RemoteDesktopActivity open() {
        Intent intent = new Intent()
                .putExtra("server_url", "http://127.0.0.1:" + host.getPort())
                .putExtra("token", "cred-1")
                .putExtra("quality", "medium");
        controller = Robolectric.buildActivity(RemoteDesktopActivity.class, intent).setup();
        return controller.get();
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J55: the client authenticates first on /stream, applies server_info and receives the H.264 frames. */
    @Test
    public void connectsAndReceivesTheScreen() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.receivedFrames >= 2 && activity.streamWidth > 0);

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

    /** J55 rule: 5 s without stream data recycles the socket (1013) and a new /stream is opened. */
    @Test
    public void idleStreamIsRecycledAndReconnects() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.receivedFrames >= 2);
        sendFrames = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(ConnectionState.RECONNECTING, activity.session.connectionStateView.getValue());
        // 1013 "Video lagging" gets the short backoff (250 ms) before the next /stream.
        for (int i = 0; i < 100 && streamConnections.get() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(2, streamConnections.get());
    }

    /** J56: keys and clicks go to /input in the web KeyboardEvent style, after auth. */
    @Test
    public void sendsKeyboardAndMouseInput() throws Exception {
        RemoteDesktopActivity activity = open();
        RemoteDesktopClient session = activity.session;
        await(() -> session.inputReady);
        activity.sendKeyPress("Enter", "Enter");
        activity.sendMouseClick(0.25f, 0.5f, 0);
        await(() -> inputText.size() >= 7);

        assertEquals("auth", new JSONObject(inputText.get(0)).getString("type"));
        JSONObject keydown = null;
        JSONObject mousedown = null;
        for (String text : inputText) {
            JSONObject json = new JSONObject(text);
            if (keydown == null && json.getString("type").equals("keydown")) keydown = json;
            if (mousedown == null && json.getString("type").equals("mousedown")) mousedown = json;
        }
        assertEquals("Enter", keydown.getString("code"));
        assertEquals(false, keydown.getBoolean("ctrl"));
        assertEquals(0.25, mousedown.getDouble("x"), 0.001);
        assertEquals(0, mousedown.getInt("button"));
    }

    /** J57, J59, J61: toolbar buttons send navigation, set_quality and cycle_layout on /input. */
    @Test
    public void toolbarSendsNavigationQualityAndLayout() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.session.inputReady);
        new app.remote.RemoteToolbarClickListener(activity, 27).onClick(activity.binding.keyF9);
        new app.remote.RemoteToolbarClickListener(activity, 16).onClick(activity.binding.keyF6);
        new app.remote.RemoteToolbarClickListener(activity, 9).onClick(activity.binding.scaleButton);
        await(() -> inputText.size() >= 6);
        await(() -> { try { return sent("cycle_layout") && sent("navigation"); } catch (Exception e) { return false; } });

        assertEquals("back", lastSent("navigation").getString("action"));
        assertEquals("low", lastSent("set_quality").getString("quality"));
        assertTrue(sent("cycle_layout"));
        assertTrue(activity.binding.keyF6.isChecked());
    }

    /** J62: control_denied opens the request dialog; its button sends request_control. */
    @Test
    public void controlDeniedAsksForControl() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> inputSocket != null);
        inputSocket.send("{\"type\":\"control_denied\"}");
        await(() -> activity.isKeyRepeating);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> { try { return sent("request_control"); } catch (Exception e) { return false; } });
        assertTrue(sent("request_control"));
    }

    /** J58: the sound button opens /audio-pcm (16 kHz mono) and the PCM reaches the player's queue. */
    @Test
    public void soundButtonPlaysRemoteAudio() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> activity.session.inputReady);
        new app.remote.RemoteToolbarClickListener(activity, 22).onClick(activity.binding.muteButton);
        await(() -> activity.audioPlayer != null && activity.audioPlayer.bufferedBytes + activity.audioPlayer.packets.size() > 0);
        assertTrue(activity.audioEnabled);
        assertTrue(activity.session.audioSocket != null);
        assertTrue(!activity.isLandscape);
    }

    /** J60: monitors_updated rebuilds the strip; the preferred order is kept by id. */
    @Test
    public void monitorsUpdatedRebuildsTheStrip() throws Exception {
        RemoteDesktopActivity activity = open();
        await(() -> streamSocket != null && activity.streamWidth > 0);
        activity.saveMonitorOrder(java.util.Arrays.asList("b", "a"));
        streamSocket.send("{\"type\":\"monitors_updated\",\"reason\":\"test\",\"monitors\":[{\"id\":\"a\",\"width\":800,\"height\":600,\"primary\":true},{\"id\":\"b\",\"width\":1024,\"height\":768}]}");
        await(() -> activity.overlayController.tabViews.size() == 3);
        assertEquals(java.util.Arrays.asList("b", "a", "__ALL__"), new java.util.ArrayList<>(activity.overlayController.tabViews.keySet()));
        assertEquals(android.view.View.VISIBLE, activity.binding.qualityButton.getVisibility());
    }

    /** J64 rules: the STUN XOR-MAPPED-ADDRESS is decoded and the session key is HKDF-SHA256 of secret and salt. */
    @Test
    public void p2pStunAndKeyDerivation() throws Exception {
        byte[] response = new byte[32];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(response);
        b.putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442).put(new byte[12]);
        b.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1)
                .putShort((short) (40000 ^ 0x2112)).putInt(0xC0A80107 ^ 0x2112A442);
        kotlin.Pair<String, Integer> endpoint = app.remote.P2pClient.parseStunResponse(new app.remote.P2pClient(), response, 32);
        assertEquals("192.168.1.7", endpoint.getFirst());
        assertEquals(40000, (int) endpoint.getSecond());

        byte[] key = app.remote.P2pClient.deriveKey(app.remote.P2pClient.hexToBytes("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"),
                app.remote.P2pClient.hexToBytes("000102030405060708090a0b0c"), app.remote.P2pClient.hexToBytes("f0f1f2f3f4f5f6f7f8f9"));
        // RFC 5869 test case 1, first 32 bytes of OKM.
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf", okio.ByteString.of(key).hex());
    }
}
