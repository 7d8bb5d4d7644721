/*
 * Coroutine body that applies the result of a sign-in or registration attempt on the auth screen.
 * create copies the captured activity, result and email into a fresh instance, and invoke runs it
 * at once. invokeSuspend branches on whether the result is a kotlin.Result failure. On success it
 * saves the session and moves to the main screen, carrying any deep link. On failure it reopens a
 * confirmation dialog or puts an error on the email field.
 */
package app.remote;

import android.content.Intent;
import android.widget.Toast;

import com.brivaza.app.AuthActivity;
import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import app.ui.AppHelpers;
import app.ui.binding.AuthBinding;

public final class AuthResultHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String email;
    public final AuthActivity activity;
    public final Object result;

    public AuthResultHandler(AuthActivity authActivity, Object result, String email, Continuation continuation) {
        super(2, continuation);
        this.activity = authActivity;
        this.result = result;
        this.email = email;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AuthResultHandler(this.activity, this.result, this.email, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        AuthResultHandler handler = (AuthResultHandler) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        handler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        int mode = AuthActivity.MODE_DEFAULT;
        AuthActivity activity = this.activity;
        // updateEnabledState(false) runs first, whatever the outcome.
        activity.updateEnabledState(false);
        Object authResult = this.result;
        // kotlin.Result stores a failure as a Result.Failure wrapper and a success as the bare
        // value, so a null exception means the result can be cast to AuthSession.
        Throwable exceptionOrNull = authResult instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) authResult).exception : null;
        if (exceptionOrNull == null) {
            AuthSession session = (AuthSession) authResult;
            SessionStore sessionStore = activity.authSessionStore;
            if (sessionStore != null) {
                sessionStore.save(session);
                // The toast text depends on registerMode, and 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, activity.getString(activity.registerMode ? 2131820595 : 2131820585), 0).show();
                Intent intent = new Intent(activity, MainActivity.class);
                Intent launchIntent = activity.getIntent();
                Intrinsics.checkNotNullExpressionValue(launchIntent, "getIntent(...)");
                // The deep link from the intent that launched this screen is copied onto the
                // main-screen intent, so it carries over to the next activity.
                AppHelpers.putDeepLink(intent, AppHelpers.getDeepLink(launchIntent));
                activity.startActivity(intent);
                activity.finish();
            } else {
                // Reaching this line before authSessionStore is set throws
                // UninitializedPropertyAccessException, and the throw null after it is never
                // reached.
                Intrinsics.throwUninitializedPropertyAccessException("authSessionStore");
                throw null;
            }
        } else if (exceptionOrNull instanceof RetryableAuthException) {
            // showConfirmDialog gets true for a RetryableAuthException and false for an
            // AppStateException whose message is email_not_verified. Any other failure ends in the
            // email field error.
            AuthActivity.showConfirmDialog(activity, this.email, true);
        } else if ((exceptionOrNull instanceof AppStateException) && Intrinsics.areEqual(((AppStateException) exceptionOrNull).message, "email_not_verified")) {
            AuthActivity.showConfirmDialog(activity, this.email, false);
        } else {
            AuthBinding authBinding = activity.binding;
            if (authBinding != null) {
                authBinding.emailInput.setError(activity.getString(2131820573));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
