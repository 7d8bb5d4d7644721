/*
 * The four primary actions. Inserting or reordering constants changes the ordinals their readers
 * branch on.
 */
package app.remote;

/** What the primary action of this device's node does (AppHelpers.resolveAction). */
public enum NodeAction {
    // AppHelpers.handleSessionAction and RemoteHostUi.updatePrimaryButtons/updateModeLabel read the ordinal
    EMIT,
    STOP,
    PROMOTE_NODE,
    OPEN_NODE
}
