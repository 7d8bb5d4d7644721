/*
 * Click listener for the host card's chips. It first closes the enclosing dialog if there is one,
 * then starts the session action for kind 0 or opens the host's options for any other kind.
 */
package app.remote;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brivaza.app.MainActivity;

import app.ui.AppHelpers;

/** Chips of the host card: 0 starts or stops emitting this device as a node, 1 opens the host options. */
public final class HostActionClickListener2 implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final int kind;

    public HostActionClickListener2(AlertDialog dialog, MainActivity activity, CloudHostSummary host, int kind) {
        this.dialog = dialog;
        this.activity = activity;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // The dialog may be null, which lets the listener work without a dialog.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.kind == 0) {
            AppHelpers.handleSessionAction(this.activity);
        } else {
            this.activity.showHostOptions(this.host);
        }
    }
}
