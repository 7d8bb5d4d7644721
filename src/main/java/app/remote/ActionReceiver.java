/*
 * Forwards one broadcast action to an activity it holds, with the mode set at construction
 * deciding which action is matched and which method runs. Mode 0 casts the target to MainActivity
 * and refreshes its session, and mode 1 casts it to RemoteDesktopActivity and toggles sound. Any
 * other mode ignores every broadcast.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Picks the branch in onReceive, and the target must be the activity type that branch casts to
     * or the cast throws ClassCastException.
     */
    public final int mode;
    public final Object target;

    public ActionReceiver(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                // A null intent gives a null action, which never equals the string, so nothing
                // happens.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.brivaza.app.ACTION_HOST_STATE_CHANGED")) {
                    MainActivity.Companion companion = MainActivity.Companion;
                    ((MainActivity) this.target).refreshSession(false);
                }
                break;
            case 1:
                // Only this exact action string toggles sound, and the call passes false.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.brivaza.app.action.PIP_TOGGLE_AUDIO")) {
                    boolean flag = RemoteDesktopActivity.companionFlag;
                    ((RemoteDesktopActivity) this.target).toggleSound(false);
                }
                break;
            default:
                break;
        }
    }
}
