/*
 * Zero-argument action for ExtraKeysPanel shortcuts, where kind picks the effect. Kinds 0 and 1
 * act on the keyboard of RemoteDesktopActivity, reached through the panel's listener cast to
 * KeyEventForwarder. The remaining kinds send keys through the panel's static dispatch helpers:
 * kind 9 sends "z" with the first flag set, and the others send single taps. The result is always
 * Unit.
 */
package app.remote;

import com.brivaza.app.ExtraKeysPanel;

import kotlin.Unit;
import com.brivaza.app.RemoteDesktopActivity;

public final class ShortcutActionRunner implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ExtraKeysPanel host;

    public ShortcutActionRunner(ExtraKeysPanel extraKeysPanel, int i) {
        this.kind = i;
        this.host = extraKeysPanel;
    }

    @Override
    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                // Nothing happens when no listener is attached. A listener of any type other than
                // KeyEventForwarder fails the cast with ClassCastException.
                KeyEventListener listener = this.host.listener;
                if (listener != null) {
                    KeyEventForwarder remoteKeysListener = (KeyEventForwarder) listener;
                    remoteKeysListener.activity.toggleKeyboard();
                    break;
                }
                break;
            case 1:
                KeyEventListener hideListener = this.host.listener;
                if (hideListener != null) {
                    KeyEventForwarder hideForwarder = (KeyEventForwarder) hideListener;
                    RemoteDesktopActivity remoteDesktopActivity = hideForwarder.activity;
                    // Kind 1 hides the keyboard and then turns the controls off, in that order,
                    // whereas kind 0 only toggles the keyboard.
                    remoteDesktopActivity.hideKeyboard();
                    remoteDesktopActivity.setControlsVisible(false);
                    break;
                }
                break;
            case 2:
                ExtraKeysPanel.dispatchKeyTap(this.host, "5", "Digit5");
                break;
            case 3:
                ExtraKeysPanel.dispatchKeyTap(this.host, "Backspace", "Backspace");
                break;
            case 4:
                ExtraKeysPanel.dispatchKeyTap(this.host, "6", "Digit6");
                break;
            case 5:
                ExtraKeysPanel.dispatchKeyTap(this.host, "7", "Digit7");
                break;
            case 6:
                ExtraKeysPanel.dispatchKeyTap(this.host, "8", "Digit8");
                break;
            case 7:
                ExtraKeysPanel.dispatchKeyTap(this.host, "9", "Digit9");
                break;
            case 8:
                ExtraKeysPanel.dispatchKeyTap(this.host, "0", "Digit0");
                break;
            case 9:
                // The trailing 56 is the same value KeyShortcutTask passes for its presses that
                // set only the first flag.
                ExtraKeysPanel.dispatchKeyPress$default(this.host, "z", "KeyZ", true, false, 56);
                break;
            case 10:
                ExtraKeysPanel.dispatchKeyTap(this.host, "Escape", "Escape");
                break;
            case 11:
                ExtraKeysPanel.dispatchKeyTap(this.host, "Tab", "Tab");
                break;
            case 12:
                ExtraKeysPanel.dispatchKeyTap(this.host, "Control", "ControlLeft");
                break;
            case 13:
                ExtraKeysPanel.dispatchKeyTap(this.host, "Alt", "AltLeft");
                break;
            // Kinds above 13, and any negative kind, all send ArrowLeft.
            default:
                ExtraKeysPanel.dispatchKeyTap(this.host, "ArrowLeft", "ArrowLeft");
                break;
        }
        return Unit.INSTANCE;
    }
}
