/*
 * Coroutine body that reports the result of sending a node link request. target holds either the
 * resulting NodeLinkRequestItem or a kotlin.Result.Failure. On success it shows request_sent
 * naming the host's title and requests a session refresh. It then runs onDone if one was given, or
 * otherwise re-renders selectedHost into layout. On failure it shows the exception message, or the
 * operation_failed text, inside the error format.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.util.UiUtils;

public final class LayoutUpdateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object target;
    public final MainActivity activity;
    public final CloudHostSummary host;
    /**
     * Optional. When it is null, the success path falls back to re-rendering selectedHost.
     */
    public final Function0 onDone;
    public final CloudHostSummary selectedHost;
    public final LinearLayout layout;

    public LayoutUpdateContinuation(Object target, MainActivity activity, CloudHostSummary host, Function0 onDone, CloudHostSummary selectedHost, LinearLayout layout, Continuation continuation) {
        super(2, continuation);
        this.target = target;
        this.activity = activity;
        this.host = host;
        this.onDone = onDone;
        this.selectedHost = selectedHost;
        this.layout = layout;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Rebuilds the body with all six captured values bound to the new continuation.
        return new LayoutUpdateContinuation(this.target, this.activity, this.host, this.onDone, this.selectedHost, this.layout, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        LayoutUpdateContinuation continuation = (LayoutUpdateContinuation) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        // The body runs immediately and never suspends, so Unit is returned whatever the body
        // produces.
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before target is inspected.
        kotlin.ResultKt.throwOnFailure(result);
        Object target = this.target;
        // Only a Result.Failure is treated as an error. Every other target takes the success
        // branch.
        Throwable th = target instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) target).exception : null;
        MainActivity activity = this.activity;
        if (th == null) {
            // A success value that is not a NodeLinkRequestItem throws ClassCastException here.
            NodeLinkRequestItem request = (NodeLinkRequestItem) target;
            // The message names host. selectedHost is used only for the fallback render below.
            UiUtils.showMessage(activity, R.string.request_sent, new Object[]{this.host.title}, activity, 0);
            MainActivity.Companion constants = MainActivity.Companion;
            // The session refresh is requested before either the callback or the re-render runs.
            activity.refreshSession(false);
            Function0 onDone = this.onDone;
            if (onDone != null) {
                onDone.invoke();
            } else {
                // Used only when no onDone callback was supplied.
                activity.renderHost(this.selectedHost, this.layout, null);
            }
        } else {
            String message = th.getMessage();
            // A null exception message is replaced with the localized operation_failed string, so
            // the error format always gets text.
            if (message == null) {
                message = activity.getString(R.string.operation_failed);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            }
            UiUtils.showMessage(activity, R.string.error_format, new Object[]{message}, activity, 1);
        }
        return Unit.INSTANCE;
    }
}
