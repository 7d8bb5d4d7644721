/*
 * Coroutine body that shows the unable_to_connect_degraded toast on the activity. It holds no
 * other state, and create copies only the activity into each new job.
 */
package app.remote;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ShowMessageJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ShowMessageJob(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowMessageJob(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        return ((ShowMessageJob) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure the coroutine itself was resumed with is rethrown before anything is shown.
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        // The message is a fixed string resource with no formatting arguments.
        UiUtils.showToast(mainActivity, R.string.unable_to_connect_degraded, mainActivity, 1);
        return Unit.INSTANCE;
    }
}
