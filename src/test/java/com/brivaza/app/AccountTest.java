/*
 * Tests enrolment and sign-out through MainActivity against a PanelServer started per test. setUp
 * creates the account and issues session tokens without any UI sign-in. It also marks the
 * permissions intro as seen, so MainActivity shows its main screen. Tests that need a signed-in
 * phone call signIn before building the activity. The QR test stays signed out until enrolment
 * saves a session. The tests wait with AuthActivityTest.await, then check the panel's request log
 * and the stored session.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.ScanIntentResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.remote.AuthSession;
import app.remote.ScanResultHandler;
import app.remote.SessionStore;
import brivaza.stubs.PanelServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Enrolment by QR code, an enrolment code for another device, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private PanelServer panel;
    /**
     * Session tokens from issueSession. tokens[0] is the access token used in bearer headers, and
     * all three go to AuthSession positionally.
     */
    private String[] tokens;

    @Before
    public void setUp() throws Exception {
        panel = new PanelServer(0).start();
        System.setProperty("brivaza.panel_url", panel.baseUrl());
        panel.addAccount("ana@example.com", "secret123", "Ana", true);
        // Gives tokens for the account without going through the sign-in screen.
        tokens = panel.issueSession("ana@example.com");
        // The permissions intro was accepted on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).commit();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    /** Taps the toolbar menu entry with the given title. */
    static void clickMenu(MainActivity activity, int titleRes) {
        // Matches entries by their displayed title, because no item ids are used.
        // MenuBuilder.performItemAction fires each matching item as a tap would.
        android.view.Menu menu = activity.mainBinding.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
    }

    private void signIn() {
        // Storing the session before the activity is built makes MainActivity start signed in.
        new SessionStore(RuntimeEnvironment.getApplication())
                .save(new AuthSession(panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana"));
    }

    @Test
    public void enrolmentCodeFromThePanelIsShown() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(activity, R.string.enroll_code_title);

        // The menu action loads the code from the panel before its dialog appears.
        AuthActivityTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(panel.requests().contains("POST /api/v1/enrollment-codes"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is the AppCompat id of the dialog's title view.
        assertEquals(activity.getString(R.string.enroll_code_title), ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** A new enrolment code from the panel, asked for with the account's access token. */
    static String enrolmentCode(PanelServer panel, String accessToken) throws Exception {
        // Posts an empty JSON object with the bearer token, and reads "code" from the answer.
        Request create = new Request.Builder().url(panel.baseUrl() + "/api/v1/enrollment-codes")
                .header("Authorization", "Bearer " + accessToken)
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(create).execute()) {
            return new JSONObject(response.body().string()).getString("code");
        }
    }

    @Test
    public void qrCodeEnrolsThisDevice() throws Exception {
        // The code is made before the activity starts. The phone itself has no stored session at
        // this point.
        String code = enrolmentCode(panel, tokens[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "SCAN_RESULT" is the extra ScanIntentResult.parseActivityResult reads the scanned text
        // from. The text is an enrolment link carrying the code.
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "brivaza-enroll://enroll?code=" + code);
        new ScanResultHandler(activity, 3).onActivityResult(ScanIntentResult.parseActivityResult(Activity.RESULT_OK, scanned));

        // Enrolment ends with a session saved for the account.
        AuthActivityTest.await(() -> new SessionStore(activity).load() != null);
        assertTrue(panel.requests().contains("POST /api/v1/devices/enroll"));
        assertEquals("ana@example.com", new SessionStore(activity).load().email);
    }

    @Test
    public void signOutTellsThePanelAndReturnsToSignIn() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(activity, R.string.account_sign_out);

        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds it.
        AuthActivityTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.requests().contains("POST /api/v1/auth/logout"));
        // Signing out also clears the stored session.
        assertNull(new SessionStore(activity).load());
    }
}
