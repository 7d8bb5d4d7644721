/*
 * Dialog listener whose kind decides how subject and payload are read. Kind 0 reads an email from
 * a text field and starts a forgot-password request. Kind 1 starts a resend-verification request
 * for a stored email. Kind 2 takes the tapped entry from a token list and asks for confirmation.
 * Any other kind drops a pending knock on the host and cancels its notification.
 */
package app.remote;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.brivaza.app.AuthActivity;
import com.brivaza.app.MainActivity;
import com.brivaza.app.host.HostActivity;

import java.util.List;

import app.host.server.HostServer;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds the text field, email, MainActivity or HostActivity, depending on kind.
     */
    public final Object subject;
    /**
     * Holds the AuthActivity, the token list or the knock's request id, depending on kind.
     */
    public final Object payload;

    public DialogClickListener(KeyEvent.Callback callback, Object obj, int kind) {
        this.kind = kind;
        this.subject = callback;
        this.payload = obj;
    }

    /**
     * Always builds kind 1, putting the email in subject and the activity in payload, the same
     * layout kind 0 uses.
     */
    public DialogClickListener(AuthActivity authActivity, String str) {
        this.kind = 1;
        this.payload = authActivity;
        this.subject = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object obj = this.payload;
        Object subjectValue = this.subject;
        switch (this.kind) {
            case 0: {
                Editable text = ((TextInputEditText) subjectValue).getText();
                // Trimmed so surrounding spaces are not sent. Null text becomes empty and is then
                // caught by the blank check.
                String email = text != null ? StringsKt.trim(text.toString()).toString() : "";
                boolean blank = StringsKt.isBlank(email);
                AuthActivity authActivity = (AuthActivity) obj;
                // A blank email shows a toast instead of launching the request.
                if (blank) {
                    Toast.makeText(authActivity, authActivity.getString(2131820580), 1).show();
                } else {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(authActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ForgotPasswordRequest(email, authActivity, null));
                }
                return;
            }
            case 1: {
                AuthActivity resendActivity = (AuthActivity) obj;
                String resendEmail = (String) subjectValue;
                // isBlank rejects empty and whitespace-only emails. Any other value is sent as
                // stored.
                if (StringsKt.isBlank(resendEmail)) {
                    Toast.makeText(resendActivity, resendActivity.getString(2131820580), 1).show();
                } else {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(resendActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ResendVerificationRequest(resendEmail, resendActivity, null));
                }
                return;
            }
            case 2: {
                // For a list dialog, which is the tapped row's index, so payload must list the
                // tokens in the order the dialog shows them.
                AgentAccountToken agentAccountToken = (AgentAccountToken) ((List) obj).get(which);
                MainActivity mainActivity = (MainActivity) subjectValue;
                // If no session is saved, nothing happens and no confirmation appears.
                AuthSession load = mainActivity.getAuthSessionStore().load();
                if (load != null) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                    builder.setTitle(2131820956);
                    builder.setMessage(2131820957);
                    // The confirm button passes the loaded session and the chosen token on to
                    // ConfirmDialogListener kind 4.
                    builder.setPositiveButton(2131820956, new ConfirmDialogListener(mainActivity, load, agentAccountToken, 4));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                return;
            }
            default: {
                HostActivity hostActivity = (HostActivity) subjectValue;
                HostServer hostServer = hostActivity.hostServer;
                String requestId = (String) obj;
                if (hostServer != null) {
                    hostServer.pendingKnocks.remove(requestId);
                }
                // The knock notification is cancelled even when no host server exists.
                hostActivity.cancelKnockNotification(requestId);
                return;
            }
        }
    }
}
