/*
 * Coroutine body that shows a message about one host. It passes the host's title as the only
 * format argument for string resource 2131821224 through UiUtils.showMessage. create copies the
 * captured activity and summary into a new instance, and invoke starts that instance with Unit.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.util.UiUtils;

public final class ShowMessageTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final CloudHostSummary $summary;

    public ShowMessageTask(MainActivity mainActivity, CloudHostSummary cloudHostSummary, Continuation continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$summary = cloudHostSummary;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        return new ShowMessageTask(this.$activity, this.$summary, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ShowMessageTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any UI work happens.
        kotlin.ResultKt.throwOnFailure(result);
        // Only the title is read from the summary. The activity is passed twice, as the first
        // argument and again after the format array, followed by the constant 1.
        UiUtils.showMessage(this.$activity, 2131821224, new Object[]{this.$summary.title}, this.$activity, 1);
        return Unit.INSTANCE;
    }
}
