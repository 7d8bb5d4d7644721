package app.remote;

/** What the primary action of this device's node does (AppHelpers.resolveAction). */
public enum NodeAction {
    OPEN_NODE,
    EMIT,
    STOP,
    PROMOTE_NODE
}
