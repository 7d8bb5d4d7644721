/*
 * Callback the extra keys panel passes each key event through.
 */
package app.remote;

import com.brivaza.app.InputEvent;

/** Gets the keys of the extra keys panel. */
public interface KeyEventListener {
    void forwardKeyEvent(InputEvent.KeyEvent event);
}
