/*
 * Coroutine body that reports the outcome of a token operation held in result, a kotlin Result
 * value. On success it shows the saved-token toast with the string value and refreshes the
 * session. On failure it shows the failure toast with the exception's message, or with the generic
 * remote error text when that message is null.
 */
package app.remote;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

public final class ConnectResultJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Object result;
    public final MainActivity activity;

    public ConnectResultJob(MainActivity mainActivity, Object obj, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.result = obj;
        this.activity = mainActivity;
    }

    /**
     * create copies the captured activity and result into a fresh job tied to the given
     * continuation; invoke then runs that copy with Unit as the resumed value.
     */
    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new ConnectResultJob(this.activity, this.result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        return ((ConnectResultJob) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) callerContinuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine itself was resumed with a failure, before any toast is shown.
        kotlin.ResultKt.throwOnFailure(obj);
        // A null from Result.exceptionOrNull takes the success path, where result is cast to String. A
        // result that is not a String would throw there.
        Object res = this.result;
        Throwable failure = res instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) res).exception : null;
        MainActivity mainActivity = this.activity;
        if (failure == null) {
            UiUtils.showFormattedToast(mainActivity, R.string.token_saved, new Object[]{(String) res}, mainActivity, 0);
            MainActivity.Companion companion = MainActivity.Companion;
            // The session is refreshed only after a success, and a failure leaves it untouched.
            mainActivity.refreshSession(false);
        } else {
            String string = failure.getMessage();
            if (string == null) {
                string = mainActivity.getString(R.string.remote_error);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            }
            UiUtils.showFormattedToast(mainActivity, R.string.token_failed, new Object[]{string}, mainActivity, 1);
        }
        return kotlin.Unit.INSTANCE;
    }
}
