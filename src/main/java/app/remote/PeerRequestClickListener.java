/*
 * Click handler for one link request on a host, with kind choosing the action word sent to
 * MainActivity.launchSync: 0 sends accept, 1 sends reject, and any other value sends block. The
 * host, request, container, dialog and completion callback are forwarded unchanged, so launchSync
 * decides everything that follows.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

public final class PeerRequestClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final NodeLinkRequestItem request;
    public final LinearLayout container;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final kotlin.jvm.functions.Function0 onDone;

    public PeerRequestClickListener(MainActivity mainActivity, CloudHostSummary cloudHostSummary, NodeLinkRequestItem nodeLinkRequestItem, LinearLayout linearLayout, androidx.appcompat.app.AlertDialog dialog, kotlin.jvm.functions.Function0 onDone, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.request = nodeLinkRequestItem;
        this.container = linearLayout;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The action is passed as a plain string, so it must match what launchSync
                // compares against.
                this.activity.launchSync(this.host, this.request, "accept", this.container, this.dialog, this.onDone);
                return;
            case 1:
                this.activity.launchSync(this.host, this.request, "reject", this.container, this.dialog, this.onDone);
                return;
            default:
                this.activity.launchSync(this.host, this.request, "block", this.container, this.dialog, this.onDone);
                return;
        }
    }
}
