/*
 * Click handler for the actions in a host's bottom-sheet menu. Every action first plays a haptic
 * tick and dismisses the dialog. Action 0 opens the item in the node view. Actions 1 and 2 open
 * the NOTIFICATIONS settings section for the item. Action 3 and any other value open the POLICIES
 * section. All section panels go through AppHelpers.showSectionPanelDefaults.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.ui.AppHelpers;

public final class ItemActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final CloudHostSummary item;

    public ItemActionListener(MainActivity activity, BottomSheetDialog dialog, CloudHostSummary item, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                MainActivity.performHapticTick(this.activity);
                this.dialog.dismiss();
                // With a null item, action 0 only dismisses the dialog. The section actions pass
                // the item on even when it is null.
                if (this.item != null) {
                    // The steps run in a fixed order: store the opened id from the host's display
                    // name, rebuild the graph from the current profiles, show the nodes, then
                    // select the host.
                    this.activity.openedNodeId = MainActivity.hostDisplayName(this.item);
                    this.activity.rebuildGraph(this.activity.getProfileManager().getProfiles());
                    this.activity.showNodes(true, true);
                    this.activity.selectHost(this.item, true);
                }
                return;
            case 1:
                MainActivity.performHapticTick(this.activity);
                this.dialog.dismiss();
                // The two nulls and the trailing 28 are the same fixed arguments in every section
                // branch of this switch.
                AppHelpers.showSectionPanelDefaults(this.activity, this.item, SettingsSection.NOTIFICATIONS, null, null, 28);
                return;
            case 2:
                MainActivity.performHapticTick(this.activity);
                this.dialog.dismiss();
                AppHelpers.showSectionPanelDefaults(this.activity, this.item, SettingsSection.NOTIFICATIONS, null, null, 28);
                return;
            case 3:
                MainActivity.performHapticTick(this.activity);
                this.dialog.dismiss();
                AppHelpers.showSectionPanelDefaults(this.activity, this.item, SettingsSection.POLICIES, null, null, 28);
                return;
            default:
                MainActivity.performHapticTick(this.activity);
                this.dialog.dismiss();
                AppHelpers.showSectionPanelDefaults(this.activity, this.item, SettingsSection.POLICIES, null, null, 28);
                return;
        }
    }
}
