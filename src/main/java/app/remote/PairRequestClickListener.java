/*
 * Turns a click on a consumer card button into a PairingActionTask for that card's host and
 * consumer; the stored kind picks the action code the task receives. The same listener class
 * serves every button, each built with its own kind.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivaza.app.MainActivity;

/**
 * Buttons of a consumer card: kind 1 approves and 2 rejects its pairing request; kind 0
 * removes the trusted device after a confirmation.
 */
public final class PairRequestClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout container;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final CloudNodePolicyConsumer consumer;
    public final AlertDialog dialog;

    public PairRequestClickListener(int kind, LinearLayout container, MainActivity activity, CloudHostSummary host, CloudNodePolicyConsumer consumer, AlertDialog dialog) {
        this.kind = kind;
        this.container = container;
        this.activity = activity;
        this.host = host;
        this.consumer = consumer;
        this.dialog = dialog;
    }

    /**
     * Without a kind, the listener gets kind 0, which lands in the default branch.
     */
    public PairRequestClickListener(LinearLayout container, MainActivity activity, CloudHostSummary host, CloudNodePolicyConsumer consumer, AlertDialog dialog) {
        this(0, container, activity, host, consumer, dialog);
    }

    @Override
    public final void onClick(View view) {
        // The agent is rebuilt from host and consumer on every click, so it carries the consumer's
        // current request and credential ids.
        CloudAgentConsumer agent = NodeHostActionsKt.agentConsumer(this.host, this.consumer);
        // Kind 1 passes code 0, kind 2 passes code 2, and any other kind, 0 included, passes code
        // 4.
        switch (this.kind) {
            case 1:
                new PairingActionTask(this.activity, agent, 0).invoke();
                return;
            case 2:
                new PairingActionTask(this.activity, agent, 2).invoke();
                return;
            default:
                new PairingActionTask(this.activity, agent, 4).invoke();
                return;
        }
    }
}
