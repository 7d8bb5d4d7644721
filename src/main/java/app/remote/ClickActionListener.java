/*
 * Click handler for a cloud host entry, where kind picks the behaviour. Kinds 0 and 1 both call
 * openHostAndReset with the host and its id. Any other kind first asks canConnectTo: if it passes,
 * confirmHostRemoval is shown with a DeferredAction of kind 1, and otherwise the host is opened
 * directly with openHost.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final String hostId;

    public ClickActionListener(MainActivity mainActivity, CloudHostSummary cloudHostSummary, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.hostId = str;
    }

    @Override
    public final void onClick(View view) {
        String str = this.hostId;
        MainActivity mainActivity = this.activity;
        CloudHostSummary cloudHostSummary = this.host;
        switch (this.kind) {
            case 0:
                MainActivity.Companion activityConstants = MainActivity.Companion;
                mainActivity.openHostAndReset(cloudHostSummary, str);
                return;
            case 1:
                mainActivity.openHostAndReset(cloudHostSummary, str);
                return;
            default:
                if (mainActivity.canConnectTo(cloudHostSummary)) {
                    mainActivity.confirmHostRemoval(cloudHostSummary, new DeferredAction(mainActivity, cloudHostSummary, str, 1));
                    return;
                }
                mainActivity.openHost(cloudHostSummary, str);
                return;
        }
    }
}
