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

import app.remote.AuthSession;
import app.remote.SessionStore;

/** Theme and language at start, splash routing, the language choice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BrivaZaApp app = (BrivaZaApp) RuntimeEnvironment.getApplication();

    private Intent routeFromSplash(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void appAppliesStoredThemeAndLanguage() {
        app.getSharedPreferences("app_theme_prefs", 0).edit().putString("theme_preference", "light").commit();
        app.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "en").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void splashRoutesFirstRunThenSignInThenMainWithDeepLink() {
        assertEquals(LanguageActivity.class.getName(), routeFromSplash(new Intent()).getComponent().getClassName());

        app.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "es").commit();
        assertEquals(AuthActivity.class.getName(), routeFromSplash(new Intent()).getComponent().getClassName());

        new SessionStore(app).save(new AuthSession("http://127.0.0.1:1", "a", "r", "u1", "ana@example.com", "Ana"));
        Intent main = routeFromSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("brivaza://join?pin=1234")));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("brivaza://join?pin=1234", main.getStringExtra("pending_deep_link"));
    }

    @Test
    public void languageChoiceIsStoredAppliedAndOpensSignIn() {
        Intent launch = new Intent().putExtra("pending_deep_link", "brivaza://join?pin=1");
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, launch).setup().get();
        activity.findViewById(2131231145).performClick();

        assertEquals("en", app.getSharedPreferences("app_language_prefs", 0).getString("language_preference", null));
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("brivaza://join?pin=1", next.getStringExtra("pending_deep_link"));
    }
}
