package relay;

/**
 * The relay's link to its screen: target is the HostActivity that shows the relay's state.
 */
public final class RelayEventHandler {
    public final Object target;
    public final int kind;

    public RelayEventHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
