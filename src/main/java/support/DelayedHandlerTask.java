package support;

import android.os.Handler;

import app.remote.RemoteUiTask;
import com.brivaza.app.RemoteDesktopActivity;

/** UI step deferred on a Handler: runs RemoteUiTask(kind) if the activity is still alive. */
public final class DelayedHandlerTask implements Runnable {
    public final int kind;
    public final RemoteDesktopActivity activity;
    public final Handler handler;

    public DelayedHandlerTask(int kind, RemoteDesktopActivity activity, Handler handler) {
        this.kind = kind;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.activity.hideTask == this) {
            this.activity.hideTask = null;
        }
        if (!this.activity.isFinishing()) {
            new RemoteUiTask(this.activity, this.kind).run();
        }
    }
}
