package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

/** UI step scheduled by the activity (RemoteDesktopActivity.delayedTask). */
public final class RemoteDelayedTask implements Runnable {
    public final RemoteDesktopActivity activity;
    public final int kind;

    public RemoteDelayedTask(RemoteDesktopActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.activity.delayedTask == this) {
            this.activity.delayedTask = null;
        }
        new RemoteUiTask(this.activity, this.kind).run();
    }
}
