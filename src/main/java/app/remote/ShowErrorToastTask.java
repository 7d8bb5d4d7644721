/*
 * Coroutine body that shows a captured error's message in a toast on the remote desktop screen. A
 * localized fallback is used when the message is null. create copies the captured activity and
 * error into a new instance, and invoke runs it at once.
 */
package app.remote;

import kotlin.ResultKt;
import android.content.Context;
import android.widget.Toast;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ShowErrorToastTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RemoteDesktopActivity activity;
   public final Throwable err;

   public ShowErrorToastTask(RemoteDesktopActivity activity, Throwable err, Continuation continuation) {
      super(2, continuation);
      this.activity = activity;
      this.err = err;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows only if the coroutine was resumed with a failure; the captured err is shown, not
      // thrown.
      ResultKt.throwOnFailure(result);
      String message = this.err.getMessage();
      Context context = this.activity;
      if (message == null) {
         message = context.getString(2131820747);
      }

      // The message is inserted into a formatted string; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(context, context.getString(2131821556, message), 1).show();
      return Unit.INSTANCE;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new ShowErrorToastTask(this.activity, this.err, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      ShowErrorToastTask task = (ShowErrorToastTask)this.create(scope, (Continuation)continuation);
      Unit unit = Unit.INSTANCE;
      // Runs synchronously and returns Unit no matter what the body does.
      task.invokeSuspend(unit);
      return unit;
   }
}
