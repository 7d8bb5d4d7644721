package app.remote;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import com.brivaza.app.MainActivity;

/**
 * Continuation state for MainActivity.fetchNode. Resuming it calls fetchNode again with null
 * arguments and this object as the state.
 */
public final class MainActivityResumeLambda extends ContinuationImpl {
    public Object result;
    public int label;
    public final MainActivity activity;

    public MainActivityResumeLambda(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(java.lang.Object obj) {
        this.result = obj;
        // Flags that fetchNode is being resumed rather than called anew
        this.label |= Integer.MIN_VALUE;
        java.lang.Object outcome = MainActivity.fetchNode(this.activity, (AuthSession) null, (String) null, this);
        // A suspension marker is passed up unchanged. Any other outcome is already the Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return outcome;
    }
}
