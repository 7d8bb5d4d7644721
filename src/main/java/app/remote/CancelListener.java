/*
 * Resumes a waiting coroutine with false when the dialog is cancelled, for example by the back
 * button, so the suspended caller receives false.
 */
package app.remote;

import android.content.DialogInterface;
import kotlinx.coroutines.CancellableContinuation;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final CancellableContinuation $continuation;

    public CancelListener(CancellableContinuation continuation) {
        this.$continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        CancellableContinuation continuation = this.$continuation;
        // Skipped once the continuation is no longer active.
        if (continuation.isActive()) {
            continuation.resumeWith(Boolean.FALSE);
        }
    }
}
