/*
 * Coroutine body that leaves the splash screen: it starts the captured target intent and then
 * finishes the splash activity. create rebuilds it with the same activity and intent for a new
 * continuation, and invoke runs it at once and returns Unit.
 */
package app.remote;

import android.content.Intent;

import com.brivaza.app.SplashActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SplashStartRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SplashActivity $this_launch;
    public final Intent $target;

    public SplashStartRunner(SplashActivity splashActivity, Intent intent, Continuation continuation) {
        super(2, continuation);
        this.$this_launch = splashActivity;
        this.$target = intent;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SplashStartRunner(this.$this_launch, this.$target, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        SplashStartRunner splashStartRunner = (SplashStartRunner) create(p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        splashStartRunner.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Intent target = this.$target;
        SplashActivity splashActivity = this.$this_launch;
        // The next screen is started before finish() is called. Finishing removes the splash from
        // the back stack, so Back does not return to it.
        splashActivity.startActivity(target);
        splashActivity.finish();
        return Unit.INSTANCE;
    }
}
