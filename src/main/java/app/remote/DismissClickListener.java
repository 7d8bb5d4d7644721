package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import dialogs.ConfirmDialog;

/**
 * Every action value just dismisses the dialog. The three branches differ only in that case 0
 * reads cacheStore.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final int action;
    public final ConfirmDialog dialog;

    public DismissClickListener(ConfirmDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ConfirmDialog dialog = this.dialog;
        switch (this.action) {
            case 0: {
                ActivityConstants constants = MainActivity.cacheStore;
                dialog.dismiss();
                return;
            }
            case 1:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
