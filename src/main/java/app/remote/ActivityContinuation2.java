package app.remote;

import com.brivaza.app.MainActivity;

public final class ActivityContinuation2 extends p1.c_2 {
    public final MainActivity activity;

    public ActivityContinuation2(MainActivity mainActivity, n1.d_2 continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resume, so runWithSession continues from its saved label
        // instead of starting over.
        this.label |= Integer.MIN_VALUE;
        Object runWithSession = this.activity.runWithSession(null, this);
        // A suspension is passed straight back to the caller.
        if (runWithSession == o1.a_2.COROUTINE_SUSPENDED) {
            return runWithSession;
        }
        return new j1.f_2(runWithSession);
    }

    public w1.p_2 function;
    public MainActivity mainActivity;
    public AuthSession owner;
    public Object result;
    public int label;
}
