/*
 * Click handler whose constructor fixes the action. The event constructor sets action 0 and the
 * alert constructor sets action 1. Both actions play a haptic tick and dismiss the dialog first.
 * An event opens the NOTIFICATIONS section using the event's id. An alert is resolved to a host
 * and then opens the section parsed from the alert, with request and event ids taken from the
 * alert's target first and from the alert itself second.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.ui.AppHelpers;

public final class MenuActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final CloudHostSummary item;
    /**
     * Its type depends on the action: a CloudNodeActivityEvent for action 0 and a
     * CloudAlertSummary for action 1. onClick casts it to match.
     */
    public final Object payload;

    public MenuActionListener(MainActivity activity, BottomSheetDialog dialog, CloudAlertSummary alert, CloudHostSummary item) {
        this.action = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = alert;
        this.item = item;
    }

    public MenuActionListener(MainActivity activity, BottomSheetDialog dialog, CloudHostSummary item, CloudNodeActivityEvent event) {
        this.action = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
        this.payload = event;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                MainActivity.performHapticTick(mainActivity);
                this.dialog.dismiss();
                SettingsSection section = SettingsSection.NOTIFICATIONS;
                String eventId = ((CloudNodeActivityEvent) this.payload).id;
                // The event id goes in the event-id position, with no request id and the fixed
                // trailing value 20.
                AppHelpers.showSectionPanelDefaults(mainActivity, this.item, section, null, eventId, 20);
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                MainActivity.performHapticTick(mainActivity);
                this.dialog.dismiss();
                CloudAlertSummary record = (CloudAlertSummary) this.payload;
                // The host found for the alert takes priority. The host passed to the constructor
                // is the fallback.
                CloudHostSummary host = AppHelpers.findHostForAlert(mainActivity, record);
                if (host == null) {
                    host = this.item;
                }
                if (host == null) {
                    // With no host from either source, the node list is shown instead of a section
                    // panel.
                    mainActivity.showNodes(true, true);
                } else {
                    SettingsSection section = AppHelpers.parseSection(record);
                    CloudAlertTargetSummary target = record.target;
                    // The target's requestId is used unless AppHelpers.nullIfBlank yields null for
                    // it (or there is no target), in which case the alert's own requestId goes
                    // through the same check. The event id below is chosen the same way.
                    String targetRequestId = AppHelpers.nullIfBlank(target != null ? target.requestId : null);
                    String requestId = targetRequestId == null ? AppHelpers.nullIfBlank(record.requestId) : targetRequestId;
                    String targetEventId = AppHelpers.nullIfBlank(target != null ? target.eventId : null);
                    // Unlike the event branch, this passes the alert's own id as the last
                    // argument.
                    AppHelpers.showSectionPanel(mainActivity, host, section, requestId, targetEventId == null ? AppHelpers.nullIfBlank(record.eventId) : targetEventId, record.id);
                }
                return;
            }
        }
    }
}
