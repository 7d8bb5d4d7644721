package app.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivaza.app.InputEvent;
import com.brivaza.app.RemoteDesktopActivity;

/**
 * Forwards key events to the activity's remote desktop session, if there is one.
 */
public final class KeyEventForwarder 
implements KeyEventListener {
	
	
	public final @NonNull RemoteDesktopActivity activity;
	
	public KeyEventForwarder(
		final @NonNull RemoteDesktopActivity $activity	
		) {
		super();
		activity = $activity;
	}
	
	@Override
	public void forwardKeyEvent(
		final @Nullable InputEvent.KeyEvent event
		) {
		RemoteDesktopClient session = activity.session;
		if (session != null) {
			session.sendInput(event);
		}
	}
		
}
