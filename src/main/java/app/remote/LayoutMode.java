/*
 * Layout choices. A mode is stored by its name, and divider drags act only in SPLIT_HORIZONTAL.
 */
package app.remote;

public enum LayoutMode {
    FULL_DESKTOP,
    SPLIT_HORIZONTAL,
    FULL_TERMINAL;

    LayoutMode() {}
}
