/*
 * Immutable snapshot of one host as reported by the cloud side: identity and status strings,
 * connection route, protocol and targets, wake data, LAN addresses, boot entries and several
 * relationship counters. A short constructor takes the basic identity fields and fills every other
 * field with a default, and a full constructor sets all of them. equals compares all 29 fields,
 * and hashCode folds in the same 29 fields in the full constructor's parameter order, so equal
 * summaries always hash alike. toString prints every field in that same order.
 */
package app.remote;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class CloudHostSummary {
    public final String address;
    public final String availability;
    public final int blockedConsumersCount;
    public final String connectTarget;
    public final int connectedDevicesCount;
    /**
     * Raw List, required non-null by the full constructor; the short constructor supplies
     * EmptyList.INSTANCE here, as it does for lanIps and relationships.
     */
    public final List bootEntries;
    public final String directTarget;
    public final String fingerprint;
    public final String hostPublicId;
    public final String id;
    public final String identity;
    public final int incomingRelationshipsCount;
    public final List lanIps;
    public final int limitedConsumersCount;
    public final int linkCount;
    public final String mac;
    public final String lastSeenAt;
    public final boolean needsRelink;
    public final int pendingPairRequestsCount;
    /**
     * Boxed so that null can stand for no port; the short constructor always leaves it null.
     */
    public final Integer port;
    public final String protocol;
    public final List relationships;
    public final String relayTarget;
    /**
     * Non-null; the short constructor always sets it to "cloud".
     */
    public final String route;
    public final String status;
    public final String title;
    public final boolean wakeCapable;
    public final String wakeTarget;
    public final boolean zombie;

    /**
     * The mask bits replace specific arguments: 2 clears hostPublicId, 8 clears identity, 64
     * forces zombie to false, 128 clears fingerprint and 2097152 clears lastSeenAt, and no other
     * bit has any effect. id, title, status and availability always pass through. For example,
     * mask 10 (8 | 2) drops hostPublicId and identity but keeps fingerprint and lastSeenAt.
     */
    public CloudHostSummary(String id, String hostPublicId, String title, String identity, String status, String availability, boolean zombie, String fingerprint, String lastSeenAt, int mask) {
        // Every other field gets a fixed default: route "cloud", no protocol, port or targets,
        // both flags false, all counts 0, and kotlin.collections.EmptyList.INSTANCE for the three lists.
        this(id, (mask & 2) != 0 ? null : hostPublicId, title, (mask & 8) != 0 ? null : identity, status, availability, (mask & 64) != 0 ? false : zombie, (mask & 128) != 0 ? null : fingerprint, (String) null, (Integer) null, kotlin.collections.EmptyList.INSTANCE, "cloud", (String) null, (String) null, (String) null, (String) null, (String) null, false, false, kotlin.collections.EmptyList.INSTANCE, (String) null, (mask & 2097152) != 0 ? null : lastSeenAt, 0, 0, 0, 0, 0, 0, kotlin.collections.EmptyList.INSTANCE);
    }

    /**
     * Throws through checkNotNullParameter if id, title, status, availability, route or any of the
     * three lists is null; every other reference field may be null. The lists are stored as the
     * same references that were passed in.
     */
    public CloudHostSummary(String id, String hostPublicId, String title, String identity, String status, String availability, boolean zombie, String fingerprint, String protocol, Integer port, List lanIps, String route, String address, String connectTarget, String directTarget, String relayTarget, String wakeTarget, boolean wakeCapable, boolean needsRelink, List bootEntries, String mac, String lastSeenAt, int connectedDevicesCount, int pendingPairRequestsCount, int blockedConsumersCount, int limitedConsumersCount, int linkCount, int incomingRelationshipsCount, List relationships) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(availability, "availability");
        Intrinsics.checkNotNullParameter(lanIps, "lanIps");
        Intrinsics.checkNotNullParameter(route, "route");
        Intrinsics.checkNotNullParameter(bootEntries, "bootEntries");
        Intrinsics.checkNotNullParameter(relationships, "relationships");
        this.id = id;
        this.hostPublicId = hostPublicId;
        this.title = title;
        this.identity = identity;
        this.status = status;
        this.availability = availability;
        this.zombie = zombie;
        this.fingerprint = fingerprint;
        this.protocol = protocol;
        this.port = port;
        this.lanIps = lanIps;
        this.route = route;
        this.address = address;
        this.connectTarget = connectTarget;
        this.directTarget = directTarget;
        this.relayTarget = relayTarget;
        this.wakeTarget = wakeTarget;
        this.wakeCapable = wakeCapable;
        this.needsRelink = needsRelink;
        this.bootEntries = bootEntries;
        this.mac = mac;
        this.lastSeenAt = lastSeenAt;
        this.connectedDevicesCount = connectedDevicesCount;
        this.pendingPairRequestsCount = pendingPairRequestsCount;
        this.blockedConsumersCount = blockedConsumersCount;
        this.limitedConsumersCount = limitedConsumersCount;
        this.linkCount = linkCount;
        this.incomingRelationshipsCount = incomingRelationshipsCount;
        this.relationships = relationships;
    }

    /**
     * Uses Intrinsics.areEqual for the reference fields, so two nulls count as equal and lists are
     * compared with their own equals. Booleans and counts are compared with ==.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudHostSummary)) {
            return false;
        }
        CloudHostSummary cloudHostSummary = (CloudHostSummary) other;
        return Intrinsics.areEqual(this.id, cloudHostSummary.id) && Intrinsics.areEqual(this.hostPublicId, cloudHostSummary.hostPublicId) && Intrinsics.areEqual(this.title, cloudHostSummary.title) && Intrinsics.areEqual(this.identity, cloudHostSummary.identity) && Intrinsics.areEqual(this.status, cloudHostSummary.status) && Intrinsics.areEqual(this.availability, cloudHostSummary.availability) && this.zombie == cloudHostSummary.zombie && Intrinsics.areEqual(this.fingerprint, cloudHostSummary.fingerprint) && Intrinsics.areEqual(this.protocol, cloudHostSummary.protocol) && Intrinsics.areEqual(this.port, cloudHostSummary.port) && Intrinsics.areEqual(this.lanIps, cloudHostSummary.lanIps) && Intrinsics.areEqual(this.route, cloudHostSummary.route) && Intrinsics.areEqual(this.address, cloudHostSummary.address) && Intrinsics.areEqual(this.connectTarget, cloudHostSummary.connectTarget) && Intrinsics.areEqual(this.directTarget, cloudHostSummary.directTarget) && Intrinsics.areEqual(this.relayTarget, cloudHostSummary.relayTarget) && Intrinsics.areEqual(this.wakeTarget, cloudHostSummary.wakeTarget) && this.wakeCapable == cloudHostSummary.wakeCapable && this.needsRelink == cloudHostSummary.needsRelink && Intrinsics.areEqual(this.bootEntries, cloudHostSummary.bootEntries) && Intrinsics.areEqual(this.mac, cloudHostSummary.mac) && Intrinsics.areEqual(this.lastSeenAt, cloudHostSummary.lastSeenAt) && this.connectedDevicesCount == cloudHostSummary.connectedDevicesCount && this.pendingPairRequestsCount == cloudHostSummary.pendingPairRequestsCount && this.blockedConsumersCount == cloudHostSummary.blockedConsumersCount && this.limitedConsumersCount == cloudHostSummary.limitedConsumersCount && this.linkCount == cloudHostSummary.linkCount && this.incomingRelationshipsCount == cloudHostSummary.incomingRelationshipsCount && Intrinsics.areEqual(this.relationships, cloudHostSummary.relationships);
    }

    /**
     * Polynomial hash over all fields. Each step adds a field's hash, using 0 for a null field,
     * and multiplies by 31; int overflow simply wraps. For example, with id hash h and a null
     * hostPublicId, the value handed on to fold in title is h * 31 * 31 = h * 961.
     */
    public final int hashCode() {
        int hashCode = this.id.hashCode() * 31;
        String hostPublicId = this.hostPublicId;
        // title, status, availability and route are never null, so they go straight into
        // UiUtils.hashCombine without a null check.
        int hashCombine = UiUtils.hashCombine(this.title, (hashCode + (hostPublicId == null ? 0 : hostPublicId.hashCode())) * 31, 31);
        String identity = this.identity;
        int hashCombineBoolean = UiUtils.hashCombineBoolean(UiUtils.hashCombine(this.availability, UiUtils.hashCombine(this.status, (hashCombine + (identity == null ? 0 : identity.hashCode())) * 31, 31), 31), 31, this.zombie);
        String fingerprint = this.fingerprint;
        int hashCode2 = (hashCombineBoolean + (fingerprint == null ? 0 : fingerprint.hashCode())) * 31;
        String protocol = this.protocol;
        int hashCode3 = (hashCode2 + (protocol == null ? 0 : protocol.hashCode())) * 31;
        Integer port = this.port;
        // lanIps is non-null, so its hash is added directly after port's contribution.
        int hashCode4 = (this.lanIps.hashCode() + ((hashCode3 + (port == null ? 0 : port.hashCode())) * 31)) * 31;
        int hashCombine2 = UiUtils.hashCombine(this.route, hashCode4, 31);
        String address = this.address;
        int hashCode5 = (hashCombine2 + (address == null ? 0 : address.hashCode())) * 31;
        String connectTarget = this.connectTarget;
        int hashCode6 = (hashCode5 + (connectTarget == null ? 0 : connectTarget.hashCode())) * 31;
        String directTarget = this.directTarget;
        int hashCode7 = (hashCode6 + (directTarget == null ? 0 : directTarget.hashCode())) * 31;
        String relayTarget = this.relayTarget;
        int hashCode8 = (hashCode7 + (relayTarget == null ? 0 : relayTarget.hashCode())) * 31;
        String wakeTarget = this.wakeTarget;
        // wakeCapable and needsRelink are folded in one after the other through
        // hashCombineBoolean, keeping the order used by equals.
        int hashCombineBoolean2 = UiUtils.hashCombineBoolean(UiUtils.hashCombineBoolean((hashCode8 + (wakeTarget == null ? 0 : wakeTarget.hashCode())) * 31, 31, this.wakeCapable), 31, this.needsRelink);
        int hashCode9 = (this.bootEntries.hashCode() + hashCombineBoolean2) * 31;
        String mac = this.mac;
        int hashCode10 = (hashCode9 + (mac == null ? 0 : mac.hashCode())) * 31;
        String lastSeenAt = this.lastSeenAt;
        // The six counters are folded in through nested hashCombineInt calls, innermost first,
        // from connectedDevicesCount out to incomingRelationshipsCount. relationships is added
        // last and is not multiplied.
        return this.relationships.hashCode() + UiUtils.hashCombineInt(this.incomingRelationshipsCount, UiUtils.hashCombineInt(this.linkCount, UiUtils.hashCombineInt(this.limitedConsumersCount, UiUtils.hashCombineInt(this.blockedConsumersCount, UiUtils.hashCombineInt(this.pendingPairRequestsCount, UiUtils.hashCombineInt(this.connectedDevicesCount, (hashCode10 + (lastSeenAt != null ? lastSeenAt.hashCode() : 0)) * 31, 31), 31), 31), 31), 31), 31);
    }

    /**
     * StringBuilder.append writes null fields as "null", so absent targets or ports show up as
     * "null" in the output.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("CloudHostSummary(id=");
        sb.append(this.id);
        sb.append(", hostPublicId=");
        sb.append(this.hostPublicId);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", identity=");
        sb.append(this.identity);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", availability=");
        sb.append(this.availability);
        sb.append(", zombie=");
        sb.append(this.zombie);
        sb.append(", fingerprint=");
        sb.append(this.fingerprint);
        sb.append(", protocol=");
        sb.append(this.protocol);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", lanIps=");
        sb.append(this.lanIps);
        sb.append(", route=");
        sb.append(this.route);
        sb.append(", address=");
        sb.append(this.address);
        sb.append(", connectTarget=");
        sb.append(this.connectTarget);
        sb.append(", directTarget=");
        sb.append(this.directTarget);
        sb.append(", relayTarget=");
        sb.append(this.relayTarget);
        sb.append(", wakeTarget=");
        sb.append(this.wakeTarget);
        sb.append(", wakeCapable=");
        sb.append(this.wakeCapable);
        sb.append(", needsRelink=");
        sb.append(this.needsRelink);
        sb.append(", bootEntries=");
        sb.append(this.bootEntries);
        sb.append(", mac=");
        sb.append(this.mac);
        sb.append(", lastSeenAt=");
        sb.append(this.lastSeenAt);
        sb.append(", connectedDevicesCount=");
        sb.append(this.connectedDevicesCount);
        sb.append(", pendingPairRequestsCount=");
        sb.append(this.pendingPairRequestsCount);
        sb.append(", blockedConsumersCount=");
        sb.append(this.blockedConsumersCount);
        sb.append(", limitedConsumersCount=");
        sb.append(this.limitedConsumersCount);
        sb.append(", linkCount=");
        sb.append(this.linkCount);
        sb.append(", incomingRelationshipsCount=");
        sb.append(this.incomingRelationshipsCount);
        sb.append(", relationships=");
        sb.append(this.relationships);
        sb.append(")");
        return sb.toString();
    }
}
