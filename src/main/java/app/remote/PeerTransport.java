package app.remote;

/** Transporte directo (P2P) de la sesión; stop() lo cierra. */
public interface PeerTransport {
    void stop();
}
