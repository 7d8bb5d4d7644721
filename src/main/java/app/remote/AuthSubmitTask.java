package app.remote;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.AuthActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Runs on the IO dispatcher: signs in, or creates the account when the screen is in
 * create-account mode, then hands the result (the session or the failure) to AuthResultHandler
 * on the main thread.
 */
public final class AuthSubmitTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AuthActivity activity;
    public final String email;
    public final String password;
    public final String displayName;

    public AuthSubmitTask(AuthActivity activity, String email, String password, String displayName, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new AuthSubmitTask(this.activity, this.email, this.password, this.displayName, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        AuthSubmitTask task = (AuthSubmitTask) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        AuthActivity activity = this.activity;
        // Either the AuthSession or a Result.Failure, as AuthResultHandler reads it.
        Object result = activity.registerMode
                ? AuthRequests.register(this.email, this.password, this.displayName)
                : AuthRequests.signIn(this.email, this.password);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getMain(), CoroutineStart.DEFAULT, new AuthResultHandler(activity, result, this.email, null));
        return Unit.INSTANCE;
    }
}
