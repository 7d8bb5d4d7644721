/*
 * Four panel tab values, with NONE first, and no fields or behaviour.
 */
package app.remote;

public enum PanelTab {

    NONE,
    INFO,
    SETTINGS,
    MONITORS;
}
