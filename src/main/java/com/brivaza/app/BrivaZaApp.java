/*
 * Reads the saved theme (default "dark") and language (default "auto") from two private preference
 * files when the process starts. Each value is normalized through AppHelpers and applied before
 * any activity opens.
 */
package com.brivaza.app;

import android.app.Application;

import kotlin.LazyKt;
import app.remote.ScreenFactory;

import app.ui.AppHelpers;

public final class BrivaZaApp extends Application {
    public static final int DEFAULT_MODE;
    /**
     * Both holders are Kotlin lazy values, so each ScreenFactory initializer runs only on the
     * first access, and the two differ only in their int argument.
     */
    public final Object themeHolder = LazyKt.lazy(new ScreenFactory(this, 0));
    public final Object languageHolder = LazyKt.lazy(new ScreenFactory(this, 1));

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        AppHelpers.applyTheme(this, AppHelpers.normalizeTheme(getSharedPreferences("app_theme_prefs", 0).getString("theme_preference", "dark")));
        AppHelpers.applyLocale(this, AppHelpers.normalizeLanguage(getSharedPreferences("app_language_prefs", 0).getString("language_preference", "auto")));
    }
}
