/*
 * Covers the start path: the application applying stored theme and language, SplashActivity
 * choosing the next screen from stored state, links arriving through the launcher, and the
 * language screen. Most tests drive the splash through routeFromSplash and then read which
 * activity it queued. State is written through the same preference files and SessionStore the app
 * reads. Within a test each step therefore depends on what the earlier steps wrote.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.host.server.HostServer;
import app.host.server.HostTestSupport;
import app.remote.AuthSession;
import app.remote.SessionStore;
import app.remote.TwoHostAccount;

/** Theme and language at start, splash routing, the language choice, links the app is opened with. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BrivaZaApp app = (BrivaZaApp) RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets any routing the splash posted to it run; the result is null if
     * nothing was started.
     */
    private Intent routeFromSplash(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void appAppliesStoredThemeAndLanguage() {
        // commit writes synchronously, so onCreate, called again by hand, reads the new values.
        app.getSharedPreferences("app_theme_prefs", 0).edit().putString("theme_preference", "light").commit();
        app.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "en").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void splashRoutesFirstRunThenSignInThenMainWithDeepLink() {
        // The three routes build on each other: no stored language leads to the language screen, a
        // language without a session leads to sign-in, and a saved session leads to the main
        // screen.
        assertEquals(LanguageActivity.class.getName(), routeFromSplash(new Intent()).getComponent().getClassName());

        app.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "es").commit();
        assertEquals(AuthActivity.class.getName(), routeFromSplash(new Intent()).getComponent().getClassName());

        new SessionStore(app).save(new AuthSession("http://127.0.0.1:1", "a", "r", "u1", "ana@example.com", "Ana"));
        Intent main = routeFromSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("brivaza://join?pin=1234")));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The link the app was opened with reaches MainActivity in this extra.
        assertEquals("brivaza://join?pin=1234", main.getStringExtra("pending_deep_link"));
    }

    /** Links handed to the launcher as Android hands them reach MainActivity: the pairing link pairs with the host, the enrolment link and URL enrol this phone. */
    @Test
    public void viewLinksPairAndEnrolFromTheLauncher() throws Exception {
        TwoHostAccount account = new TwoHostAccount();
        // The callback is a Kotlin function type, so the lambda has to return Unit explicitly.
        HostServer host = HostTestSupport.start(app, text -> kotlin.Unit.INSTANCE);
        try {
            app.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "es").commit();
            account.signInHere();
            // The host's http base gets the app's own scheme to form the pairing link; the two
            // enrolment codes come from the signed-in account.
            String[] links = {HostTestSupport.base(host).replace("http", "brivaza") + "?pin=" + host.pairingPin,
                    "brivaza-enroll://enroll?code=" + AccountTest.enrolmentCode(account.getPanel(), account.getSession().accessToken),
                    "https://app.remotehost.example/enroll?code=" + AccountTest.enrolmentCode(account.getPanel(), account.getSession().accessToken)};
            for (String link : links) {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
                // Checks that the manifest routes a browsable VIEW intent for every link to
                // SplashActivity.
                assertEquals(SplashActivity.class.getName(), view.resolveActivity(app.getPackageManager()).getClassName());
                String before = new SessionStore(app).load().accessToken;
                MainActivity main = Robolectric.buildActivity(MainActivity.class, routeFromSplash(view)).setup().get();
                // The enrolment scheme brivaza-enroll does not match this prefix because of the
                // hyphen, so only the pairing link takes this branch.
                if (link.startsWith("brivaza://")) {
                    // Pairing counts as done when MainActivity starts the remote desktop screen
                    // and the host holds exactly one credential.
                    account.await(() -> shadowOf(main).peekNextStartedActivity() != null);
                    assertEquals(RemoteDesktopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                    assertEquals(1, host.credentials.size());
                } else {
                    // Enrolment counts as done when the stored access token differs from the one
                    // read before.
                    account.await(() -> !before.equals(new SessionStore(app).load().accessToken));
                }
            }
            // One enrol request is expected per enrolment link and none for pairing.
            assertEquals(2, account.getPanel().requests().stream().filter("POST /api/v1/devices/enroll"::equals).count());
        } finally {
            host.stop();
            // Clearing the static instance keeps this server from reaching later tests.
            HostServer.instance = null;
            account.stop();
        }
    }

    @Test
    public void languageChoiceIsStoredAppliedAndOpensSignIn() {
        Intent launch = new Intent().putExtra("pending_deep_link", "brivaza://join?pin=1");
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, launch).setup().get();
        // After the view with this literal id is clicked, en must be both stored and applied as
        // the app locale, and sign-in must open with the pending link passed through.
        activity.findViewById(2131231145).performClick();

        assertEquals("en", app.getSharedPreferences("app_language_prefs", 0).getString("language_preference", null));
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("brivaza://join?pin=1", next.getStringExtra("pending_deep_link"));
    }
}
