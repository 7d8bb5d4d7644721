/*
 * Zero-argument action bound to one on-screen shortcut of ExtraKeysPanel, where kind selects the
 * key or key combination to send through that panel. Plain keys go through dispatchKeyTap with a
 * key value and a physical code named as in the web KeyboardEvent key and code properties, such as
 * "ArrowUp" and "Digit1". Combinations go through dispatchKeyPress$default with two boolean flags
 * and a trailing int passed as given. The result is always Unit.
 */
package app.remote;

import com.brivaza.app.ExtraKeysPanel;

import kotlin.Unit;

public final class KeyShortcutTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    /**
     * The panel every key is sent through. It is used only as the first argument to
     * ExtraKeysPanel's static dispatch helpers.
     */
    public final ExtraKeysPanel keySender;

    public KeyShortcutTask(ExtraKeysPanel extraKeysPanel, int i) {
        this.kind = i;
        this.keySender = extraKeysPanel;
    }

    @Override
    public final Object invoke() {
        // Kinds are not grouped by key, and several keys appear under more than one kind, for
        // instance Escape under 5 and 11, and Enter under 13 and 22.
        switch (this.kind) {
            case 0:
                // The key value comes first and the physical code second, so the digit "1" is
                // paired with "Digit1".
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "1", "Digit1");
                break;
            case 1:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowUp", "ArrowUp");
                break;
            case 2:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "2", "Digit2");
                break;
            case 3:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowDown", "ArrowDown");
                break;
            case 4:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowRight", "ArrowRight");
                break;
            case 5:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Escape", "Escape");
                break;
            case 6:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Tab", "Tab");
                break;
            case 7:
                // Modifiers in kinds 7 to 10 use the same dispatchKeyTap path as ordinary keys,
                // naming the left-hand physical key.
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Control", "ControlLeft");
                break;
            case 8:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Alt", "AltLeft");
                break;
            case 9:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Meta", "MetaLeft");
                break;
            case 10:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Shift", "ShiftLeft");
                break;
            case 11:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Escape", "Escape");
                break;
            case 12:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Backspace", "Backspace");
                break;
            case 13:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Enter", "Enter");
                break;
            case 14:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "3", "Digit3");
                break;
            case 15:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowLeft", "ArrowLeft");
                break;
            case 16:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowUp", "ArrowUp");
                break;
            case 17:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowDown", "ArrowDown");
                break;
            case 18:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "ArrowRight", "ArrowRight");
                break;
            case 19:
                // Kinds 19 and 20 set only the first flag, with "c" and "v". Kinds 21 and 23 set
                // only the second flag, with Tab and F4. The fallback sets both flags, with "t".
                ExtraKeysPanel.dispatchKeyPress$default(this.keySender, "c", "KeyC", true, false, 56);
                break;
            case 20:
                ExtraKeysPanel.dispatchKeyPress$default(this.keySender, "v", "KeyV", true, false, 56);
                break;
            case 21:
                ExtraKeysPanel.dispatchKeyPress$default(this.keySender, "Tab", "Tab", false, true, 52);
                break;
            case 22:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Enter", "Enter");
                break;
            case 23:
                ExtraKeysPanel.dispatchKeyPress$default(this.keySender, "F4", "F4", false, true, 52);
                break;
            case 24:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "Home", "Home");
                break;
            case 25:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "End", "End");
                break;
            case 26:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "4", "Digit4");
                break;
            case 27:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "PageUp", "PageUp");
                break;
            case 28:
                ExtraKeysPanel.dispatchKeyTap(this.keySender, "PageDown", "PageDown");
                break;
            // Any kind above 28, and any negative kind, lands here.
            default:
                ExtraKeysPanel.dispatchKeyPress$default(this.keySender, "t", "KeyT", true, true, 48);
                break;
        }
        return Unit.INSTANCE;
    }
}
