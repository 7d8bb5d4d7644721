/*
 * Dismiss listener for MainActivity dialogs, with its behavior picked by mode. Mode 0 only drops
 * the activity's openDialog reference. Any other mode works out which node the home hero map
 * should highlight and redraws the map only when that selection changed.
 */
package app.remote;

import android.content.DialogInterface;

import com.brivaza.app.MainActivity;
import com.brivaza.app.PulsoHeroMapView;

import app.ui.binding.HomeBinding;
import kotlin.jvm.internal.Intrinsics;
import app.ui.AppHelpers;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int mode;

    public MainDismissListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // mode 0 only clears openDialog. Every other value syncs the hero map selection.
        switch (this.mode) {
            case 0:
                this.activity.openDialog = null;
                return;
            default:
                MainActivity mainActivity = this.activity;
                // The focused host id takes priority. Without one, the display name of the host
                // from AppHelpers.resolveHost is used, and if no host resolves the value stays
                // null, which clears the map's selection.
                String str = mainActivity.focusedHostId;
                if (str == null) {
                    CloudHostSummary cloudHostSummary = AppHelpers.resolveHost(mainActivity);
                    if (cloudHostSummary != null) {
                        str = MainActivity.hostDisplayName(cloudHostSummary);
                    } else {
                        str = null;
                    }
                }
                HomeBinding homeBinding = mainActivity.homeBinding;
                // With no home binding there is no map to update, and the listener just returns.
                if (homeBinding != null) {
                    PulsoHeroMapView pulsoHeroMapView = homeBinding.heroMap;
                    // invalidate runs only when the selection actually changes, so an unchanged
                    // selection causes no redraw.
                    if (!Intrinsics.areEqual(pulsoHeroMapView.selectedNodeId, str)) {
                        pulsoHeroMapView.selectedNodeId = str;
                        pulsoHeroMapView.invalidate();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
