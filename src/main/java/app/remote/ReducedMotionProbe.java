package app.remote;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/**
 * Reads the app's reduced-motion setting; kind 0 is the constellation background, 1 the wordmark.
 */
public final class ReducedMotionProbe implements Function0 {
    public final Context context;
    public final int kind;

    public ReducedMotionProbe(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return Boolean.valueOf(this.context.getSharedPreferences("app_motion_prefs", 0).getBoolean("reduced_motion", false));
    }
}
