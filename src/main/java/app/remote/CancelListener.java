package app.remote;

import android.content.DialogInterface;

/**
 * Resumes the waiting continuation with false when the dialog is cancelled.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final G1.e_2 $continuation;

    public CancelListener(G1.e_2 continuation) {
        this.$continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        G1.e_2 continuation = this.$continuation;
        // Skipped once the continuation has left the G1.g0_2 state.
        if (G1.e_2.h.get(continuation) instanceof G1.g0_2) {
            continuation.resumeWith(Boolean.FALSE);
        }
    }
}
