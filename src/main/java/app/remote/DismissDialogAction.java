/*
 * Function0 that dismisses the stored bottom sheet and returns Unit. It can be passed as the
 * completion callback of an action started from that sheet.
 */
package app.remote;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Closes the sheet a request or link card was opened from, once its action is done. */
public final class DismissDialogAction implements Function0 {
    public final BottomSheetDialog dialog;
    public final int kind;

    public DismissDialogAction(BottomSheetDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
