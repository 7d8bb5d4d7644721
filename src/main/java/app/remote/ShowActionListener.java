/*
 * Handles a click on a host action in a bottom sheet. The constructor that takes the dialog before
 * the host selects mode 0, and the other selects mode 1. Both modes start with a haptic tick. Mode
 * 0 dismisses the sheet and opens the host with the detail string. Mode 1 builds a
 * MainActivityAction2 from the same values and runs it either directly or through
 * confirmHostRemoval.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ShowActionListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final CloudHostSummary host;
    public final String detail;

    public ShowActionListener(MainActivity mainActivity, CloudHostSummary cloudHostSummary, BottomSheetDialog confirmDialog, String str) {
        this.mode = 1;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.dialog = confirmDialog;
        this.detail = str;
    }

    public ShowActionListener(MainActivity mainActivity, BottomSheetDialog confirmDialog, CloudHostSummary cloudHostSummary, String str) {
        this.mode = 0;
        this.activity = mainActivity;
        this.dialog = confirmDialog;
        this.host = cloudHostSummary;
        this.detail = str;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                MainActivity.performHapticTick(mainActivity);
                // The sheet is dismissed before the host is opened.
                this.dialog.dismiss();
                mainActivity.openHostAndReset(this.host, this.detail);
                break;
            default:
                MainActivity mainScreen = this.activity;
                MainActivity.performHapticTick(mainScreen);
                MainActivityAction2 action = new MainActivityAction2(mainScreen, this.host, this.dialog, this.detail);
                // When canConnectTo is true the action goes to confirmHostRemoval, otherwise it
                // runs at once.
                if (mainScreen.canConnectTo(this.host)) {
                    mainScreen.confirmHostRemoval(this.host, action);
                    break;
                } else {
                    action.invoke();
                    break;
                }
        }
    }
}
