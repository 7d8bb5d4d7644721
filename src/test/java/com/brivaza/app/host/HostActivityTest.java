/*
 * Drives HostActivity under Robolectric through starting and stopping hosting, a port conflict,
 * hosting through a relay and linking the host to an account, with StandIns servers acting as
 * panel and relay. Every test goes through startHosting, which stores the controller that tearDown
 * later reads to stop hosting and clear the relay URL property. Dialogs are answered through
 * confirm. Background results are polled for with the main looper idled between checks, so that
 * results posted back to the main thread get applied.
 */
package com.brivaza.app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.host.server.HostServer;
import app.host.server.HostTestSupport;
import app.remote.AuthSession;
import app.remote.SecurePrefs;
import app.remote.SessionStore;
import app.ui.AppHelpers;
import brivaza.stubs.RelayServer;
import brivaza.stubs.StandIns;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    /**
     * Set by startHosting; tearDown assumes every test called it first.
     */
    private ActivityController<HostActivity> controller;

    @After
    public void tearDown() {
        HostActivity activity = controller.get();
        // Hosting is stopped through the same button and confirmation used in the tests, so the
        // server and its port are released before the next test.
        if (activity.isHosting) {
            activity.findViewById(R.id.hostStartStopButton).performClick();
            confirm();
        }
        // The relay URL is passed as a JVM system property, which outlives the test unless it is
        // cleared.
        System.clearProperty("brivaza.relay_url");
    }

    private static void confirm() {
        // The first idle lets the dialog appear and the second runs whatever the positive button
        // set off; the latest dialog is assumed to be an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start: confirm, audio permission, screen-capture consent; the server answers on 9876 and the capture service starts. */
    private HostActivity startHosting(boolean relay) {
        // Granting audio beforehand means no permission request is queued ahead of the
        // screen-capture consent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        // The relay switch must be set before the start button is pressed.
        activity.relaySwitch.setChecked(relay);
        activity.findViewById(R.id.hostStartStopButton).performClick();
        confirm();
        // The screen-capture consent request is answered with RESULT_OK and an empty intent.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hosting starts and stops. */
    @Test
    public void startAndStopHosting() throws Exception {
        HostActivity activity = startHosting(false);
        assertTrue(activity.isHosting);
        assertEquals(activity.getString(R.string.status_hosting), ((TextView) activity.findViewById(R.id.hostStatusText)).getText().toString());
        assertEquals(activity.pin, activity.hostServer.pairingPin);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        // The consent result reaches the capture service under this extra.
        assertNotNull(service.getParcelableExtra("result_data"));
        try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url("http://127.0.0.1:9876/").build()).execute()) {
            assertTrue(new JSONObject(r.body().string()).getBoolean("brivaza"));
        }
        // Two seconds of main-looper time pass before remote control is checked as active.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(HostAccessibilityService.remoteActive);

        activity.findViewById(R.id.hostStartStopButton).performClick();
        confirm();
        assertFalse(activity.isHosting);
        // Stopping clears the static server instance as well as the remote-active flag.
        assertNull(HostServer.instance);
        assertFalse(HostAccessibilityService.remoteActive);
        assertEquals(activity.getString(R.string.host_start), ((TextView) activity.findViewById(R.id.hostStartStopButton)).getText().toString());
    }

    /** With port 9876 taken, the host is not marked hosting and its status shows the error. */
    @Test
    public void busyPortLeavesTheHostStopped() throws Exception {
        // Holding 9876 open makes the host's own bind fail; because isHosting stays false,
        // tearDown does not try to stop it.
        try (java.net.ServerSocket busy = new java.net.ServerSocket(9876)) {
            HostActivity activity = startHosting(false);
            assertFalse(activity.isHosting);
            assertNull(activity.hostServer);
            assertTrue(((TextView) activity.findViewById(R.id.hostStatusText)).getText().toString().startsWith("Error: "));
        }
    }

    /** With the relay switch on, the host registers in the relay, shows the pairing code and serves a viewer through a tunnel. */
    @Test
    public void hostingThroughRelay() throws Exception {
        try (RelayServer relay = new RelayServer().start()) {
            System.setProperty("brivaza.relay_url", relay.wsUrl());
            HostActivity activity = startHosting(true);
            // The relay URL ends in the room and then the secret; a URL ending in /relay/r1/s1
            // gives room r1 and secret s1.
            String[] parts = activity.relayUrl.split("/");
            String room = parts[parts.length - 2];
            String secret = parts[parts.length - 1];
            assertTrue(activity.relayUrl.startsWith(relay.wsUrl() + "/relay/"));
            // Polls for up to 400 × 50 ms, about 20 s, idling the main looper each time so a code
            // delivered from another thread reaches the activity.
            for (int i = 0; i < 400 && activity.pairingCode == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(relay.pairingCode(room), activity.pairingCode);
            assertEquals(View.VISIBLE, activity.pairingCodeText.getVisibility());
            // The code must equal the relay's record for the room and appear on screen in its
            // dashed form.
            assertEquals(HostActivity.formatCodeWithDash(activity.pairingCode), activity.pairingCodeText.getText().toString());

            HostTestSupport.Ws viewer = new HostTestSupport.Ws();
            // The viewer joins the host's room through the client endpoint, asking for the stream
            // path and proving access with the secret header.
            viewer.socket = HostTestSupport.HTTP.newWebSocket(new Request.Builder()
                    .url(relay.wsUrl() + "/client?room=" + room + "&path=/stream&device=viewer-device-1&fingerprint=android-abc123&cred=")
                    .header("x-relay-secret", secret).build(), viewer);
            // The first event is the socket opening; the next is the host's server_info message,
            // carried through the tunnel.
            assertEquals("open", viewer.next());
            JSONObject info = new JSONObject((String) viewer.next());
            assertEquals("server_info", info.getString("type"));
            viewer.socket.cancel();
        }
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 800 × 25 ms, about 20 s, without failing itself; the assertion that
        // follows reports the timeout.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hosting, "Link to my account"; the cloud host id the phone stored once the panel claimed it. */
    private static String linkToAccount(HostActivity activity) throws InterruptedException {
        // Waits until the link button can be clicked before clicking it.
        await(activity.logoutButton::isEnabled);
        activity.logoutButton.performClick();
        // Opens the identity store under either of its two names, as SecurePrefs resolves them,
        // then waits until the panel's claim has stored a cloud host id.
        SharedPreferences identity = SecurePrefs.INSTANCE.runMigratedSharedPreferences(activity, "archdesk_host_identity", "brivaza_host_identity");
        await(() -> identity.getString("cloud_host_id", null) != null);
        return identity.getString("cloud_host_id", null);
    }

    /** Ana's verified account on the panel stand-in, signed in on this phone; its tokens. */
    private static String[] signIn(StandIns standIns) throws Exception {
        standIns.panel.addAccount("ana@example.com", "secreto123", "Ana", true);
        // The three tokens fill AuthSession's token slots in order, and tokens[0] is later sent as
        // the bearer token.
        String[] tokens = standIns.panel.issueSession("ana@example.com");
        new SessionStore(RuntimeEnvironment.getApplication()).save(new AuthSession(standIns.panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana"));
        return tokens;
    }

    /** Hosting through the relay, "Link to my account" claims this phone with its relay pairing code, listed under its name; an action the panel then queues for it runs on the host and is acknowledged. */
    @Test
    public void linkToAccountClaimsAndRunsQueuedAction() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            String[] tokens = signIn(standIns);
            HostActivity activity = startHosting(true);
            String hostId = linkToAccount(activity);
            assertEquals(activity.getString(R.string.host_account_linked), ((TextView) activity.findViewById(R.id.hostAccountText)).getText().toString());
            // Once the host is linked, the link button is hidden.
            assertEquals(View.GONE, activity.logoutButton.getVisibility());
            // The account lists this phone under the name it gives as a host
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A newly built MainActivity must list this phone, titled with the host server's
            // hostname.
            await(() -> AppHelpers.findCurrentHost(main) != null);
            assertEquals(activity.hostServer.hostname, AppHelpers.findCurrentHost(main).title);

            JSONObject action = new JSONObject().put("actionType", "trusted_device.authorize_owned")
                    .put("payload", new JSONObject().put("deviceName", "Tablet de Ana").put("deviceFingerprint", "android-owned-1"));
            // The action is queued on the panel for the node that matches the claimed host id,
            // with the account's bearer token; 201 means the panel accepted it.
            try (Response r = HostTestSupport.HTTP.newCall(new Request.Builder().url(standIns.panel.baseUrl() + "/api/v1/hosts/" + standIns.panel.nodeId(hostId) + "/actions")
                    .header("Authorization", "Bearer " + tokens[0]).post(RequestBody.create(action.toString(), MediaType.get("application/json"))).build()).execute()) {
                assertEquals(201, r.code());
            }
            // The heartbeat checks every 2 s; its first check may still be on its way when the action is queued.
            await(() -> {
                // Each poll advances two seconds of looper time, then reads the status of the
                // first action queued for this host.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return "completed".equals(standIns.panel.actionsFor(hostId).get(0).optString("status"));
            });
            // The authorised device is found by its fingerprint; the first element of the result
            // is its credential id, and that credential must allow input.
            String credId = (String) activity.hostServer.findByFingerprint("android-owned-1").getFirst();
            assertTrue(activity.hostServer.credentials.get(credId).permissions.input);
        }
    }

    /** This phone, never shared, is promoted to a node from the home; shared through the relay and linked, the home offers to stop. */
    @Test
    public void promotedPhoneSharedThroughRelayOffersStop() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            signIn(standIns);
            // Marks the permissions intro as already shown before the home screen is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).commit();
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = home.get();
            TextView action = main.homeBinding.secondaryConnectButton;
            // The promote label appears only after the home has loaded, so it is polled rather
            // than read once.
            await(() -> action.getText().toString().equals(main.getString(R.string.action_promote)));
            action.performClick();
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Teléfono de Ana");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> AppHelpers.findCurrentHost(main) != null);
            assertEquals("Teléfono de Ana", AppHelpers.findCurrentHost(main).title);

            // Home is paused and stopped while hosting starts in another activity, then resumed;
            // after that its label must switch to stop.
            home.pause().stop();
            linkToAccount(startHosting(true));
            home.start().resume();
            await(() -> action.getText().toString().equals(main.getString(R.string.action_stop)));
            assertEquals(main.getString(R.string.action_stop), action.getText().toString());
        }
    }
}
