/*
 * Dialog button listener that finishes a suspended coroutine by resuming its continuation with
 * false. Both kind values take the same path, so the kind passed in does not change the outcome.
 */
package app.remote;

import android.content.DialogInterface;
import kotlinx.coroutines.CancellableContinuation;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds the continuation to resume. The dialog and button index passed to onClick are not
     * used.
     */
    public final CancellableContinuation dialog;

    public DialogDismissListener(CancellableContinuation continuation, int i) {
        this.kind = i;
        this.dialog = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                {
                    CancellableContinuation continuation = this.dialog;
                    // Resume only while the continuation is still active. Once it is no longer active,
                    // the click is ignored.
                    if (continuation.isActive()) {
                        continuation.resumeWith(Boolean.FALSE);
                    }
                    return;
                }
            default:
                {
                    CancellableContinuation continuation = this.dialog;
                    if (continuation.isActive()) {
                        continuation.resumeWith(Boolean.FALSE);
                    }
                    return;
                }
        }
    }
}
