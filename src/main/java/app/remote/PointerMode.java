package app.remote;

/** What a drag on the hero map moves. */
public enum PointerMode {
    NONE, PAN, NODE
}
