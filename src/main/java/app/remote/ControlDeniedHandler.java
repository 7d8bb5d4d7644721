/*
 * Callback on the remote desktop activity that returns Unit after one of three actions chosen by
 * kind. Kind 0 runs one UI task. Kind 1 first sends a control_denied analytics event with an empty
 * property map, then runs a different UI task. Any other kind starts a resume task on the IO
 * dispatcher.
 */
package app.remote;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class ControlDeniedHandler implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final RemoteDesktopActivity activity;

    public ControlDeniedHandler(RemoteDesktopActivity remoteDesktopActivity, int kind) {
        this.kind = kind;
        this.activity = remoteDesktopActivity;
    }

    @Override
    public final Object invoke() {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        switch (this.kind) {
            case 0:
                // runOnUiThread runs the task at once when already on the UI thread, and otherwise
                // posts it there.
                remoteDesktopActivity.runOnUiThread(new RemoteUiTask(remoteDesktopActivity, 20));
                return Unit.INSTANCE;
            case 1:
                remoteDesktopActivity.sendAnalyticsEvent("control_denied", MapsKt.emptyMap());
                remoteDesktopActivity.runOnUiThread(new RemoteUiTask(remoteDesktopActivity, 16));
                return Unit.INSTANCE;
            default:
                // Launched in the activity's lifecycle scope, so the task is cancelled when the
                // activity is destroyed.
                kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(remoteDesktopActivity), kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new RemoteDesktopResumer(remoteDesktopActivity, null));
                return Unit.INSTANCE;
        }
    }
}
