package app.remote;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

/**
 * Shows a long toast saying the connection cannot be made in the degraded state.
 */
public final class ShowMessageJob extends p1.i_2 implements w1.p_2 {
    public final MainActivity activity;

    public ShowMessageJob(MainActivity mainActivity, n1.d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        return new ShowMessageJob(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowMessageJob) create((G1.s_2) obj, (n1.d_2) obj2)).invokeSuspend(j1.j.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If this throws, no toast is shown.
        RemoteHostUi.rethrowIfFailure(obj);
        MainActivity mainActivity = this.activity;
        UiUtils.showToast(mainActivity, R.string.unable_to_connect_degraded, mainActivity, 1);
        return j1.j.a;
    }
}
