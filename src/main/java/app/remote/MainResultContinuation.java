package app.remote;

import android.widget.Toast;

import com.brivaza.app.MainActivity;

import util.StringUtilsKt;

/**
 * Applies a finished sign-in result on the activity: it saves the session and recreates, or shows
 * a failure toast.
 */
public final class MainResultContinuation extends p1.i_2 implements w1.p_2 {
    public final Object $result;
    public final MainActivity this$0;

    public MainResultContinuation(MainActivity mainActivity, Object result, n1.d_2 continuation) {
        super(2, continuation);
        this.$result = result;
        this.this$0 = mainActivity;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        return new MainResultContinuation(this.this$0, this.$result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        MainResultContinuation continuation = (MainResultContinuation) create(obj, (n1.d_2) obj2);
        j1.j unit = j1.j.a;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RemoteHostUi.rethrowIfFailure(obj);
        Object result = this.$result;
        Throwable exceptionOrNull = j1.f_2.a(result);
        MainActivity mainActivity = this.this$0;
        // A null exception means result holds the AuthSession, and only then is it cast and saved.
        if (exceptionOrNull == null) {
            mainActivity.getAuthSessionStore().save((AuthSession) result);
            Toast.makeText(mainActivity, mainActivity.getString(2131820765), 0).show();
            // Recreate runs after the save so the rebuilt activity reads the new session from the
            // store.
            mainActivity.recreate();
        } else {
            StringUtilsKt.toast(mainActivity, 2131820763, mainActivity, 1);
        }
        return j1.j.a;
    }
}
