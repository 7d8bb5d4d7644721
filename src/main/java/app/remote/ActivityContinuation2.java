/*
 * Continuation that resumes a suspended MainActivitySessionsKt.runWithSession call for the held
 * activity: invokeSuspend stores the resumed value, flags the label and re-enters runWithSession
 * with this same object, returning its result or suspension marker unchanged.
 */
package app.remote;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import com.brivaza.app.MainActivity;

public final class ActivityContinuation2 extends ContinuationImpl {
    public final MainActivity activity;

    public ActivityContinuation2(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit tells runWithSession this is a resumption rather than a fresh call;
        // by Kotlin's state-machine convention the remaining bits hold the resume point.
        this.label |= Integer.MIN_VALUE;
        Object runWithSession = MainActivitySessionsKt.runWithSession(this.activity, null, this);
        if (runWithSession == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return runWithSession;
        }
        return runWithSession;
    }

    public Function2 function;
    public MainActivity mainActivity;
    public AuthSession owner;
    public Object result;
    public int label;
}
