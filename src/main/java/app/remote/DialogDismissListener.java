package app.remote;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final G1.e_2 dialog;

    public DialogDismissListener(G1.e_2 continuation, int i) {
        this.kind = i;
        this.dialog = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both kinds behave the same: the dialog answers false.
        switch (this.kind) {
            case 0:
                {
                    G1.e_2 continuation = this.dialog;
                    // Resume only while the continuation state is a G1.g0_2. Once it has left that
                    // state, the click is ignored.
                    if (G1.e_2.h.get(continuation) instanceof G1.g0_2) {
                        continuation.resumeWith(Boolean.FALSE);
                    }
                    return;
                }
            default:
                {
                    G1.e_2 continuation = this.dialog;
                    if (G1.e_2.h.get(continuation) instanceof G1.g0_2) {
                        continuation.resumeWith(Boolean.FALSE);
                    }
                    return;
                }
        }
    }
}
