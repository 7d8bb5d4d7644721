package app.remote;

/** The session's direct (P2P) transport; stop() closes it. */
public interface PeerTransport {
    void stop();
}
