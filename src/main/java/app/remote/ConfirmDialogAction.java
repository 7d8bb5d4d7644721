package app.remote;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.brivaza.app.MainActivity;

/**
 * Shows a confirmation dialog for a node; confirming hands the request
 * over to a DialogClickHandler.
 */
public final class ConfirmDialogAction 
implements kotlin.jvm.functions.Function0 {
	
	public final @NonNull MainActivity activity;
	public final @NonNull String nodeName;
	public final @NonNull CloudHostSummary request;
	public final @NonNull CloudNodeLinkSummary2 callback;
	public final @NonNull LinearLayout container;
	public final @NonNull androidx.appcompat.app.AlertDialog cancelAction;
	public final @NonNull kotlin.jvm.functions.Function0 onConfirm;
	
	public ConfirmDialogAction(
		final @NonNull MainActivity $activity,
		final @NonNull String $nodeName,
		final @NonNull CloudHostSummary $request,
		final @NonNull CloudNodeLinkSummary2 $callback,
		final @NonNull LinearLayout $container,	
		final @NonNull androidx.appcompat.app.AlertDialog $cancelAction,
		final @NonNull kotlin.jvm.functions.Function0 $onConfirm
		) {
		super();
		activity = $activity;
		nodeName = $nodeName;
		request = $request;
		callback = $callback;
		container = $container;
		cancelAction = $cancelAction;
		onConfirm = $onConfirm;
	}
	
	@Override
	public Object invoke() {
		com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(
		activity, 2131886776
		);
		builder.setTitle(2131820808);
		builder.setMessage(activity.getString(2131821216, nodeName));
		builder.setPositiveButton(2131820808, new DialogClickHandler(
		  activity, request, callback, container, cancelAction, onConfirm
		));
		builder.setNegativeButton(2131820641, null);
		builder.show();
		return kotlin.Unit.INSTANCE;
	}
	
}
