/*
 * Immutable holder of this device's four identity strings as a host. It stores them exactly as
 * given and checks none of them.
 */
package app.remote;

/** This device's identity as a host: host_id, install_id, cloud_host_id and secret. */
public final class DeviceIdentity {
    public final String hostId;
    public final String installId;
    public final String cloudHostId;
    public final String secret;

    public DeviceIdentity(String hostId, String installId, String cloudHostId, String secret) {
        this.hostId = hostId;
        this.installId = installId;
        this.cloudHostId = cloudHostId;
        this.secret = secret;
    }
}
