package com.brivaza.app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.host.server.HostServer;
import app.host.server.HostTestSupport;
import app.remote.AuthSession;
import app.remote.SecurePrefs;
import app.remote.SessionStore;
import brivaza.stubs.PanelServer;

import com.brivaza.app.R;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAccountTest {
    private PanelServer panel;
    private HostActivity activity;
    private String hostId;
    private String[] tokens;

    @Before
    public void setUp() throws Exception {
        panel = new PanelServer().start();
        panel.addAccount("ana@example.com", "secreto123", "Ana", true);
        tokens = panel.issueSession("ana@example.com");
        new SessionStore(RuntimeEnvironment.getApplication()).save(
                new AuthSession(panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana"));
        hostId = panel.registerHost("K7PQ2M9X", "Pixel de Ana");
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String cloudHostId() {
        return SecurePrefs.INSTANCE.runMigratedSharedPreferences(activity, "archdesk_host_identity", "brivaza_host_identity").getString("cloud_host_id", null);
    }

    /** With a pairing code and a signed-in account, the account button claims this phone. */
    @Test
    public void claimLinksThisHostToTheAccount() throws Exception {
        assertEquals(View.VISIBLE, activity.logoutButton.getVisibility());
        assertTrue(!activity.logoutButton.isEnabled());
        activity.pairingCode = "K7PQ2M9X";
        activity.updateAccountUi();
        activity.logoutButton.performClick();
        waitFor(() -> cloudHostId() != null);
        assertEquals(hostId, cloudHostId());
        assertEquals(activity.getString(R.string.host_account_linked), ((TextView) activity.findViewById(R.id.hostAccountText)).getText().toString());
        assertEquals(View.GONE, activity.logoutButton.getVisibility());
    }

    /** An owned device authorised from the panel is executed on the host and acknowledged. */
    @Test
    public void queuedPanelActionIsExecutedAndAcknowledged() throws Exception {
        activity.pairingCode = "K7PQ2M9X";
        activity.updateAccountUi();
        activity.logoutButton.performClick();
        waitFor(() -> cloudHostId() != null);

        HostServer server = HostTestSupport.start(RuntimeEnvironment.getApplication(), null);
        JSONObject action = new JSONObject().put("actionType", "trusted_device.authorize_owned")
                .put("payload", new JSONObject().put("deviceName", "Tablet de Ana").put("platform", "Android 14")
                        .put("model", "Tab S9").put("deviceFingerprint", "android-owned-1"));
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(panel.baseUrl() + "/api/v1/hosts/" + panel.nodeId(hostId) + "/actions")
                .header("Authorization", "Bearer " + tokens[0])
                .post(RequestBody.create(action.toString(), MediaType.get("application/json"))).build()).execute()) {
            assertEquals(201, r.code());
        }
        activity.hostServer = server;
        activity.isHosting = true;
        activity.startHeartbeat();
        waitFor(() -> "completed".equals(panel.actionsFor(hostId).get(0).optString("status")));
        activity.isHosting = false;
        String credId = (String) server.findByFingerprint("android-owned-1").getFirst();
        assertTrue(server.credentials.get(credId).permissions.input);
        assertEquals("completed", panel.actionsFor(hostId).get(0).optString("status"));
        server.stop();
        HostServer.instance = null;
    }
}
