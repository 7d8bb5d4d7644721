/*
 * Handles taps on two buttons of an ExtraKeysPanel, with kind choosing the action. Kind 0 gives
 * haptic feedback and, when the panel has a listener, hides the remote desktop activity's
 * controls. Any other kind gives the same feedback, flips the panel's expanded flag and asks the
 * panel to redraw.
 */
package app.remote;

import android.view.View;
import android.widget.Button;

import com.brivaza.app.ExtraKeysPanel;
import com.brivaza.app.RemoteDesktopActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final Button button;
    public final int kind;
    public final ExtraKeysPanel activity;

    public ButtonClickListener(ExtraKeysPanel extraKeysRow, Button button, int i) {
        this.kind = i;
        this.activity = extraKeysRow;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ExtraKeysPanel extraKeysRow = this.activity;
                Button button = this.button;
                extraKeysRow.getClass();

                button.performHapticFeedback(3);
                KeyEventListener panelListener = extraKeysRow.listener;
                if (panelListener != null) {
                    // The cast assumes the panel's listener is a KeyEventForwarder. Any other
                    // KeyEventListener set on the panel would make this tap throw
                    // ClassCastException.
                    KeyEventForwarder keyEventForwarder = (KeyEventForwarder) panelListener;
                    boolean z = RemoteDesktopActivity.sessionActive;
                    // Controls are only hidden here. Nothing in this listener shows them again.
                    keyEventForwarder.activity.setControlsVisible(false);
                    return;
                }
                return;
            default:
                ExtraKeysPanel keysPanel = this.activity;
                Button expandButton = this.button;
                keysPanel.getClass();
                expandButton.performHapticFeedback(3);
                // The flag is flipped before refreshExpandedState runs, so the refresh reads the
                // new value. Two taps return the panel to its first state.
                keysPanel.expanded = !keysPanel.expanded;
                keysPanel.refreshExpandedState();
                return;
        }
    }
}
