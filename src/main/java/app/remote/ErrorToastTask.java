/*
 * Coroutine body that reports a fatal error on the remote desktop screen and closes it. It shows a
 * long toast built from the exception's message, or from a fallback resource string when the
 * message is null, and then finishes the activity. create copies the captured activity and
 * exception into a fresh instance for each run, and invoke starts that instance with Unit.
 */
package app.remote;

import kotlin.ResultKt;
import android.widget.Toast;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorToastTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RemoteDesktopActivity $activity;
    public final Exception $e;

    public ErrorToastTask(RemoteDesktopActivity remoteDesktopActivity, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.$activity = remoteDesktopActivity;
        this.$e = exc;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        return new ErrorToastTask(this.$activity, this.$e, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ErrorToastTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any UI work happens.
        ResultKt.throwOnFailure(result);
        String message = this.$e.getMessage();
        RemoteDesktopActivity remoteDesktopActivity = this.$activity;
        if (message == null) {
            message = remoteDesktopActivity.getString(2131820747);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        }
        // The message fills the format string 2131821448. The toast is shown before finish, so it
        // is queued before the activity closes.
        Toast.makeText(remoteDesktopActivity, remoteDesktopActivity.getString(2131821448, message), 1).show();
        remoteDesktopActivity.finish();
        return Unit.INSTANCE;
    }
}
