package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

/**
 * Chips of a host's detail card, by kind: 0 audio, 1 video and 2 remote control switch that
 * emitter control; 3 asks to link another node; 4 resets the host's identity.
 */
public final class CloudActionClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout layout;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final CloudNodePoliciesSnapshot cloud;

    public CloudActionClickListener(int kind, LinearLayout layout, MainActivity activity, CloudHostSummary host, CloudNodePoliciesSnapshot cloud) {
        this.kind = kind;
        this.layout = layout;
        this.activity = activity;
        this.host = host;
        this.cloud = cloud;
    }

    @Override
    public final void onClick(View view) {
        EmitterControls controls = this.cloud.emitterControls;
        switch (this.kind) {
            case 0:
                NodeHostActionsKt.launchEmitterUpdate(this.activity, this.host, this.layout, "audioEnabled", !controls.audioEnabled);
                return;
            case 1:
                NodeHostActionsKt.launchEmitterUpdate(this.activity, this.host, this.layout, "videoEnabled", !controls.videoEnabled);
                return;
            case 2:
                NodeHostActionsKt.launchEmitterUpdate(this.activity, this.host, this.layout, "remoteControlEnabled", !controls.remoteControlEnabled);
                return;
            case 3:
                NodeHostActionsKt.showLinkTargets(this.activity, this.host, this.cloud, this.layout);
                return;
            default:
                new ActionClickListener3(this.activity, this.host, this.layout, 1).onClick(view);
                return;
        }
    }
}
