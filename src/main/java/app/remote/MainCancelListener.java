/*
 * Clears MainActivity's permissionsIntroOpen flag when the dialog is cancelled, so the activity no
 * longer treats the permissions intro as open.
 */
package app.remote;

import android.content.DialogInterface;

import com.brivaza.app.MainActivity;

public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.permissionsIntroOpen = false;
    }
}
