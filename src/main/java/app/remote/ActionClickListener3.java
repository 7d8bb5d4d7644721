/*
 * One click listener serves several screens, and kind chooses how the three untyped fields are
 * cast and used. Kind 0 sends a key from the extra-keys panel. Kinds 1 and 2 open confirmation
 * dialogs for a host. Kind 3 switches the host list filter, and any other kind hides a view on the
 * splash screen and navigates on. The constructor does no checking, so a target, payload or extra
 * of the wrong type for its kind fails with a ClassCastException only when the click happens.
 */
package app.remote;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaza.app.ExtraKeysPanel;
import com.brivaza.app.MainActivity;
import com.brivaza.app.SplashActivity;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * kind selects the branch in onClick, and the other three fields are cast according to it.
     */
    public final int kind;
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Object extra;

    public ActionClickListener3(KeyEvent.Callback callback, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = callback;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ExtraKeysPanel panel = (ExtraKeysPanel) this.target;
                Button button = (Button) this.payload;
                Function0 onSendKey = (Function0) this.extra;
                // getClass() serves only as a null check: a null target throws here before any
                // feedback or key is sent.
                panel.getClass();
                button.performHapticFeedback(3);
                // Haptic feedback is played before the key callback runs, so the press is felt
                // even if the callback throws.
                onSendKey.invoke();
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                CloudHostSummary app = (CloudHostSummary) this.payload;
                LinearLayout pairingProgress = (LinearLayout) this.extra;
                MainActivity.Companion companion = MainActivity.Companion;
                activity.getClass();
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity, 2131886776);
                alertDialogBuilder.setTitle(2131821091);
                alertDialogBuilder.setMessage(activity.getString(2131821129, app.title));
                // Confirming hands the activity, the host and the LinearLayout to
                // ConfirmDialogListener with mode 2. The negative button has a null listener, so
                // it only dismisses the dialog.
                alertDialogBuilder.setPositiveButton(2131821091, new ConfirmDialogListener(activity, app, pairingProgress, 2));
                alertDialogBuilder.setNegativeButton(2131820641, null);
                alertDialogBuilder.show();
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                CloudHostSummary bootHost = (CloudHostSummary) this.payload;
                NodeBootEntry systemApp = (NodeBootEntry) this.extra;
                MainActivity.Companion companion = MainActivity.Companion;
                activity.getClass();
                Intrinsics.checkNotNullParameter(bootHost, "host");
                com.google.android.material.dialog.MaterialAlertDialogBuilder bootConfirm = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                bootConfirm.setTitle(activity.getString(2131821120));
                bootConfirm.setMessage(activity.getString(2131821119, bootHost.title, systemApp.title));
                // ConfirmDialogListener mode 0 receives the host and the boot entry, and the
                // message above names both titles.
                bootConfirm.setPositiveButton(activity.getString(2131821121), new ConfirmDialogListener(activity, bootHost, systemApp, 0));
                bootConfirm.setNegativeButton(android.R.string.cancel, null);
                bootConfirm.show();
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                String mode = (String) this.payload;
                List hosts = (List) this.extra;
                activity.getClass();
                Intrinsics.checkNotNullParameter(mode, "<set-?>");
                // The new mode is stored on the activity first, and then the tab colors and the
                // host list are redrawn from the activity's state.
                activity.filterMode = mode;
                RemoteHostUi.updateTabColors(activity, hosts);
                RemoteHostUi.refreshHostList(activity, activity.hostListError, activity.hostList);
                break;
            }
            default: {
                int pendingState = SplashActivity.pending;
                View targetView = (View) this.target;
                TextView textView = (TextView) this.payload;
                SplashActivity splashActivity = (SplashActivity) this.extra;
                // 8 is View.GONE, so the target view leaves the layout before the text changes and
                // navigation starts.
                targetView.setVisibility(8);
                textView.setText(2131821589);
                splashActivity.navigate();
                break;
            }
        }
    }
}
