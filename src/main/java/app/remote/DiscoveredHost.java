/*
 * A host record holding a name, port, address list, MAC, version and address, stamped with its
 * creation time in milliseconds, with value equality, hashing and text form.
 */
package app.remote;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;


public final class DiscoveredHost {

    public final ArrayList addresses;
    public final String  address;
    public final String  hostname;
    public final String mac;
    public final int port;
    public final long lastSeen;
    public final String version;
    /**
     * lastSeen is not a parameter: it is read from System.currentTimeMillis() here, so each
     * construction records when the record was built.
     */
    public DiscoveredHost(String hostname, int port, ArrayList addresses, String mac, String version, String address)
{
      long jCurrentTimeMillis = System.currentTimeMillis();
      this.hostname = hostname;
      this.port = port;
      this.addresses = addresses;
      this.mac = mac;
      this.version = version;
      this.address = address;
      this.lastSeen = jCurrentTimeMillis;
   }
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof DiscoveredHost)) return false;
            DiscoveredHost other = (DiscoveredHost) obj;
            if (!Intrinsics.areEqual(this.hostname, other.hostname)) return false;
            if (this.port != other.port) return false;
            if (!Intrinsics.areEqual(this.addresses, other.addresses)) return false;
            if (!Intrinsics.areEqual(this.mac, other.mac)) return false;
            if (!Intrinsics.areEqual(this.version, other.version)) return false;
            if (!Intrinsics.areEqual(this.address, other.address)) return false;
            // lastSeen is compared too, so two records with identical fields built in different
            // milliseconds are unequal.
            if (this.lastSeen != other.lastSeen) return false;
        }
        return true;
    }
    @Override
    public final int hashCode() {
        // hostname and addresses are hashed without null checks, so they must be non-null; mac and
        // version add 0 when null.
        int iHashCode = (this.addresses.hashCode() + UiUtils.mixIntHash(this.port, this.hostname.hashCode() * 31, 31)) * 31;
        String str = this.mac;
        int iHashCode2 = (iHashCode + (str == null ? 0 : str.hashCode())) * 31;
        String versionValue = this.version;
        // address and the Long hash of lastSeen are folded in last, so the hash covers the same
        // seven fields as equals.
        return Long.hashCode(this.lastSeen) + UiUtils.mixHash(this.address, (iHashCode2 + (versionValue != null ? versionValue.hashCode() : 0)) * 31, 31);
    }
    @Override
    public final String toString() {
        return "DiscoveredHost(hostname=" + this.hostname + ", port=" + this.port + ", addresses=" + this.addresses
                + ", mac=" + this.mac + ", version=" + this.version + ", address=" + this.address
                + ", lastSeen=" + this.lastSeen + ")";
    }
}
