/*
 * Coroutine body that reports the outcome of a connect attempt on MainActivity. The outcome is not
 * passed through invokeSuspend: it is captured up front in target, as either a Unit success or a
 * kotlin.Result.Failure. On success it shows a connected message naming hostName, requests a
 * session refresh and then runs onConnected. On failure it shows the exception message, or a
 * generic operation-failed text, inside the error format.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.util.UiUtils;

public final class ConnectResultContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object target;
    public final MainActivity activity;
    public final String hostName;
    public final MainActivityRefreshTask onConnected;

    public ConnectResultContinuation(Object target, MainActivity activity, String hostName, MainActivityRefreshTask onConnected, Continuation continuation) {
        super(2, continuation);
        this.target = target;
        this.activity = activity;
        this.hostName = hostName;
        this.onConnected = onConnected;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies every captured field into a new instance bound to the given continuation, so each
        // start of the body works on its own instance.
        return new ConnectResultContinuation(this.target, this.activity, this.hostName, this.onConnected, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Runs the body at once on a new instance. The body never suspends, so Unit is returned no
        // matter what the body yields.
        ConnectResultContinuation continuation = (ConnectResultContinuation) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before target is ever examined.
        kotlin.ResultKt.throwOnFailure(result);
        Object target = this.target;
        // Only a Result.Failure counts as failure. Any other value in target takes the success
        // branch.
        Throwable th = target instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) target).exception : null;
        MainActivity activity = this.activity;
        if (th == null) {
            // The success value must be Unit. Any other type throws ClassCastException here.
            Unit unit = (Unit) target;
            UiUtils.showMessage(activity, R.string.connected_to_value, new Object[]{this.hostName}, activity, 0);
            MainActivity.Companion constants = MainActivity.Companion;
            // The session refresh is requested before the onConnected callback runs.
            activity.refreshSession(false);
            this.onConnected.invoke();
        } else {
            String message = th.getMessage();
            // If the exception has no message, the localized operation_failed text is used
            // instead, so the error format always receives a non-null argument.
            if (message == null) {
                message = activity.getString(R.string.operation_failed);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            }
            UiUtils.showMessage(activity, R.string.error_format, new Object[]{message}, activity, 1);
        }
        return Unit.INSTANCE;
    }
}
