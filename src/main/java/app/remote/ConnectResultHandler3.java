package app.remote;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivaza.app.MainActivity;

import app.util.UiUtils;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Coroutine step that reports the outcome of a node request: on success it
 * confirms, refreshes the session and renders the host again; on failure it
 * shows the error message.
 */
public final class ConnectResultHandler3
extends kotlin.coroutines.jvm.internal.SuspendLambda
implements kotlin.jvm.functions.Function2<Object, Object, Object> {
	
	public final Object result;
	public final MainActivity activity;
	public final CloudHostSummary request;
	public final LinearLayout container;
	
	public ConnectResultHandler3(
		final Object $result,
		final @NonNull MainActivity $activity,
		final @NonNull CloudHostSummary $request,
		final @NonNull LinearLayout $container,	
		final @Nullable Continuation $c
		) {
		super(2, $c);
		result = $result;
		activity = $activity;
		request = $request;
		container = $container;
	}
	
	@Override
	public final Continuation create(
		Object value, Continuation c
		) { 
		return new ConnectResultHandler3(
		  result, activity, request, container, c);
	}
	
	@Override
	public final Object invoke(
		final Object scope,
		final Object completion
		) { 
		return ((ConnectResultHandler3)
		  create((CoroutineScope) scope,
		  (Continuation) completion)
		  ).invokeSuspend(
		  Unit.INSTANCE);
	}
	
	@Override
	public final Object invokeSuspend(
	  final Object result) {
		kotlin.ResultKt.throwOnFailure(result);
		Object obj = this.result;
		Throwable throwable = obj instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) obj).exception : null;
		MainActivity activity = this.activity;
		if (throwable == null) {
			EmitterControls controls = (EmitterControls) obj;
			UiUtils.showToast(activity, 2131821137, activity, 0);
			activity.refreshSession(false);
			activity.renderHost(request, container, null);
		} else {
			String message = throwable.getMessage();
			if (message == null) {
				message = activity.getString(2131820747);
				kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
			}
			UiUtils.showFormattedToast(activity, 2131820659, 
			 new Object[]{message}, activity, 1);
		}
		return Unit.INSTANCE;
	}
	
}
