/*
 * Coroutine body that reports the outcome of a request for a cloud host, taken from a
 * kotlin.Result captured at construction. Success shows a message with the host title, refreshes
 * the session and updates the primary buttons. A failure whose message is exactly session_invalid
 * sends the user to AuthActivity, and any other failure shows its message. create and invoke
 * rebuild the instance and run it at once with Unit.
 */
package app.remote;

import android.content.Intent;

import com.brivaza.app.AuthActivity;
import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import app.ui.AppHelpers;
import app.util.UiUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SessionResultHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object result;
    public final MainActivity activity;
    public final CloudHostSummary request;

    public SessionResultHandler(Object obj, MainActivity mainActivity, CloudHostSummary cloudHostSummary, Continuation continuation) {
        super(2, continuation);
        this.result = obj;
        this.activity = mainActivity;
        this.request = cloudHostSummary;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        MainActivity mainActivity = this.activity;
        CloudHostSummary cloudHostSummary = this.request;
        return new SessionResultHandler(this.result, mainActivity, cloudHostSummary, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((SessionResultHandler) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        Object resultValue = this.result;
        // Only a Failure wrapper counts as an error; any other value is success.
        Throwable th = resultValue instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) resultValue).exception : null;
        MainActivity mainActivity = this.activity;
        if (th == null) {
            Object[] objArr = {this.request.title};
            UiUtils.showFormattedMessage(mainActivity, R.string.remote_input_session_created, objArr, mainActivity, 0);
            MainActivity.Companion activityConstants = MainActivity.Companion;
            mainActivity.refreshSession(false);
            RemoteHostUi.updatePrimaryButtons(mainActivity);
        } else if (Intrinsics.areEqual(th.getMessage(), "session_invalid")) {
            UiUtils.showMessage(mainActivity, R.string.auth_session_invalid, mainActivity, 1);
            MainActivity.Companion activityConstants2 = MainActivity.Companion;
            mainActivity.refreshSession(false);
            // The sign-in screen opens on top of this activity and carries over the deep link from
            // this activity's intent, or null if there is no intent; this activity is not
            // finished.
            Intent intent = new Intent(mainActivity, AuthActivity.class);
            Intent intent2 = mainActivity.getIntent();
            AppHelpers.putDeepLink(intent, intent2 != null ? AppHelpers.getDeepLink(intent2) : null);
            mainActivity.startActivity(intent);
        } else {
            String message = th.getMessage();
            // A missing message falls back to the generic unknown-error text.
            if (message == null) {
                message = mainActivity.getString(R.string.common_unknown_error);
            }
            Object[] messageArgs = {message};
            UiUtils.showFormattedMessage(mainActivity, R.string.remote_input_control_failed, messageArgs, mainActivity, 1);
        }
        return Unit.INSTANCE;
    }
}
