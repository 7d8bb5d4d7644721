package app.remote;

import android.content.DialogInterface;

import com.brivaza.app.RemoteDesktopActivity;

/** Button of the control-denied dialog: asks the host for control. */
public final class RemoteDesktopDialogListener implements DialogInterface.OnClickListener {
    public final RemoteDesktopActivity activity;
    public final int kind;

    public RemoteDesktopDialogListener(RemoteDesktopActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.controlDialogShown = false;
        new DialogClickHandler2(this.activity, this.kind).onClick(dialog, which);
    }
}
