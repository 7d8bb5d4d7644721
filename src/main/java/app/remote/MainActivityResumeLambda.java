package app.remote;

import com.brivaza.app.MainActivity;

/**
 * Continuation state for MainActivity.fetchNode. Resuming it calls fetchNode again with null
 * arguments and this object as the state.
 */
public final class MainActivityResumeLambda extends p1.c_2 {
    public Object result;
    public int label;
    public final MainActivity this$0;

    public MainActivityResumeLambda(MainActivity mainActivity, p1.c_2 continuation) {
        super(continuation);
        this.this$0 = mainActivity;
    }

    @Override
    public final Object invokeSuspend(java.lang.Object obj) {
        this.result = obj;
        // Flags that fetchNode is being resumed rather than called anew
        this.label |= Integer.MIN_VALUE;
        java.lang.Object outcome = MainActivity.fetchNode(this.this$0, (String) null, (String) null, this);
        // A suspension marker is passed up unchanged. Any other outcome is wrapped in j1.f_2.
        if (outcome == o1.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new j1.f_2(outcome);
    }
}
