/*
 * Fills a LinearLayout with action buttons for a cloud host's detail dialog, acting as a
 * one-argument Kotlin function. The first constructor takes a mode of 0 or 1 with a single policy
 * consumer, and the second fixes mode 2 with a policy snapshot and a list. Every click listener it
 * attaches captures the same activity, host, container and dialog. invoke always returns Unit.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import app.util.UiUtils;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CardBuilder implements Function1 {
    /**
     * 0 builds an approve, reject, edit and disconnect row, 1 builds an edit, disconnect, reset
     * and remove row, and any other value builds the pending-request summary chips.
     */
    public final int mode;
    /**
     * Holds a CloudNodePolicyConsumer in modes 0 and 1 and a CloudNodePoliciesSnapshot, possibly
     * null, otherwise, and invoke casts it according to the mode.
     */
    public final Object subject;
    public final MainActivity activity;
    public final CloudHostSummary host;
    /**
     * A LinearLayout in modes 0 and 1, and a List in the last mode, where only its size is read.
     */
    public final Object container;
    /**
     * An AlertDialog for modes 0 and 1 and a BottomSheetDialog for the last mode, stored as their
     * common AppCompatDialog supertype.
     */
    public final androidx.appcompat.app.AppCompatDialog dialog;

    public CardBuilder(int mode, LinearLayout linearLayout, MainActivity mainActivity, CloudHostSummary cloudHostSummary, CloudNodePolicyConsumer cloudNodePolicyConsumer, androidx.appcompat.app.AlertDialog alertDialog) {
        this.mode = mode;
        this.subject = cloudNodePolicyConsumer;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.container = linearLayout;
        this.dialog = alertDialog;
    }

    /**
     * Always routes invoke to its default branch, because the mode is fixed at 2.
     */
    public CardBuilder(MainActivity mainActivity, CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot, List list, com.google.android.material.bottomsheet.BottomSheetDialog confirmDialog, CloudHostSummary cloudHostSummary) {
        this.mode = 2;
        this.activity = mainActivity;
        this.subject = cloudNodePoliciesSnapshot;
        this.container = list;
        this.dialog = confirmDialog;
        this.host = cloudHostSummary;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                // obj is the row being filled, and any other type fails this cast.
                LinearLayout actionRow = (LinearLayout) obj;
                MainActivity.Companion companion = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionRow, "actionRow");
                CloudNodePolicyConsumer cloudNodePolicyConsumer = (CloudNodePolicyConsumer) this.subject;
                MainActivity mainActivity = this.activity;
                LinearLayout container = (LinearLayout) this.container;
                androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) this.dialog;
                // Both conditions must hold, so a pending consumer without a request id gets no
                // approve or reject control.
                if (kotlin.jvm.internal.Intrinsics.areEqual(cloudNodePolicyConsumer.requestStatus, "pending") && cloudNodePolicyConsumer.legacyActions.requestId != null) {
                    View view = UiUtils.createButton(mainActivity, R.string.pc_approve_action, "getString(...)", false);
                    // PairRequestClickListener modes 1 and 2 serve the approve button and the
                    // reject badge, with identical captured values.
                    view.setOnClickListener(new PairRequestClickListener(1, container, mainActivity, this.host, cloudNodePolicyConsumer, alertDialog));
                    actionRow.addView(view);
                    String rejectLabel = mainActivity.getString(R.string.pc_reject_action);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(rejectLabel, "getString(...)");
                    // Reject is built as a badge, passing true as the second argument, while
                    // approve is a regular button.
                    TextView createBadge = mainActivity.createBadge(rejectLabel, true);
                    createBadge.setOnClickListener(new PairRequestClickListener(2, container, mainActivity, this.host, cloudNodePolicyConsumer, alertDialog));
                    actionRow.addView(createBadge);
                }
                // A null consumer id skips edit and disconnect, leaving at most the approve and
                // reject pair.
                String editConsumerId = cloudNodePolicyConsumer.getConsumerId();
                if (editConsumerId != null) {
                    TextView textView = UiUtils.createButton(mainActivity, R.string.pc_actions_edit, "getString(...)", false);
                    // ConsumerPolicyClickListener gets mode 1 here and mode 0 in the consumer-row
                    // branch.
                    textView.setOnClickListener(new ConsumerPolicyClickListener(mainActivity, textView, this.host, cloudNodePolicyConsumer, editConsumerId, container, alertDialog, 1));
                    actionRow.addView(textView);
                    // Disconnect is added only while isLiveConnection reports the consumer as
                    // live.
                    if (MainActivity.isLiveConnection(cloudNodePolicyConsumer)) {
                        View button = UiUtils.createButton(mainActivity, R.string.pc_disconnect_action, "getString(...)", false);
                        button.setOnClickListener(new ActionClickListener(mainActivity, this.host, cloudNodePolicyConsumer, editConsumerId, container, alertDialog, 2));
                        actionRow.addView(button);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                LinearLayout consumerRow = (LinearLayout) obj;
                MainActivity.Companion companion2 = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(consumerRow, "actionRow");
                CloudNodePolicyConsumer policyConsumer = (CloudNodePolicyConsumer) this.subject;
                MainActivity mainScreen = this.activity;
                LinearLayout consumerContainer = (LinearLayout) this.container;
                androidx.appcompat.app.AlertDialog consumerDialog = (androidx.appcompat.app.AlertDialog) this.dialog;
                // A null id skips edit, disconnect and reset, but the remove button below can
                // still appear.
                String consumerId = policyConsumer.getConsumerId();
                if (consumerId != null) {
                    TextView editAction = UiUtils.createButton(mainScreen, R.string.pc_actions_edit, "getString(...)", false);
                    editAction.setOnClickListener(new ConsumerPolicyClickListener(mainScreen, editAction, this.host, policyConsumer, consumerId, consumerContainer, consumerDialog, 0));
                    consumerRow.addView(editAction);
                    if (MainActivity.isLiveConnection(policyConsumer)) {
                        View disconnectAction = UiUtils.createButton(mainScreen, R.string.pc_disconnect_action, "getString(...)", false);
                        disconnectAction.setOnClickListener(new ActionClickListener(mainScreen, this.host, policyConsumer, consumerId, consumerContainer, consumerDialog, 0));
                        consumerRow.addView(disconnectAction);
                    }
                    // Reset appears only when the policy source is exactly "stored".
                    if (kotlin.jvm.internal.Intrinsics.areEqual(policyConsumer.policySource, "stored")) {
                        View resetAction = UiUtils.createButton(mainScreen, R.string.pc_actions_reset, "getString(...)", false);
                        resetAction.setOnClickListener(new ActionClickListener(mainScreen, this.host, policyConsumer, consumerId, consumerContainer, consumerDialog, 1));
                        consumerRow.addView(resetAction);
                    }
                }
                CloudNodePolicyLegacyActions cloudNodeLinkActions = policyConsumer.legacyActions;
                // Remove needs both the revoke flag and a non-null credential id, and it is the
                // only button here created with true as the last createButton argument.
                if (cloudNodeLinkActions.canRevokeTrustedDevice && cloudNodeLinkActions.credentialId != null) {
                    View removeAction = UiUtils.createButton(mainScreen, R.string.pc_remove_pc_action, "getString(...)", true);
                    // This five-argument PairRequestClickListener constructor takes no mode
                    // number.
                    removeAction.setOnClickListener(new PairRequestClickListener(consumerContainer, mainScreen, this.host, policyConsumer, consumerDialog));
                    consumerRow.addView(removeAction);
                }
                return Unit.INSTANCE;
            }
            default: {
                LinearLayout buildCloudDetailCard = (LinearLayout) obj;
                MainActivity mainScreen = this.activity;
                CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot = (CloudNodePoliciesSnapshot) this.subject;
                com.google.android.material.bottomsheet.BottomSheetDialog confirmDialog = (com.google.android.material.bottomsheet.BottomSheetDialog) this.dialog;
                CloudHostSummary cardHost = this.host;
                MainActivity.Companion companion3 = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buildCloudDetailCard, "$this$buildCloudDetailCard");
                // A null snapshot also makes the request summary null.
                NodeLinkRequestSummary nodeLinkRequestSummary = cloudNodePoliciesSnapshot != null ? cloudNodePoliciesSnapshot.linkRequestSummary : null;
                // The pending count comes from the snapshot's summary when there is one, otherwise
                // from the list size. For example, a null snapshot with a three-item list shows 3.
                int i = nodeLinkRequestSummary != null ? nodeLinkRequestSummary.pending : ((List) this.container).size();
                TextView[] textViewArr = new TextView[2];
                String string = mainScreen.getString(R.string.pc_pending_requests_summary, Integer.valueOf(i));
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                textViewArr[0] = mainScreen.createBadge(string, false);
                // The auto-pair toggle button gets no click listener in this method.
                textViewArr[1] = UiUtils.createButton(mainScreen, R.string.pc_toggle_auto_pair, "getString(...)", false);
                buildCloudDetailCard.addView(mainScreen.createChipRow(textViewArr));
                String allowOnceLabel = mainScreen.getString(R.string.pc_allow_once_action);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(allowOnceLabel, "getString(...)");
                TextView allowOnceBadge = mainScreen.createBadge(allowOnceLabel, false);
                // ItemActionListener modes 2 and 3 back allow-once and block, and both share the
                // bottom sheet and host.
                allowOnceBadge.setOnClickListener(new ItemActionListener(mainScreen, confirmDialog, cardHost, 2));
                String blockLabel = mainScreen.getString(R.string.pc_block_action);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(blockLabel, "getString(...)");
                TextView blockBadge = mainScreen.createBadge(blockLabel, false);
                blockBadge.setOnClickListener(new ItemActionListener(mainScreen, confirmDialog, cardHost, 3));
                // The summary chip row is added first and the allow-once and block row second.
                buildCloudDetailCard.addView(mainScreen.createChipRow(allowOnceBadge, blockBadge));
                return Unit.INSTANCE;
            }
        }
    }
}
