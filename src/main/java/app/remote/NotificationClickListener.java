/*
 * Click handler for a link-request entry. It plays a haptic tick, dismisses the dialog and opens
 * the NOTIFICATIONS section for the item with the request's requestId. Both branches are
 * identical, so the action value does not change the result.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.ui.AppHelpers;

public final class NotificationClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final CloudHostSummary item;
    /**
     * Must be non-null, because its requestId is read on every click.
     */
    public final NodeLinkRequestItem request;

    public NotificationClickListener(MainActivity activity, BottomSheetDialog dialog, CloudHostSummary item, NodeLinkRequestItem request, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
        this.request = request;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                MainActivity.performHapticTick(mainActivity);
                this.dialog.dismiss();
                SettingsSection section = SettingsSection.NOTIFICATIONS;
                String requestId = this.request.requestId;
                // Passes the request id with no event id and the fixed trailing value 24.
                AppHelpers.showSectionPanelDefaults(mainActivity, this.item, section, requestId, null, 24);
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                MainActivity.performHapticTick(mainActivity);
                this.dialog.dismiss();
                SettingsSection section = SettingsSection.NOTIFICATIONS;
                String requestId = this.request.requestId;
                AppHelpers.showSectionPanelDefaults(mainActivity, this.item, section, requestId, null, 24);
                return;
            }
        }
    }
}
