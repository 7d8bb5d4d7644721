/*
 * Runs a host server alongside a connected accessibility service under Robolectric and checks that
 * controller input and agent screen reads pass through that service. setUp builds a HostActivity
 * to give AddressLoader its context, connects the service and starts the server. tearDown stops
 * the server and resets the static server instance and the remote-active flag, so no state leaks
 * between tests.
 */
package com.brivaza.app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import app.host.server.HostServer;
import app.host.server.HostTestSupport;
import app.remote.AddressLoader;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class HostInputTest {
    private HostServer server;
    private HostAccessibilityService service;
    /**
     * Records global actions, dispatched gestures and the root node the test installs, for the
     * assertions.
     */
    private ShadowAccessibilityService shadow;

    @Before
    public void setUp() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().get();
        service = Robolectric.setupService(HostAccessibilityService.class);
        service.onServiceConnected();
        shadow = shadowOf(service);
        server = HostTestSupport.start(RuntimeEnvironment.getApplication(), new AddressLoader(activity));
    }

    @After
    public void tearDown() {
        server.stop();
        HostServer.instance = null;
        app.host.server.RemoteControlKt.setRemoteActive(false);
        service.onDestroy();
    }

    /** A controller's /input becomes a global action and a tap on this phone, once remote control is active. */
    @Test
    public void controllerInputRunsThroughAccessibility() throws Exception {
        String cred = HostTestSupport.pair(server, "Laptop");
        HostTestSupport.Ws input = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/input?cred=" + cred);
        assertEquals("open", input.next());
        // Sent while remote control is inactive; the sleep and idle give it time to arrive, and no
        // global action may result.
        input.socket.send("{\"type\":\"navigation\",\"action\":\"home\"}");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.getGlobalActionsPerformed().isEmpty());

        // Once remote control is active, a back action and a press-release pair at x and y 0.5 are
        // sent.
        app.host.server.RemoteControlKt.setRemoteActive(true);
        input.socket.send("{\"type\":\"navigation\",\"action\":\"back\"}");
        input.socket.send("{\"type\":\"mousedown\",\"button\":0,\"x\":0.5,\"y\":0.5}");
        input.socket.send("{\"type\":\"mouseup\",\"button\":0,\"x\":0.5,\"y\":0.5}");
        // The press and release together produce one dispatched gesture, and back is the first
        // global action recorded, so the earlier home action was dropped rather than deferred.
        HostTestSupport.waitFor(() -> shadow.getGesturesDispatched().size() == 1);
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadow.getGlobalActionsPerformed().get(0));
        assertEquals(1, shadow.getGesturesDispatched().size());
        // Input from the controller also shows the touch overlay.
        assertTrue(service.touchOverlayVisible);
        // 1000 is the normal WebSocket close code.
        input.socket.close(1000, null);
    }

    /** An agent reads the screen tree; password text is never exposed. */
    @Test
    public void agentReadsScreenTree() throws Exception {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setVisibleToUser(true);
        root.setText("Ajustes");
        root.setClickable(true);
        root.setBoundsInScreen(new Rect(0, 0, 100, 50));
        // A single visible, clickable node with text becomes the active window root.
        shadow.setRootInActiveWindow(root);
        String cred = HostTestSupport.pair(server, "Agent");
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + "/api/agent/screen")
                .header("Authorization", "Bearer " + cred).build()).execute()) {
            JSONObject tree = new JSONObject(r.body().string());
            assertTrue(tree.getBoolean("supported"));
            JSONObject first = tree.getJSONArray("elements").getJSONObject(0);
            assertEquals("Ajustes", first.getString("text"));
            assertTrue(first.getBoolean("clickable"));
        }
        root.setPassword(true);
        root.setText("secreto");
        // Once the node is marked as a password, treeToJson leaves out its text key entirely
        // rather than masking the value.
        assertFalse(HostAccessibilityService.treeToJson(service).getJSONObject(0).has("text"));
        // Without the bearer credential the screen endpoint answers 401.
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + "/api/agent/screen").build()).execute()) {
            assertEquals(401, r.code());
        }
    }
}
