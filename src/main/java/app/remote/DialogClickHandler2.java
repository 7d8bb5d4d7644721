/*
 * Handles dialog button clicks for the remote desktop screen or a plain callback; the kind given
 * at construction picks how target is cast and what the click does.
 */
package app.remote;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

import kotlin.jvm.functions.Function0;

import okhttp3.WebSocket;

// Dialog click listener; kind selects the action: request control, close the viewer, or run a callback.
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * target must match kind: a RemoteDesktopActivity for kinds 0 and 1 and a Function0 for any
     * other kind, or the cast throws ClassCastException.
     */
    public DialogClickHandler2(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                RemoteDesktopActivity activity = (RemoteDesktopActivity) this.target;
                RemoteDesktopClient remoteDesktopClient = activity.session;
                // With no session or no open input socket the request is skipped, but the toast
                // below still shows.
                if (remoteDesktopClient != null) {
                    WebSocket webSocket = remoteDesktopClient.inputSocket;
                    if (webSocket != null) {
                        webSocket.send("{\"type\":\"request_control\"}");
                    }
                }
                Toast.makeText(activity, activity.getString(2131821559), 0).show();
                return;
            }
            case 1: {
                boolean sessionActive = RemoteDesktopActivity.sessionActive;
                RemoteDesktopActivity activity = (RemoteDesktopActivity) this.target;
                activity.finish();
                return;
            }
            default: {
                MainActivity.Companion companion = MainActivity.Companion;
                ((Function0) this.target).invoke();
                return;
            }
        }
    }
}
