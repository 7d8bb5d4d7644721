/*
 * Runs as a coroutine body to report how a link-request decision turned out. The captured outcome
 * is either a kotlin.Result failure or a LinkRequestSnapshot. A failure shows an error message and
 * stops. A success shows a snackbar naming the peer and the decision, refreshes the session, and
 * then runs the done callback or re-renders the host in the dialog. create copies every captured
 * field into a new instance bound to the given continuation.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import app.util.UiUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DecisionResultHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The raw Result value, whose failure is detected with an instanceof check on Result.Failure.
     */
    public final Object outcome;
    public final String decision;
    public final MainActivity activity;
    public final NodeLinkRequestItem request;
    /**
     * May be null, and that decides between the callback and renderHost at the end.
     */
    public final Function0 onDone;
    public final CloudHostSummary host;
    public final LinearLayout container;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DecisionResultHandler(Object outcome, String str, MainActivity mainActivity, NodeLinkRequestItem nodeLinkRequestItem, Function0 doneCallback, CloudHostSummary cloudHostSummary, LinearLayout linearLayout, androidx.appcompat.app.AlertDialog alertDialog, Continuation continuation) {
        super(2, continuation);
        this.outcome = outcome;
        this.decision = str;
        this.activity = mainActivity;
        this.request = nodeLinkRequestItem;
        this.onDone = doneCallback;
        this.host = cloudHostSummary;
        this.container = linearLayout;
        this.dialog = alertDialog;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DecisionResultHandler(this.outcome, this.decision, this.activity, this.request, this.onDone, this.host, this.container, this.dialog, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Creates a fresh copy and runs its body once with Unit. The body has no suspension point,
        // so the result is always Unit.
        DecisionResultHandler handler = (DecisionResultHandler) create((kotlinx.coroutines.CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        handler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Throws if the value this body is resumed with is itself a failure, which is separate
        // from the captured outcome.
        kotlin.ResultKt.throwOnFailure(obj);
        Object outcomeValue = this.outcome;
        Throwable failure = outcomeValue instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcomeValue).exception : null;
        MainActivity mainActivity = this.activity;
        if (failure != null) {
            String message = failure.getMessage();
            // A failure with no message falls back to the unknown_error string.
            if (message == null) {
                message = mainActivity.getString(R.string.unknown_error);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            }
            UiUtils.showMessage(mainActivity, R.string.network_decision_failed, new Object[]{message}, mainActivity, 1);
            return Unit.INSTANCE;
        }
        // Any outcome that is not a failure is cast here, and a different type throws
        // ClassCastException.
        LinkRequestSnapshot linkRequestSnapshot = (LinkRequestSnapshot) outcomeValue;
        String str = this.decision;
        // Maps "accept", "reject" and "block" to localized labels, and shows any other decision
        // string as it is. For example, "mute" appears verbatim.
        String string = str.equals("accept") ? mainActivity.getString(R.string.decision_accepted_label) : str.equals("reject") ? mainActivity.getString(R.string.decision_rejected_label) : str.equals("block") ? mainActivity.getString(2131821185) : str;
        kotlin.jvm.internal.Intrinsics.checkNotNull(string);
        // Uses the peer node name unless it is blank, then the requester's name. For example, a
        // peer name of "  " and a requester name of "desk" gives "desk".
        String updatedSummary = mainActivity.getString(R.string.pc_network_updated_summary, kotlin.text.StringsKt.isBlank(this.request.peerNodeName) ? this.request.requesterNodeName : this.request.peerNodeName, string);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(updatedSummary, "getString(...)");
        MainActivity.Companion companion = MainActivity.Companion;
        mainActivity.showSnackbar(0, updatedSummary);
        // The session refresh runs before both the callback path and the re-render path.
        mainActivity.refreshSession(false);
        Function0 doneCallback = this.onDone;
        if (doneCallback != null) {
            doneCallback.invoke();
        } else {
            mainActivity.renderHost(this.host, this.container, this.dialog);
        }
        return Unit.INSTANCE;
    }
}
