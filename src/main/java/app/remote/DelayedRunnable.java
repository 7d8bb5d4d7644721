/*
 * A Runnable meant to be posted for later. It runs RemoteUiTask with its kind inline, but only if
 * the activity is neither finishing nor destroyed when it fires.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

/** Runs RemoteUiTask(kind) later, if the activity is still alive. */
public final class DelayedRunnable implements Runnable {
    public final RemoteDesktopActivity activity;
    public final int kind;

    public DelayedRunnable(RemoteDesktopActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            new RemoteUiTask(this.activity, this.kind).run();
        }
    }
}
