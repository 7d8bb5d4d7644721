/*
 * A click handler for the buttons in a node's bottom sheet, where the constructor used decides the
 * branch. Every click ticks haptics and dismisses the sheet first. With a policies snapshot it
 * lists the other hosts and requests a link to the one tapped. With no resolution it connects the
 * saved profile or opens the nodes list. OPEN_NODE opens the nodes list and selects the host, and
 * every other action goes to the session handler.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.ui.AppHelpers;

/**
 * The buttons of a node on the hero map (HostActionHandler). The first form runs the node's
 * action: open the node, connect its saved profile, or this device's start/stop/promote. The second
 * lists the hosts this node may link with and asks for the chosen link.
 */
public final class NodeActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final NodeAction resolution;
    public final BottomSheetDialog dialog;
    public final CloudHostSummary host;
    public final ConnectionProfile profile;
    public final CloudNodePoliciesSnapshot snapshot;

    public NodeActionClickListener(MainActivity activity, NodeAction resolution, BottomSheetDialog dialog, CloudHostSummary host, ConnectionProfile profile, int kind) {
        this.activity = activity;
        this.resolution = resolution;
        this.dialog = dialog;
        this.host = host;
        this.profile = profile;
        // This constructor leaves snapshot null, which routes onClick to the action branches. The
        // kind argument is not stored.
        this.snapshot = null;
    }

    public NodeActionClickListener(MainActivity activity, CloudHostSummary host, CloudNodePoliciesSnapshot snapshot, LinearLayout layout, BottomSheetDialog dialog) {
        this.activity = activity;
        // resolution and profile stay null here, and the non-null snapshot makes onClick take the
        // link-picking branch before any other.
        this.resolution = null;
        this.dialog = dialog;
        this.host = host;
        this.profile = null;
        this.snapshot = snapshot;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.performHapticTick(activity);
        // The sheet closes before any follow-up dialog or screen opens.
        dialog.dismiss();
        if (snapshot != null) {
            List<CloudHostSummary> others = activity.filterOtherHosts(host, snapshot);
            String[] names = new String[others.size()];
            // The names keep the same order as others, so the tapped index picks the matching host
            // when requestLink runs.
            for (int i = 0; i < names.length; i++) names[i] = others.get(i).title;
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.action_agent_visible)
                    .setItems(names, (d, which) -> activity.requestLink(host, others.get(which)))
                    .show();
        } else if (resolution == null) {
            // With no resolution, a saved profile is connected directly. Without one, the nodes
            // screen opens instead.
            if (profile != null) {
                RemoteHostUi.connectProfile(activity, profile);
            } else {
                activity.showNodes(true, true);
            }
        } else if (resolution == NodeAction.OPEN_NODE) {
            activity.showNodes(true, true);
            activity.selectHost(host, true);
        } else {
            // EMIT, STOP and PROMOTE_NODE all end up here. This listener's resolution is not
            // passed to the handler.
            AppHelpers.handleSessionAction(activity);
        }
    }
}
