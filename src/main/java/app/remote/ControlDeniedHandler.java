package app.remote;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.RemoteDesktopActivity;

/**
 * Kinds 0 and 1 post UI tasks 20 and 16, and any other kind launches RemoteDesktopResumer.
 */
public final class ControlDeniedHandler implements w1.a_2 {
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
                remoteDesktopActivity.runOnUiThread(new RemoteUiTask(remoteDesktopActivity, 20));
                return j1.j.a;
            case 1:
                // The control_denied event is sent before the UI task is posted.
                remoteDesktopActivity.sendAnalyticsEvent("control_denied", k1.t_2.b);
                remoteDesktopActivity.runOnUiThread(new RemoteUiTask(remoteDesktopActivity, 16));
                return j1.j.a;
            default:
                G1.u_2.l(LifecycleOwnerKt.getLifecycleScope(remoteDesktopActivity), G1.C_2.b, new RemoteDesktopResumer(remoteDesktopActivity, null), 2);
                return j1.j.a;
        }
    }
}
