/*
 * Immutable value holder for one cloud alert: seventeen public final fields, set once by the
 * constructor, with equals, hashCode and toString over all of them. The nested
 * CloudAlertTargetSummary takes part through its own equals, hashCode and toString. Two summaries
 * therefore match only when their targets also match field by field.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;

public final class CloudAlertSummary {
    public final String direction;
    public final String eventId;
    public final String eventType;
    public final String id;
    public final String kind;
    public final String meta;
    public final String nodeId;
    public final String nodeName;
    public final String occurredAt;
    public final String peerNodeId;
    public final String peerNodeName;
    public final String requestId;
    public final String state;
    /**
     * Where the alert points; may be null, and a null target hashes as 0 and prints as null.
     */
    public final CloudAlertTargetSummary target;
    public final String title;
    public final String tone;
    /**
     * The only primitive field; it is compared with == and hashed through Boolean.hashCode.
     */
    public final boolean unread;

    /**
     * Stores every argument as given, with no checks, so any reference field may be null; the
     * parameter order differs from the field declaration order, so callers must pass values in the
     * order listed here.
     */
    public CloudAlertSummary(String id, String kind, String tone, String title, String meta, String nodeId, String nodeName, String peerNodeId, String peerNodeName, String requestId, String eventId, String eventType, String state, String direction, boolean unread, String occurredAt, CloudAlertTargetSummary cloudAlertTargetSummary) {
        this.id = id;
        this.kind = kind;
        this.tone = tone;
        this.title = title;
        this.meta = meta;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.peerNodeId = peerNodeId;
        this.peerNodeName = peerNodeName;
        this.requestId = requestId;
        this.eventId = eventId;
        this.eventType = eventType;
        this.state = state;
        this.direction = direction;
        this.unread = unread;
        this.occurredAt = occurredAt;
        this.target = cloudAlertTargetSummary;
    }

    /**
     * Equal only when all seventeen fields match; Intrinsics.areEqual treats two nulls as equal
     * and null versus non-null as different, so no field needs its own null check.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudAlertSummary)) {
            return false;
        }
        CloudAlertSummary cloudAlertSummary = (CloudAlertSummary) other;
        if (Intrinsics.areEqual(this.id, cloudAlertSummary.id) && Intrinsics.areEqual(this.kind, cloudAlertSummary.kind) && Intrinsics.areEqual(this.tone, cloudAlertSummary.tone) && Intrinsics.areEqual(this.title, cloudAlertSummary.title) && Intrinsics.areEqual(this.meta, cloudAlertSummary.meta) && Intrinsics.areEqual(this.nodeId, cloudAlertSummary.nodeId) && Intrinsics.areEqual(this.nodeName, cloudAlertSummary.nodeName) && Intrinsics.areEqual(this.peerNodeId, cloudAlertSummary.peerNodeId) && Intrinsics.areEqual(this.peerNodeName, cloudAlertSummary.peerNodeName) && Intrinsics.areEqual(this.requestId, cloudAlertSummary.requestId) && Intrinsics.areEqual(this.eventId, cloudAlertSummary.eventId) && Intrinsics.areEqual(this.eventType, cloudAlertSummary.eventType) && Intrinsics.areEqual(this.state, cloudAlertSummary.state) && Intrinsics.areEqual(this.direction, cloudAlertSummary.direction) && this.unread == cloudAlertSummary.unread && Intrinsics.areEqual(this.occurredAt, cloudAlertSummary.occurredAt) && Intrinsics.areEqual(this.target, cloudAlertSummary.target)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Every reference field, id, title and meta included, hashes
        // null as 0. The field order fixes the hash value but does not affect equality.
        int result = java.util.Objects.hashCode(this.id);
        // Each step multiplies the running value by 31 and adds the next field's hash; int
        // overflow simply wraps around.
        int result2 = (((result * 31) + (this.kind == null ? 0 : this.kind.hashCode())) * 31) + (this.tone == null ? 0 : this.tone.hashCode());
        int result3 = (((((((result2 * 31) + java.util.Objects.hashCode(this.title)) * 31) + java.util.Objects.hashCode(this.meta)) * 31) + (this.nodeId == null ? 0 : this.nodeId.hashCode())) * 31) + (this.nodeName == null ? 0 : this.nodeName.hashCode());
        int result4 = (((result3 * 31) + (this.peerNodeId == null ? 0 : this.peerNodeId.hashCode())) * 31) + (this.peerNodeName == null ? 0 : this.peerNodeName.hashCode());
        int result5 = (((((((((result4 * 31) + (this.requestId == null ? 0 : this.requestId.hashCode())) * 31) + (this.eventId == null ? 0 : this.eventId.hashCode())) * 31) + (this.eventType == null ? 0 : this.eventType.hashCode())) * 31) + (this.state == null ? 0 : this.state.hashCode())) * 31) + (this.direction == null ? 0 : this.direction.hashCode());
        // The trailing * 31 prepares for occurredAt, whose hash goes into the reused local result
        // at the next step. Example with every reference null and unread false:
        // Boolean.hashCode(false) is 1237, so this gives 1237 * 31 = 38347.
        int result6 = ((result5 * 31) + Boolean.hashCode(this.unread)) * 31;
        if (this.occurredAt == null) {
            result = 0;
        } else {
            result = this.occurredAt.hashCode();
        }
        // Continuing the all-null example: (38347 + 0) * 31 = 1188757, and a null target adds 0,
        // so 1188757 is returned; with unread true it would be 1231 * 31 * 31 = 1182991.
        int result7 = (result6 + result) * 31;
        CloudAlertTargetSummary cloudAlertTargetSummary = this.target;
        return result7 + (cloudAlertTargetSummary != null ? cloudAlertTargetSummary.hashCode() : 0);
    }

    /**
     * Lists every field in constructor order; the target is rendered through its own toString, so
     * it appears nested as CloudAlertTargetSummary(...), or as null.
     */
    @Override
    public final String toString() {
        return "CloudAlertSummary(id=" + this.id + ", kind=" + this.kind + ", tone=" + this.tone + ", title=" + this.title + ", meta=" + this.meta + ", nodeId=" + this.nodeId + ", nodeName=" + this.nodeName + ", peerNodeId=" + this.peerNodeId + ", peerNodeName=" + this.peerNodeName + ", requestId=" + this.requestId + ", eventId=" + this.eventId + ", eventType=" + this.eventType + ", state=" + this.state + ", direction=" + this.direction + ", unread=" + this.unread + ", occurredAt=" + this.occurredAt + ", target=" + this.target + ")";
    }
}
