package app.host.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.brivaza.app.host.ScreenCaptureService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostServerTest {
    private HostServer server;
    private final List<String> inputs = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = HostTestSupport.start(RuntimeEnvironment.getApplication(), text -> {
            inputs.add(text);
            return kotlin.Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        server.stop();
        HostServer.instance = null;
    }

    /** A viewer pairs with the PIN, opens /stream and gets server_info, the init segment and the frames. */
    @Test
    public void pairedViewerReceivesServerInfoInitSegmentAndFrames() throws Exception {
        server.streamWidth = 1080;
        server.streamHeight = 2400;
        server.initSegment = new byte[]{0, 0, 0, 1, 0x67};
        String cred = HostTestSupport.pair(server, "Pixel");

        HostTestSupport.Ws ws = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/stream?cred=" + cred);
        assertEquals("open", ws.next());
        assertEquals(ByteString.of(new byte[]{0, 0, 0, 1, 0x67}), ws.next());
        JSONObject info = new JSONObject((String) ws.next());
        assertEquals("server_info", info.getString("type"));
        assertEquals(2400, info.getJSONObject("resolution").getInt("height"));

        ScreenCaptureService.broadcastFrame(new byte[]{0, 0, 0, 1, 0x65, 9});
        assertEquals(ByteString.of(new byte[]{0, 0, 0, 1, 0x65, 9}), ws.next());

        // A second /stream of the same credential replaces the first (4001).
        HostTestSupport.Ws second = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/stream?cred=" + cred);
        assertEquals("open", second.next());
        assertEquals("closed:4001", ws.next());
        ws.socket.cancel();
        second.socket.cancel();
    }

    @Test
    public void pairingRulesCsrfPinAndRateLimit() throws Exception {
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + "/api/pair")
                .post(okhttp3.RequestBody.create("{}", null)).build()).execute()) {
            assertEquals(403, r.code());
        }
        for (int i = 0; i < 5; i++) {
            try (Response r = HostTestSupport.post(server, "/api/pair", "{\"pin\":\"bad\"}")) {
                assertEquals(401, r.code());
            }
        }
        try (Response r = HostTestSupport.post(server, "/api/pair", "{\"pin\":\"" + server.pairingPin + "\"}")) {
            assertEquals(429, r.code());
        }
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + "/").build()).execute()) {
            JSONObject root = new JSONObject(r.body().string());
            assertTrue(root.getBoolean("brivaza"));
            assertEquals(server.identity.hostId, root.getString("hostId"));
        }
    }

    @Test
    public void webSocketAuthRules() throws Exception {
        String ws = HostTestSupport.base(server).replace("http", "ws");
        assertEquals("failed:401", HostTestSupport.Ws.open(ws + "/stream").next());
        assertEquals("failed:401", HostTestSupport.Ws.open(ws + "/stream?cred=nope").next());
        String cred = HostTestSupport.pair(server, "Tablet");
        assertEquals("failed:404", HostTestSupport.Ws.open(ws + "/secret?cred=" + cred).next());
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + "/api/info")
                .header("Authorization", "Bearer " + cred).build()).execute()) {
            assertEquals("android", new JSONObject(r.body().string()).getString("platform"));
        }
    }

    /** Knocks that stay pending count towards the pairing limit, as wrong PINs do. */
    @Test
    public void pendingKnocksCountTowardsThePairingLimit() throws Exception {
        for (int i = 0; i < 5; i++) {
            try (Response r = HostTestSupport.post(server, "/api/pair", "{\"knock\":true,\"deviceFingerprint\":\"guess-" + i + "\"}")) {
                assertEquals(202, r.code());
            }
        }
        try (Response r = HostTestSupport.post(server, "/api/pair", "{\"knock\":true,\"deviceFingerprint\":\"guess-5\"}")) {
            assertEquals(429, r.code());
        }
    }

    /** A credential whose screen permission is off gets neither the screen tree nor a screenshot over HTTP. */
    @Test
    public void agentScreenEndpointsNeedTheScreenPermission() throws Exception {
        String cred = HostTestSupport.pair(server, "Agent");
        assertTrue(server.setPermission((String) server.findCredential(cred).getFirst(), "screen", false));
        for (String path : new String[]{"/api/agent/screen", "/api/agent/screenshot"}) {
            try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(HostTestSupport.base(server) + path)
                    .header("Authorization", "Bearer " + cred).build()).execute()) {
                assertEquals(403, r.code());
            }
        }
        // A credential minted without a secret still hashes.
        new DeviceCredential(null, "Agent", null, null, null, null, null, Permissions.VIEWER, 0L, null, false).hashCode();
    }

    /** Clipboard text sent over /clipboard becomes this phone's clipboard. */
    @Test
    public void clipboardMessageSetsThePhoneClipboard() throws Exception {
        String cred = HostTestSupport.pair(server, "Laptop");
        HostTestSupport.Ws clip = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/clipboard?cred=" + cred);
        assertEquals("open", clip.next());
        clip.socket.send("{\"type\":\"clipboard\",\"text\":\"hola\"}");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        HostTestSupport.waitFor(cm::hasPrimaryClip);
        assertEquals("hola", cm.getPrimaryClip().getItemAt(0).getText().toString());
        clip.socket.close(1000, null);
    }

    /** An agent knocks, the host approves it, and the same fingerprint then gets its credential. */
    @Test
    public void knockIsPendingUntilApproved() throws Exception {
        List<String> knocks = new ArrayList<>();
        server.onPairRequest = (id, name) -> {
            knocks.add((String) id);
            return kotlin.Unit.INSTANCE;
        };
        String body = "{\"knock\":true,\"deviceName\":\"Claude\",\"deviceFingerprint\":\"agent-fp-1\"}";
        try (Response r = HostTestSupport.post(server, "/api/pair", body)) {
            assertEquals(202, r.code());
        }
        assertEquals(1, knocks.size());
        server.approveKnock(knocks.get(0), false);
        assertTrue(server.pendingKnocks.isEmpty());
        try (Response r = HostTestSupport.post(server, "/api/pair", body)) {
            assertEquals(200, r.code());
            String cred = new JSONObject(r.body().string()).getString("credential");
            // Limited trust: the viewer sees the screen but its /input is dropped.
            HostTestSupport.Ws input = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/input?cred=" + cred);
            assertEquals("open", input.next());
            input.socket.send("{\"type\":\"navigation\",\"action\":\"home\"}");
            HostTestSupport.Ws diag = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/diagnostics?cred=" + cred);
            assertEquals("open", diag.next());
            assertEquals("closed:4005", diag.next());
            input.socket.close(1000, null);
        }
        assertTrue(inputs.isEmpty());
    }

    @Test
    public void revokedDeviceIsClosedAndPolicyDowngrades() throws Exception {
        String cred = HostTestSupport.pair(server, "Phone");
        String credId = (String) server.findCredential(cred).getFirst();
        HostTestSupport.Ws input = HostTestSupport.Ws.open(HostTestSupport.base(server).replace("http", "ws") + "/input?cred=" + cred);
        assertEquals("open", input.next());
        input.socket.send("{\"type\":\"navigation\",\"action\":\"back\"}");
        for (int i = 0; i < 100 && inputs.isEmpty(); i++) Thread.sleep(50);
        assertTrue(server.setPolicy(credId, "limited"));
        assertFalse(server.credentials.get(credId).permissions.input);
        assertTrue(server.revokeCredential(credId));
        assertEquals("closed:4003", input.next());
        assertNull(server.findCredential(cred));
        assertEquals(1, inputs.size());
    }
}
