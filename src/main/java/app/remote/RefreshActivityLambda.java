/*
 * Coroutine body that refreshes the activity's UI once when it runs. It has no suspension points,
 * so it finishes in a single step.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RefreshActivityLambda extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public RefreshActivityLambda(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RefreshActivityLambda(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Builds a fresh instance bound to the caller's continuation and runs it directly, instead
        // of reusing this one.
        RefreshActivityLambda refreshActivityLambda = (RefreshActivityLambda) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        refreshActivityLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the coroutine was resumed with a failure, this rethrows it before touching the UI.
        ResultKt.throwOnFailure(obj);
        this.activity.refreshUi();
        return Unit.INSTANCE;
    }
}
