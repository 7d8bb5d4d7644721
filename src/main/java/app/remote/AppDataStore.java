package app.remote;

import android.content.Context;

/** App-wide holder that BrivaZaApp builds lazily (ScreenFactory); it keeps the application context. */
public final class AppDataStore {
    public final Context context;

    public AppDataStore(Context context) {
        this.context = context;
    }
}
