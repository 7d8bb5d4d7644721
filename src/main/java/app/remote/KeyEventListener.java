package app.remote;

import com.brivaza.app.InputEvent;

/** Recibe las teclas del panel de teclas extra. */
public interface KeyEventListener {
    void forwardKeyEvent(InputEvent.KeyEvent event);
}
