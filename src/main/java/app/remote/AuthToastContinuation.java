/*
 * Coroutine body that reports the outcome of an auth request with a long toast on the activity. It
 * captures the activity, the request's result and the email. create copies these into a fresh
 * instance, and invoke builds one and runs its body once with Unit. Which message shows depends
 * only on the captured result, not on the value passed to invokeSuspend.
 */
package app.remote;

import android.content.Context;
import android.widget.Toast;

import com.brivaza.app.AuthActivity;

public final class AuthToastContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AuthActivity activity;
    public final Object $result;
    public final String $email;

    public AuthToastContinuation(AuthActivity authActivity, Object result, String str, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = authActivity;
        this.$result = result;
        this.$email = str;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new AuthToastContinuation(this.activity, this.$result, this.$email, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Builds a fresh copy bound to the caller's continuation and runs the body straight away,
        // returning Unit.
        AuthToastContinuation continuation = (AuthToastContinuation) create(obj, (kotlin.coroutines.Continuation) callerContinuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Only the value passed in is checked here. If it is a failure it is rethrown and no toast
        // shows.
        kotlin.ResultKt.throwOnFailure(obj);
        // A kotlin.Result.Failure result selects the failure message. Any other result shows the message
        // formatted with the email.
        boolean failed = this.$result instanceof kotlin.Result.Failure;
        Context context = this.activity;
        Toast.makeText(context, !failed ? context.getString(2131820592, this.$email) : context.getString(2131820590), 1).show();
        return kotlin.Unit.INSTANCE;
    }
}
