package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

/** A quality chip of the emitter card: sets the host's quality intent. */
public final class QualityChipClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final CloudNodePoliciesSnapshot cloud;
    public final String quality;
    public final LinearLayout layout;

    public QualityChipClickListener(MainActivity activity, CloudHostSummary host, CloudNodePoliciesSnapshot cloud, String quality, LinearLayout layout) {
        this.activity = activity;
        this.host = host;
        this.cloud = cloud;
        this.quality = quality;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        NodeHostActionsKt.launchEmitterUpdate(this.activity, this.host, this.layout, "qualityIntent", this.quality);
    }
}
