/*
 * Carries a monitor list and a selected monitor id into a Runnable whose run hands them, with the
 * activity's current video codec, to a new MonitorListUpdater and runs that updater at once.
 */
package app.tasks;

import java.util.ArrayList;

import app.remote.MonitorListUpdater;
import com.brivaza.app.RemoteDesktopActivity;

/** On the UI thread: applies the monitor list read from /api/info and the active monitor. */
public final class KnockUiTask implements Runnable {
    public final RemoteDesktopActivity activity;
    public final ArrayList monitors;
    public final String selectedId;
    public final int kind;

    public KnockUiTask(RemoteDesktopActivity activity, ArrayList monitors, String selectedId, int kind) {
        this.activity = activity;
        this.monitors = monitors;
        this.selectedId = selectedId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // videoCodec is read when run executes, not when the task is built, so a codec change made
        // in between is the one passed on.
        new MonitorListUpdater(this.activity, this.monitors, this.selectedId, null, this.activity.videoCodec).run();
    }
}
