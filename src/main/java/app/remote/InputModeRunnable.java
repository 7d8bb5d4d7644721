/*
 * Runnable that polls, every 250 ms, until the session's input channel is ready.
 * activity.inputMode holds the one live poller.
 */
package app.remote;

import android.os.SystemClock;
import android.util.Log;

import com.brivaza.app.RemoteDesktopActivity;

/**
 * Waits for `/input` to be ready after the session starts: then applies the input mode and
 * the quality; once the deadline passes without success, reopens `/input`.
 */
public final class InputModeRunnable implements Runnable {
    public final RemoteDesktopActivity activity;
    public final RemoteDesktopClient session;
    public final long deadline;

    public InputModeRunnable(RemoteDesktopActivity activity, RemoteDesktopClient session, long deadline) {
        this.activity = activity;
        this.session = session;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        // A stale run stops here: a newer poller has replaced inputMode, or the activity has moved
        // to another session.
        if (this.activity.inputMode != this || this.activity.session != this.session) {
            return;
        }
        if (this.session.inputReady) {
            // inputMode is cleared first, so no later post of this runnable does anything.
            this.activity.inputMode = null;
            this.activity.setInputMode(this.activity.currentInputMode);
            this.activity.refreshQualityButtons();
            return;
        }
        // The deadline is in elapsedRealtime. A deadline 5 s away allows about 20 polls.
        if (SystemClock.elapsedRealtime() < this.deadline) {
            this.activity.delayHandler.postDelayed(this, 250L);
            return;
        }
        // Past the deadline it gives up once and reopens /input.
        this.activity.inputMode = null;
        Log.w("RemoteDesktopActivity", "input channel not ready after start; reopening");
        this.session.connectInput(null);
    }
}
