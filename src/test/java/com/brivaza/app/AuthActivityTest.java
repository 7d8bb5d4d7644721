/*
 * Drives the sign-in screen under Robolectric against a PanelServer on a free port, covering input
 * validation, failed and successful sign-in, registration with email verification, password reset,
 * resending verification and guest mode. Each test gets a fresh server and activity, and the
 * system property points the app at that server. Server replies arrive off the main thread, so
 * tests poll with await, which runs queued main-looper work between checks. Results are read from
 * the server's recorded requests and mails, the activity's views and toasts, and a SessionStore
 * built on the activity.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.remote.SessionStore;
import brivaza.stubs.PanelServer;

/** Sign-in and registration, forgotten password, resend verification, local mode. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private PanelServer panel;
    private AuthActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reports the one actually bound.
        panel = new PanelServer(0).start();
        // Set before the activity is built, so the activity sees this test's server from its first
        // moment.
        System.setProperty("brivaza.panel_url", panel.baseUrl());
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the per-test server so its port and threads do not carry into the next test.
        panel.stop();
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round so callbacks posted from network threads are delivered; the final idle and assertion
     * fail the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Overwrites both fields and clicks submit; the click returns at once, but any server reply
     * comes later, so callers await the effect.
     */
    private void submit(String email, String password) {
        activity.binding.emailInput.setText(email);
        activity.binding.passwordInput.setText(password);
        activity.binding.submitButton.performClick();
    }

    /**
     * Pops the next started intent, so a second call returns the one after it, or null.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInIsRefusedThenSavesTheSessionAndOpensMain() throws Exception {
        // An empty email is refused locally: the error sits on the layout, and the empty request
        // log proves nothing reached the server.
        submit("", "secret123");
        assertEquals(activity.getString(2131820581), activity.binding.emailLayout.getError().toString());
        assertTrue(panel.requests().isEmpty());

        panel.addAccount("ana@example.com", "secret123", "Ana", true);
        // A wrong password puts its error on the input itself, not on the layout as in the empty
        // case, so the wait watches the input.
        submit("ana@example.com", "wrong-password");
        await(() -> activity.binding.emailInput.getError() != null);
        assertEquals(activity.getString(2131820573), activity.binding.emailInput.getError().toString());

        submit("ana@example.com", "secret123");
        // peek leaves the intent queued so nextStarted can still pop it for the assertion.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A new SessionStore reads back what the activity saved, showing the session was persisted
        // and not only held in memory.
        assertEquals("ana@example.com", new SessionStore(activity).load().email);
    }

    @Test
    public void registrationAsksForVerificationThenSignInSavesTheSession() throws Exception {
        // Register mode is chosen before the name is typed so the display name is part of the
        // submitted registration.
        activity.binding.registerModeButton.performClick();
        activity.binding.displayNameInput.setText("Bea");
        submit("bea@example.com", "secret123");
        // Registration ends in a dialog rather than opening main, and the server logs a mail keyed
        // as type, colon, address.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(panel.mails().contains("verification:bea@example.com"));

        // After the server marks the address verified, the same credentials sign in, and the name
        // from registration comes back in the saved session.
        panel.verifyEmail("bea@example.com");
        activity.binding.loginModeButton.performClick();
        submit("bea@example.com", "secret123");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Bea", new SessionStore(activity).load().displayName);
    }

    @Test
    public void forgottenPasswordReachesThePanelAndReturnsToSignIn() throws Exception {
        panel.addAccount("ana@example.com", "secret123", "Ana", true);
        activity.binding.emailInput.setText("ana@example.com");
        // The dialog opens synchronously with the typed email, so it can be read without waiting.
        activity.binding.forgotPasswordButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two waits: first for the server to log the reset mail, then for the confirmation toast
        // posted back on the main thread.
        await(() -> panel.mails().contains("password_reset:ana@example.com"));
        await(() -> activity.getString(R.string.remote_forgot_password_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ana@example.com", activity.binding.emailInput.getText().toString());
    }

    @Test
    public void resendVerificationReachesThePanel() throws Exception {
        panel.addAccount("cat@example.com", "secret123", null, false);
        // Opened through the static helper instead of through registration; the third argument is
        // passed as given.
        AuthActivity.showConfirmDialog(activity, "cat@example.com", false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> panel.mails().contains("verification:cat@example.com"));
        await(() -> activity.getString(R.string.remote_resend_verification_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void continueWithoutAccountEntersLocalMode() {
        // Guest mode never calls the server: the store reports a guest with no saved session, and
        // MainActivity starts without any await.
        activity.binding.guestButton.performClick();
        SessionStore store = new SessionStore(activity);
        assertTrue(store.isGuest());
        assertNull(store.load());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
