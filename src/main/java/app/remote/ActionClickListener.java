/*
 * Dispatches a click to one of several MainActivity actions, chosen by the option code fixed at
 * construction. The first constructor stores a host, a policy consumer, a key, a badge layout and
 * a dialog. With option 0 or 2 those go to confirmHostAction, and with option 1 they go to
 * loadInScope under the "default" scope. The second constructor always sets option 3, and a click
 * then flips a permission on the running HostServer, restyling the chip only when the server
 * accepts the change.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.host.server.HostServer;

import com.brivaza.app.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Holds the host summary, or for the permission toggle the shared BooleanRef with the current
     * permission state; each branch casts it back to the type its constructor stored.
     */
    public final Object first;
    public final Object second;
    public final String label;
    public final View view;
    public final Object extra;
    public final int option;

    /**
     * The index must be 0, 1 or 2, since any other value reaches the default branch, whose casts
     * expect the objects stored by the other constructor.
     */
    public ActionClickListener(MainActivity activity, CloudHostSummary host, CloudNodePolicyConsumer consumer, String label, LinearLayout view, androidx.appcompat.app.AlertDialog dialog, int index) {
        this.option = index;
        this.activity = activity;
        this.first = host;
        this.second = consumer;
        this.label = label;
        this.view = view;
        this.extra = dialog;
    }

    /**
     * Always sets option 3, which only the default branch handles.
     * Callers pass the credential id as message, the permission key as idCapture and the chip's
     * label as idRemember.
     */
    public ActionClickListener(kotlin.jvm.internal.Ref.BooleanRef d, String message, String idCapture, TextView chip, String idRemember, MainActivity activity) {
        this.option = 3;
        this.first = d;
        this.label = message;
        this.second = idCapture;
        this.view = chip;
        this.extra = idRemember;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.option) {
            case 0:
                MainActivity.Companion companion = MainActivity.Companion;
                String pk = this.label;
                LinearLayout badge = (LinearLayout) this.view;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.extra;
                this.activity.confirmHostAction((CloudHostSummary) this.first, (CloudNodePolicyConsumer) this.second, pk, badge, dialog);
                return;
            case 1:
                MainActivity.Companion companion2 = MainActivity.Companion;
                String defaultScopeKey = this.label;
                LinearLayout defaultScopeBadge = (LinearLayout) this.view;
                androidx.appcompat.app.AlertDialog defaultScopeDialog = (androidx.appcompat.app.AlertDialog) this.extra;
                this.activity.loadInScope((CloudHostSummary) this.first, (CloudNodePolicyConsumer) this.second, defaultScopeKey, "default", defaultScopeBadge, defaultScopeDialog);
                return;
            case 2:
                MainActivity.Companion companion3 = MainActivity.Companion;
                String confirmKey = this.label;
                LinearLayout confirmBadge = (LinearLayout) this.view;
                androidx.appcompat.app.AlertDialog confirmActionDialog = (androidx.appcompat.app.AlertDialog) this.extra;
                this.activity.confirmHostAction((CloudHostSummary) this.first, (CloudNodePolicyConsumer) this.second, confirmKey, confirmBadge, confirmActionDialog);
                return;
            default:
                kotlin.jvm.internal.Ref.BooleanRef d = (kotlin.jvm.internal.Ref.BooleanRef) this.first;
                String idCapture = this.label;
                String idRemember = (String) this.second;
                TextView chip = (TextView) this.view;
                String label = (String) this.extra;
                MainActivity mainActivity = this.activity;
                HostServer server = HostServer.instance;
                if (server != null) {
                    // The requested value is the inverse of the current state, so each click
                    // toggles: with d.element false, z is true and the server is asked to set the
                    // permission on.
                    boolean z = !d.element;
                    boolean ok = false;
                    try {
                        // A thrown exception leaves ok false just like a refusal, so the stored
                        // state and the chip stay as they were.
                        ok = server.setPermission(idCapture, idRemember, z);
                    } catch (Exception ignored) {
                    }
                    if (ok) {
                        // State is written only after the server reports success, which keeps d
                        // and the chip in step with the server; when HostServer.instance is null
                        // the click does nothing at all.
                        d.element = z;
                        RemoteHostUi.styleChip(chip, label, mainActivity, z);
                    }
                }
                return;
        }
    }
}
