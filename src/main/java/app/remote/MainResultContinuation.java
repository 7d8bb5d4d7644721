/*
 * Coroutine body that applies a request's result on MainActivity. On success it saves the
 * AuthSession to the session store, shows a short toast and recreates the activity. On failure it
 * shows an error toast through UiUtils. create copies the activity and the captured result into a
 * fresh instance, and invoke runs it once with Unit.
 */
package app.remote;

import android.widget.Toast;

import com.brivaza.app.MainActivity;

import app.util.UiUtils;

public final class MainResultContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Object $result;
    public final MainActivity this$0;

    public MainResultContinuation(MainActivity mainActivity, Object result, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.$result = result;
        this.this$0 = mainActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new MainResultContinuation(this.this$0, this.$result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        MainResultContinuation continuation = (MainResultContinuation) create(obj, (kotlin.coroutines.Continuation) callerContinuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // This checks only the value the coroutine was resumed with. The captured result is
        // checked separately below.
        kotlin.ResultKt.throwOnFailure(obj);
        Object result = this.$result;
        // The captured value is a kotlin.Result: a Failure wrapper carries the exception, and any
        // other object is the value itself, which is why it is cast to AuthSession below.
        Throwable exceptionOrNull = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        MainActivity mainActivity = this.this$0;
        if (exceptionOrNull == null) {
            mainActivity.getAuthSessionStore().save((AuthSession) result);
            Toast.makeText(mainActivity, mainActivity.getString(2131820765), 0).show();
            // The activity is recreated only after the session has been saved.
            mainActivity.recreate();
        } else {
            UiUtils.toast(mainActivity, 2131820763, mainActivity, 1);
        }
        return kotlin.Unit.INSTANCE;
    }
}
