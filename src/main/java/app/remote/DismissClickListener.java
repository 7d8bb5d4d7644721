/*
 * Click listener that closes a bottom-sheet dialog. Whatever the action value is (0, 1 or anything
 * else), every branch ends in dismiss().
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DismissClickListener implements View.OnClickListener {
    public final int action;
    public final BottomSheetDialog dialog;

    /**
     * Takes the dialog first and the action second, which is the reverse of the field order.
     */
    public DismissClickListener(BottomSheetDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        BottomSheetDialog dialog = this.dialog;
        switch (this.action) {
            case 0: {
                MainActivity.Companion constants = MainActivity.Companion;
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
