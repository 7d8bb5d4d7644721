/*
 * Coroutine body that finishes a host reset on the main screen, given the reset's outcome as a
 * kotlin Result. On success it forgets the stored host id if the reset host is the current one,
 * and clears the screen's selection state. It then replaces the container contents with a hint
 * naming the host, refreshes the session and rebuilds the graph from saved profiles. On failure it
 * only shows an error message. create and invoke copy the captured fields into a new instance and
 * run it.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import app.util.UiUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine step run after a host reset completes. A null from Result.exceptionOrNull(result) takes the success
 * path, and anything else is shown as an error.
 */
public final class ResetHostIdentityJob extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Outcome of the reset: either a plain value or a kotlin Result failure.
    */
   public final Object result;
   public final MainActivity activity;
   public final CloudHostSummary host;
   public final LinearLayout container;

   public ResetHostIdentityJob(Object result, MainActivity activity, CloudHostSummary host, LinearLayout container, Continuation continuation) {
      super(2, continuation);
      this.result = result;
      this.activity = activity;
      this.host = host;
      this.container = container;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      // Rethrows if the coroutine itself was resumed with a failure, before the reset outcome is
      // examined.
      kotlin.ResultKt.throwOnFailure(value);
      Object result = this.result;
      Throwable error = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
      MainActivity activity = this.activity;
      if (error == null) {
         CloudHostSummary host = this.host;
         // The stored id is removed only when the reset host is the current one; resetting any
         // other host leaves it in place.
         if (activity.isCurrentHost(host)) {
            SecurePrefs prefs = SecurePrefs.INSTANCE;
            Context applicationContext = activity.getApplicationContext();
            // mergePrefs takes two preference names, and the edit goes to the preferences it
            // returns.
            SharedPreferences.Editor editor = prefs.mergePrefs(applicationContext, "archdesk_host_identity", "brivaza_host_identity").edit();
            editor.remove("cloud_host_id");
            // apply makes the removal visible in memory at once, but writes it to disk
            // asynchronously.
            editor.apply();
         }

         activity.activeDetail = null;
         activity.pendingSearch = null;
         activity.selectedHost = null;
         // Selection state is cleared before the container is rebuilt, so no stale host is
         // redrawn.
         activity.currentHostId = null;
         LinearLayout container = this.container;
         container.removeAllViews();
         String text = activity.getString(2131821130, host.title);
         container.addView(activity.createHintView(text));
         UiUtils.showMessage(activity, 2131821130, new Object[]{host.title}, activity, 0);
         // The session refresh and graph rebuild run last, after local state is cleared, so they
         // start with no selected host.
         activity.refreshSession(true);
         activity.rebuildGraph(activity.getProfileManager().getProfiles());
      } else {
         String message = error.getMessage();
         if (message == null) {
            // A failure without a message falls back to a generic localized string.
            message = activity.getString(2131820747);
         }

         UiUtils.showMessage(activity, 2131820659, new Object[]{message}, activity, 1);
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      CloudHostSummary host = this.host;
      LinearLayout container = this.container;
      return new ResetHostIdentityJob(this.result, this.activity, host, container, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      ResetHostIdentityJob job = (ResetHostIdentityJob)this.create(scope, (Continuation)continuation);
      Unit unit = Unit.INSTANCE;
      // Runs the body synchronously on the caller's thread and always returns Unit; it never
      // suspends.
      job.invokeSuspend(unit);
      return unit;
   }
}
