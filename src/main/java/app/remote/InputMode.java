/*
 * Two input modes, TRACKPAD and TOUCH, with no fields or behaviour.
 */
package app.remote;

public enum InputMode {

    TRACKPAD,
    TOUCH;
}
