/*
 * Factory that builds one of two stores for the app: kind 0 yields a ConnectionProfileStore and
 * any other kind an AppDataStore.
 */
package app.remote;

import com.brivaza.app.BrivaZaApp;

import kotlin.jvm.functions.Function0;

public final class ScreenFactory implements Function0 {
    public final int kind;
    public final BrivaZaApp app;

    public ScreenFactory(BrivaZaApp app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final Object invoke() {
        BrivaZaApp app = this.app;
        switch (kind) {
            case 0:
                return new ConnectionProfileStore(app);
            // Any kind other than 0, negatives included, ends up here.
            default:
                return new AppDataStore(app);
        }
    }
}
