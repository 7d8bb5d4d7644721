/*
 * Coroutine body that shows a long Toast on AuthActivity about an earlier result, picking one of
 * two string resources by whether that captured result is a kotlin.Result failure. invoke builds a
 * fresh copy through create and runs invokeSuspend on it at once, because the body never suspends.
 */
package app.remote;

import android.widget.Toast;

import com.brivaza.app.AuthActivity;

public final class AuthToastLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AuthActivity activity;
    public final java.lang.Object $result;

    public AuthToastLambda(AuthActivity authActivity, java.lang.Object obj, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.$result = obj;
        this.activity = authActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(java.lang.Object obj, kotlin.coroutines.Continuation continuation) {
        return new AuthToastLambda(this.activity, this.$result, continuation);
    }

    @Override
    public final java.lang.Object invoke(Object obj, Object callerContinuation) {
        AuthToastLambda authToastLambda = (AuthToastLambda) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) callerContinuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        authToastLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object obj) {
        // Rethrows if this coroutine was itself resumed with a failure, so no Toast is shown in
        // that case.
        kotlin.ResultKt.throwOnFailure(obj);
        int i = 2131820613;
        // A kotlin.Result.Failure result selects the alternative string. Any other result keeps the default
        // string.
        if ((this.$result instanceof kotlin.Result.Failure)) {
            i = 2131820612;
        }
        // Length 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, this.activity.getString(i), 1).show();
        return kotlin.Unit.INSTANCE;
    }
}
