/*
 * Coroutine body that reports the outcome of applying a profile to a node, taken from a
 * kotlin.Result value captured at construction. On success it shows a saved or cleared message,
 * refreshes the session and re-renders the host into the given layout and dialog. On failure it
 * shows the exception's message. create copies every captured value into a fresh instance, and
 * invoke builds one and runs it at once.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import androidx.appcompat.app.AlertDialog;
import app.util.UiUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class NodeSelectionHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object result;
    public final MainActivity activity;
    public final String profile;
    public final CloudNodePolicyConsumer summary;
    public final CloudHostSummary owner;
    public final LinearLayout layout;
    public final AlertDialog listener;

    public NodeSelectionHandler(Object obj, MainActivity mainActivity, String profile, CloudNodePolicyConsumer summary, CloudHostSummary owner, LinearLayout layout, AlertDialog listener, Continuation continuation) {
        super(2, continuation);
        this.result = obj;
        this.activity = mainActivity;
        this.profile = profile;
        this.summary = summary;
        this.owner = owner;
        this.layout = layout;
        this.listener = listener;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        MainActivity mainActivity = this.activity;
        String str = this.profile;
        CloudNodePolicyConsumer cloudNodePolicyConsumer = this.summary;
        CloudHostSummary cloudHostSummary = this.owner;
        return new NodeSelectionHandler(this.result, mainActivity, str, cloudNodePolicyConsumer, cloudHostSummary, this.layout, this.listener, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // The argument given to create is ignored; the new instance runs immediately with Unit, so
        // throwOnFailure never fires for it.
        return ((NodeSelectionHandler) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        Object resultValue = this.result;
        // A Failure wrapper carries the exception; any other value counts as success, and its
        // content is not read.
        Throwable th = resultValue instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) resultValue).exception : null;
        MainActivity mainActivity = this.activity;
        if (th == null) {
            // The arguments are the node's title and a role label: the default-role string when
            // profile is exactly "default", otherwise the text from describeRestriction. profile
            // must not be null.
            Object[] objArr = {mainActivity.hostTitle(this.summary), this.profile.equals("default") ? mainActivity.getString(R.string.remote_input_access_role_default) : mainActivity.describeRestriction(this.profile)};
            // The same "default" test chooses the cleared message over the saved one.
            int i = this.profile.equals("default") ? R.string.remote_input_access_policy_cleared : R.string.remote_input_access_policy_saved;
            MainActivity.Companion activityConstants = MainActivity.Companion;
            UiUtils.showFormattedMessage(mainActivity, i, objArr, mainActivity, 0);
            mainActivity.refreshSession(false);
            mainActivity.renderHost(this.owner, this.layout, this.listener);
        } else {
            String message = th.getMessage();
            // A failure without a message falls back to the generic unknown-error text.
            if (message == null) {
                message = mainActivity.getString(R.string.common_unknown_error);
            }
            Object[] messageArgs = {message};
            UiUtils.showFormattedMessage(mainActivity, R.string.remote_input_control_failed, messageArgs, mainActivity, 1);
        }
        return Unit.INSTANCE;
    }
}
