/*
 * Click handler that opens the consumer policy editor for one host and consumer. It captures the
 * label view, host, consumer, key, container layout and dialog at construction. Whatever option it
 * holds, a click reaches MainActivity.editConsumerPolicy with those same six values.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaza.app.MainActivity;

public final class ConsumerPolicyClickListener implements View.OnClickListener {
    /**
     * Selects the switch branch, but option 0 and every other value lead to the identical call.
     */
    public final int option;
    public final MainActivity activity;
    public final TextView labelView;
    public final CloudHostSummary host;
    public final CloudNodePolicyConsumer consumer;
    public final String key;
    public final LinearLayout container;
    /**
     * The dialog, container and label view are handed on unchanged, and this listener reads no
     * state from them.
     */
    public final androidx.appcompat.app.AlertDialog dialog;

    public ConsumerPolicyClickListener(MainActivity activity, TextView labelView, CloudHostSummary host, CloudNodePolicyConsumer consumer, String key, LinearLayout container, androidx.appcompat.app.AlertDialog dialog, int index) {
        this.option = index;
        this.activity = activity;
        this.labelView = labelView;
        this.host = host;
        this.consumer = consumer;
        this.key = key;
        this.container = container;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.option) {
            case 0:
                {
                    MainActivity.Companion companion = MainActivity.Companion;
                    TextView labelView = this.labelView;
                    String key = this.key;
                    LinearLayout container = this.container;
                    androidx.appcompat.app.AlertDialog dialog = this.dialog;
                    this.activity.editConsumerPolicy(labelView, this.host, this.consumer, key, container, dialog);
                    return;
                }
            default:
                {
                    MainActivity.Companion companion = MainActivity.Companion;
                    TextView labelView = this.labelView;
                    String key = this.key;
                    LinearLayout container = this.container;
                    androidx.appcompat.app.AlertDialog dialog = this.dialog;
                    this.activity.editConsumerPolicy(labelView, this.host, this.consumer, key, container, dialog);
                    return;
                }
        }
    }
}
