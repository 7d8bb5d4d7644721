/*
 * Binds the hosts section's views by id in the constructor, one lookup per field, and unlike some
 * other bindings keeps no reference to the root. The fields are final, so the binding is tied to
 * the one view tree it was built from.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivaza.app.R;

/** Views of the hosts section of the main screen: host lists, counters and the host detail panel. */
public final class ContentBinding {
    public final TextView statusText;
    public final TextView errorText;
    public final TextView emptyHostsText;
    /**
     * Three separate count fields, one each for ready, waiting and offline, each set on its own.
     */
    public final TextView readyCountText;
    public final TextView waitingCountText;
    public final TextView offlineCountText;
    /**
     * Three RecyclerViews, two with their own label: otherHostList under otherHostsLabel and
     * pendingList under pendingLabel. A RecyclerView shows no rows until a layout manager and an
     * adapter are set, and none are set here.
     */
    public final RecyclerView hostList;
    public final TextView otherHostsLabel;
    public final RecyclerView otherHostList;
    public final TextView pendingLabel;
    public final RecyclerView pendingList;
    public final View hostsPlaceholder;
    /**
     * The detail panel's parts are LinearLayouts, which accept child views added in code, so
     * badges, actions and content rows can be built at run time.
     */
    public final LinearLayout detailPanel;
    public final LinearLayout detailActions;
    public final TextView detailTitleText;
    public final TextView detailStatusText;
    public final LinearLayout detailBadges;
    public final LinearLayout detailContent;
    /**
     * The four tabs are plain TextViews, so no selected state comes from a tab widget; whatever
     * marks the active tab is done by the code that uses them.
     */
    public final TextView networkTab;
    public final TextView sessionsTab;
    public final TextView policiesTab;
    public final TextView notificationsTab;

    public ContentBinding(View root) {
        statusText = root.findViewById(R.id.statusText);
        errorText = root.findViewById(R.id.errorText);
        emptyHostsText = root.findViewById(R.id.emptyHostsText);
        readyCountText = root.findViewById(R.id.readyCountText);
        waitingCountText = root.findViewById(R.id.waitingCountText);
        offlineCountText = root.findViewById(R.id.offlineCountText);
        hostList = root.findViewById(R.id.hostList);
        otherHostsLabel = root.findViewById(R.id.otherHostsLabel);
        otherHostList = root.findViewById(R.id.otherHostList);
        pendingLabel = root.findViewById(R.id.pendingLabel);
        pendingList = root.findViewById(R.id.pendingList);
        hostsPlaceholder = root.findViewById(R.id.hostsPlaceholder);
        detailPanel = root.findViewById(R.id.detailPanel);
        detailActions = root.findViewById(R.id.detailActions);
        detailTitleText = root.findViewById(R.id.detailTitleText);
        detailStatusText = root.findViewById(R.id.detailStatusText);
        detailBadges = root.findViewById(R.id.detailBadges);
        detailContent = root.findViewById(R.id.detailContent);
        networkTab = root.findViewById(R.id.networkTab);
        sessionsTab = root.findViewById(R.id.sessionsTab);
        policiesTab = root.findViewById(R.id.policiesTab);
        notificationsTab = root.findViewById(R.id.notificationsTab);
    }
}
