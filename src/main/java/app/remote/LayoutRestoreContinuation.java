/*
 * Coroutine body that reports the outcome of a layout restore to the user on MainActivity. The
 * outcome sits in $host as a Kotlin Result value. On success it shows a restored message naming
 * the host, refreshes the session and re-renders the host into the captured layout and dialog. On
 * failure it shows the error text, falling back to the app name. create copies the captured
 * references into a new instance, so each run starts from the same inputs.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.util.UiUtils;
import androidx.appcompat.app.AlertDialog;

public final class LayoutRestoreContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AlertDialog $callback;
    public final CloudHostSummary $config;
    /**
     * Holds either a success value or a Result.Failure wrapper; invokeSuspend tells the two apart
     * by type.
     */
    public final Object $host;
    public final LinearLayout $layout;
    public final MainActivity activity;
    public final CloudNodePolicyConsumer token;

    public LayoutRestoreContinuation(Object host, MainActivity mainActivity, CloudNodePolicyConsumer cloudNodePolicyConsumer, CloudHostSummary cloudHostSummary, LinearLayout linearLayout, AlertDialog actionButton, Continuation continuation) {
        // Arity 2 matches the (scope, continuation) pair that invoke receives.
        super(2, continuation);
        this.activity = mainActivity;
        this.token = cloudNodePolicyConsumer;
        this.$host = host;
        this.$config = cloudHostSummary;
        this.$layout = linearLayout;
        this.$callback = actionButton;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LayoutRestoreContinuation(this.$host, this.activity, this.token, this.$config, this.$layout, this.$callback, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each invoke builds a new instance through create and runs it straight away with Unit as
        // the resume value.
        return ((LayoutRestoreContinuation) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        // Rethrows if the resume value itself is a failure, before $host is examined.
        kotlin.ResultKt.throwOnFailure(value);
        Object result = this.$host;
        // Only a Result.Failure yields an exception, and any other value counts as success and
        // leaves error null.
        Throwable error = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        MainActivity mainActivity = this.activity;
        if (error == null) {
            // The cast throws ClassCastException if the success value is not a
            // CloudNodePoliciesSnapshot.
            CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot = (CloudNodePoliciesSnapshot) result;
            MainActivity.Companion companion = MainActivity.Companion;
            UiUtils.showMessage(mainActivity, R.string.only_alert_video_layout_restored, new Object[]{mainActivity.hostTitle(this.token)}, mainActivity, 0);
            // The confirmation is shown first, then the session is refreshed, and then the host is
            // rendered again with the captured config, layout and dialog.
            mainActivity.refreshSession(false);
            mainActivity.renderHost(this.$config, this.$layout, this.$callback);
        } else {
            String message = error.getMessage();
            // An exception with no message falls back to the app name string, so the failure alert
            // always has text to insert.
            if (message == null) {
                message = mainActivity.getString(R.string.app_name);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            }
            UiUtils.showMessage(mainActivity, R.string.only_alert_video_layout_restore_failed, new Object[]{message}, mainActivity, 1);
        }
        return Unit.INSTANCE;
    }
}
