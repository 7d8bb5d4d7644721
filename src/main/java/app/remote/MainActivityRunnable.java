/*
 * Wraps a MainActivity so its UI refresh can be posted and run later. run always calls refreshUi
 * on the held activity, and the stored kind plays no part in it.
 */
package app.remote;

import com.brivaza.app.MainActivity;

/** Deferred MainActivity work posted on the main view (MainActivityAction, default step). */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 6: the screen is rebuilt once the current layout pass is over.
        this.activity.refreshUi();
    }
}
