/*
 * Runs as a coroutine body for a certificate seen for the first time; create copies the four
 * captured values and invoke runs the body once. It wraps the activity, key and value in a
 * DeferredHostAction of kind 0. It then passes that action, together with the
 * FirstUseCertificateException, to RemoteHostUi.showFirstUseConfirm. Whenever that action runs,
 * kind 0 makes it call MainActivity.startAutoPair with the key and value.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

public final class PostMessageTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final /* synthetic */ MainActivity $activity;
    public final /* synthetic */ String $key;
    /**
     * Passed unread to showFirstUseConfirm along with the deferred action.
     */
    public final /* synthetic */ FirstUseCertificateException $session;
    public final /* synthetic */ String $value;

    public PostMessageTask(
            MainActivity mainActivity,
            FirstUseCertificateException firstUseCertificateException,
            String str,
            String postedValue,
            Continuation continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$session = firstUseCertificateException;
        this.$key = str;
        this.$value = postedValue;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.$key;
        String postedValue = this.$value;
        return new PostMessageTask(this.$activity, this.$session, str, postedValue, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        PostMessageTask task = (PostMessageTask) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Kind 0 makes the action call startAutoPair($key, $value), so $value must be a String to
        // pass that branch's cast.
        DeferredHostAction action =
                new DeferredHostAction(this.$activity, this.$key, this.$value, 0);
        RemoteHostUi.showFirstUseConfirm(this.$activity, this.$session, action);
        return Unit.INSTANCE;
    }
}
