/*
 * Dialog button listener that asks NodeHostActionsKt.launchRevokeTrustedDevice to revoke
 * credentialId on the consumer's node with the stored session. Only nodeId is read from the
 * consumer, and the pressed button is not checked.
 */
package app.remote;

import android.content.DialogInterface;

import com.brivaza.app.MainActivity;

/** Confirms removing a trusted device of a consumer's node. */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AuthSession session;
    public final CloudAgentConsumer consumer;
    public final String credentialId;

    public DialogConfirmListener(MainActivity activity, AuthSession session, CloudAgentConsumer consumer, String credentialId) {
        this.activity = activity;
        this.session = session;
        this.consumer = consumer;
        this.credentialId = credentialId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NodeHostActionsKt.launchRevokeTrustedDevice(this.activity, this.session, this.consumer.nodeId, this.credentialId);
    }
}
