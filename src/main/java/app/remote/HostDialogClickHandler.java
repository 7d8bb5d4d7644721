/*
 * Routes clicks from the host option dialogs on MainActivity to opening the host section,
 * renaming, a session action or launching the node sync task. The kind set at construction and the
 * picked item index select the branch, and one option builds a nested confirmation that reuses
 * this class with kind 2.
 */
package app.remote;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;
import com.brivaza.app.MainActivity;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.AppHelpers;
import app.util.UiUtils;

// Click listener for the host dialogs. Kinds 0 and 1 handle an option list for the host,
// kind 2 is the positive button of the forget confirmation.
public final class HostDialogClickHandler implements DialogInterface.OnClickListener {

    public final int kind;

    public final MainActivity activity;
    public final CloudHostSummary host;

    /**
     * Kinds 0 and 1 expect which to be the picked list item index; other indexes fall through with
     * no action.
     */
    public HostDialogClickHandler(MainActivity mainActivity, CloudHostSummary cloudHostSummary, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String target = null;
        CloudHostSummary cloudHostSummary = this.host;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                MainActivity.Companion companion = MainActivity.Companion;
                // In kind 0, item 0 opens the host, item 1 renames it and item 2 asks for
                // confirmation.
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            mainActivity.getClass();
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity, 2131886776);
                            String string = mainActivity.getString(2131821436, cloudHostSummary.title);
                            alertDialogBuilder.setMessage(string);
                            alertDialogBuilder.setTitle(2131821435);
                            // The positive button gets a kind 2 handler for the same host, so
                            // confirming reaches the default branch below; the negative button has
                            // no listener and only dismisses.
                            alertDialogBuilder.setPositiveButton(2131821434, new HostDialogClickHandler(mainActivity, cloudHostSummary, 2));
                            alertDialogBuilder.setNegativeButton(2131820641, null);
                            alertDialogBuilder.show();
                        }
                    } else {
                        mainActivity.showRenameDialog(cloudHostSummary);
                    }
                } else {
                    String origin = mainActivity.resolveOrigin(cloudHostSummary);
                    // The resolved origin wins only on the host's local network; otherwise fall back to the known targets.
                    resolve: {
                        if (origin != null) {
                            if (mainActivity.matchesLocalNetwork(cloudHostSummary)) {
                                target = origin;
                            }
                            // Example: with an origin but on another network, target stays null
                            // here and the chain below tries connectTarget, then relayTarget, then
                            // directTarget; the first non-null one wins.
                            if (target != null) {
                                break resolve;
                            }
                        }
                        target = cloudHostSummary.connectTarget;
                        if (target == null) {
                            target = cloudHostSummary.relayTarget;
                            if (target == null) {
                                target = cloudHostSummary.directTarget;
                            }
                        }
                    }
                    if (target == null) {
                        // When no origin applies and all three targets are null, a toast with the
                        // host title is shown instead of opening.
                        UiUtils.showFormattedToast(mainActivity, 2131821423, new Object[]{cloudHostSummary.title}, mainActivity, 1);
                    } else {
                        // loadHostSection receives the chosen target with both flags true.
                        mainActivity.loadHostSection(cloudHostSummary, target, true, true);
                    }
                }
                break;
            }
            case 1: {
                MainActivity.Companion companion = MainActivity.Companion;
                if (which != 0) {
                    if (which == 1) {
                        mainActivity.showRenameDialog(cloudHostSummary);
                    }
                } else {
                    // In kind 1, item 0 runs the shared session action without the host, and item
                    // 1 renames the host.
                    AppHelpers.handleSessionAction(mainActivity);
                }
                break;
            }
            default: {
                MainActivity.Companion companion = MainActivity.Companion;
                mainActivity.getClass();
                // The display name is computed on the calling thread, before the task is launched
                // on the IO dispatcher in the activity's lifecycle scope, which cancels it when
                // the activity is destroyed.
                String displayName = MainActivity.hostDisplayName(cloudHostSummary);
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new SyncNodesTask(mainActivity, cloudHostSummary, displayName));
                break;
            }
        }
    }
}
