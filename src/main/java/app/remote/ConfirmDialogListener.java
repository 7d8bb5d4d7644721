package app.remote;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

import java.util.List;

import kotlin.Pair;

/**
 * The confirm button of the host dialogs, selected by kind: 0 reboot into a boot entry,
 * 2 reset the host's cloud identity, 3 the chosen access policy, 4 revoke an agent
 * token, 1 the rename field's new label.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object target;
    public final Object extra;

    public ConfirmDialogListener(MainActivity activity, Object target, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.extra = extra;
    }

    public ConfirmDialogListener(EditText input, MainActivity activity, CloudHostSummary host) {
        this(activity, host, input, 1);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                NodeHostActionsKt.launchReboot(this.activity, (CloudHostSummary) this.target, (NodeBootEntry) this.extra);
                return;
            case 1:
                NodeHostActionsKt.launchRename(this.activity, (CloudHostSummary) this.target, ((EditText) this.extra).getText().toString());
                return;
            case 2:
                NodeHostActionsKt.launchResetIdentity(this.activity, (CloudHostSummary) this.target, (LinearLayout) this.extra);
                return;
            case 3: {
                // The option list is (key, label); which is the chosen one.
                dialog.dismiss();
                String policy = (String) ((Pair) ((List) this.extra).get(which)).getFirst();
                NodeHostActionsKt.launchPolicyChoice(this.activity, (CloudAgentConsumer) this.target, policy);
                return;
            }
            default:
                NodeHostActionsKt.launchRevokeAgentToken(this.activity, (AuthSession) this.target, (AgentAccountToken) this.extra);
                return;
        }
    }
}
