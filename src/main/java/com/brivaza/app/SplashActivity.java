package com.brivaza.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.remote.ActionClickListener3;
import app.remote.SessionStore;
import app.remote.SplashStartRunner;
import app.ui.AppHelpers;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * The launcher. It routes at once: to LanguageActivity on the first run (no language chosen yet),
 * to MainActivity with a stored session or in local mode, and to AuthActivity otherwise. A deep
 * link it was opened with goes along as the pending_deep_link extra. Tapping the screen while it
 * shows does the same routing.
 */
public final class SplashActivity extends AppCompatActivity {
    public static int pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        View root = findViewById(R.id.splashRoot);
        View progress = findViewById(R.id.splashProgress);
        TextView status = findViewById(R.id.splashStatus);
        root.setOnClickListener(new ActionClickListener3(progress, status, this, 4));
        navigate();
    }

    public final void navigate() {
        Class<?> target;
        SessionStore sessionStore = new SessionStore(this);
        if (!getSharedPreferences("app_language_prefs", 0).contains("language_preference")) {
            target = LanguageActivity.class;
        } else if (sessionStore.load() != null || sessionStore.isLocalMode()) {
            target = MainActivity.class;
        } else {
            target = AuthActivity.class;
        }
        Intent intent = new Intent(this, target);
        AppHelpers.putDeepLink(intent, getIntent().getData());
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getMain(), CoroutineStart.DEFAULT, new SplashStartRunner(this, intent, null));
    }
}
