/*
 * An immutable record of one pending pairing request: its id, the device's fingerprint and name,
 * and its creation time.
 */
package app.host.server;

/** An agent's pairing request ("knock") waiting for approval on the host. */
public final class AgentKnock {
    public final String requestId;
    public final String fingerprint;
    public final String name;
    public final long createdAt;

    public AgentKnock(String requestId, String fingerprint, String name, long createdAt) {
        this.requestId = requestId;
        this.fingerprint = fingerprint;
        this.name = name;
        this.createdAt = createdAt;
    }
}
