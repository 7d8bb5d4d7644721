/*
 * Click listener for the keypad of RemoteDesktopActivity: kind 0 sends Enter, kind 1 hides
 * numpadOverlay, and every other kind sends Backspace, each through the activity.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;

import com.brivaza.app.RemoteDesktopActivity;

import app.ui.binding.RemoteDesktopViews;

public final class KeypadClickListener implements View.OnClickListener {
    public final int kind;
    public final RemoteDesktopActivity activity;

    public KeypadClickListener(RemoteDesktopActivity remoteDesktopActivity, int i) {
        this.kind = i;
        this.activity = remoteDesktopActivity;
    }

    @Override
    public final void onClick(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        switch (this.kind) {
            case 0:
                remoteDesktopActivity.sendKeyPress("Enter", "Enter");
                return;
            case 1:
                // If binding is still null, the click throws Kotlin's uninitialized-property
                // exception below instead of hiding anything.
                RemoteDesktopViews remoteDesktopViews = remoteDesktopActivity.binding;
                if (remoteDesktopViews != null) {
                    View numpadView = remoteDesktopViews.numpadOverlay;
                    Intrinsics.checkNotNullExpressionValue(numpadView, "numpadOverlay");
                    // Visibility 8 is View.GONE, so the overlay also stops taking up layout space.
                    numpadView.setVisibility(8);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            default:
                remoteDesktopActivity.sendKeyPress("Backspace", "Backspace");
                return;
        }
    }
}
