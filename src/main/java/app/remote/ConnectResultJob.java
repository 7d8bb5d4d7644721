package app.remote;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

/**
 * Reports the outcome of a token request.
 */
public final class ConnectResultJob extends p1.i_2 implements w1.p_2 {
    public final Object result;
    public final MainActivity activity;

    public ConnectResultJob(MainActivity mainActivity, Object obj, n1.d_2 continuation) {
        super(2, continuation);
        this.result = obj;
        this.activity = mainActivity;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        return new ConnectResultJob(this.activity, this.result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ConnectResultJob) create((G1.s_2) obj, (n1.d_2) obj2)).invokeSuspend(j1.j.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RemoteHostUi.rethrowIfFailure(obj);
        // A null value from j1.f_2.a takes the success path, where result is cast to String. A
        // result that is not a String would throw there.
        Object res = this.result;
        Throwable failure = j1.f_2.a(res);
        MainActivity mainActivity = this.activity;
        if (failure == null) {
            UiUtils.showFormattedToast(mainActivity, R.string.token_saved, new Object[]{(String) res}, mainActivity, 0);
            MainCompanion companion = MainActivity.cacheStore;
            // The session is refreshed only after a success.
            mainActivity.refreshSession(false);
        } else {
            String string = failure.getMessage();
            // A failure without a message falls back to remote_error.
            if (string == null) {
                string = mainActivity.getString(R.string.remote_error);
                x1.h_2.d(string, "getString(...)");
            }
            UiUtils.showFormattedToast(mainActivity, R.string.token_failed, new Object[]{string}, mainActivity, 1);
        }
        return j1.j.a;
    }
}
