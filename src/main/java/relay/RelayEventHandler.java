package relay;

/**
 * Enlace del relay con su pantalla: target es la HostActivity que muestra el estado del relay.
 */
public final class RelayEventHandler {
    public final Object target;
    public final int kind;

    public RelayEventHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
