/*
 * Coroutine body that reports a failed token save by showing the token_save_failed toast, built
 * from the stored exception's message.
 */
package app.remote;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

public final class ErrorToastJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Exception error;

    /**
     * error must be non-null, because invokeSuspend calls getMessage on it with no check.
     */
    public ErrorToastJob(MainActivity mainActivity, Exception exc, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.error = exc;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new ErrorToastJob(this.activity, this.error, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        return ((ErrorToastJob) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) callerContinuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        String message;
        // Rethrows a failure the coroutine itself was resumed with, before the toast.
        kotlin.ResultKt.throwOnFailure(obj);
        Exception exc = this.error;
        String rawMessage = exc.getMessage();
        MainActivity mainActivity = this.activity;
        // A null message falls back to the generic remote error string, so the toast never reads
        // "null"; an empty message is kept as it is.
        if (rawMessage == null) {
            String string = mainActivity.getString(R.string.remote_error);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            message = string;
        } else {
            message = rawMessage;
        }
        UiUtils.showFormattedToast(mainActivity, R.string.token_save_failed, new Object[]{message}, mainActivity, 1);
        return kotlin.Unit.INSTANCE;
    }
}
