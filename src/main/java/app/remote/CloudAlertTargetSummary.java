/*
 * Immutable value naming where an alert leads, as six nullable strings, with equals, hashCode and
 * toString over all six in constructor order.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;

public final class CloudAlertTargetSummary {
    public final String action;
    public final String eventId;
    public final String nodeId;
    public final String requestId;
    public final String surface;
    public final String tab;

    /**
     * Stores the arguments unchecked; any of them may be null.
     */
    public CloudAlertTargetSummary(String surface, String nodeId, String tab, String requestId, String eventId, String action) {
        this.surface = surface;
        this.nodeId = nodeId;
        this.tab = tab;
        this.requestId = requestId;
        this.eventId = eventId;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudAlertTargetSummary)) {
            return false;
        }
        CloudAlertTargetSummary cloudAlertTargetSummary = (CloudAlertTargetSummary) other;
        // Equal only when all six fields match, with two nulls counting as a match.
        if (Intrinsics.areEqual(this.surface, cloudAlertTargetSummary.surface) && Intrinsics.areEqual(this.nodeId, cloudAlertTargetSummary.nodeId) && Intrinsics.areEqual(this.tab, cloudAlertTargetSummary.tab) && Intrinsics.areEqual(this.requestId, cloudAlertTargetSummary.requestId) && Intrinsics.areEqual(this.eventId, cloudAlertTargetSummary.eventId) && Intrinsics.areEqual(this.action, cloudAlertTargetSummary.action)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = this.surface == null ? 0 : this.surface.hashCode();
        // Chains the hashes with 31 in surface, nodeId, tab, requestId, eventId, action order,
        // with each null hashing as 0; if all six are null the result is 0.
        return (((((((((result * 31) + (this.nodeId == null ? 0 : this.nodeId.hashCode())) * 31) + (this.tab == null ? 0 : this.tab.hashCode())) * 31) + (this.requestId == null ? 0 : this.requestId.hashCode())) * 31) + (this.eventId == null ? 0 : this.eventId.hashCode())) * 31) + (this.action != null ? this.action.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // A null field prints as the text null, so an all-null target prints the same as one whose
        // fields hold the string "null".
        return "CloudAlertTargetSummary(surface=" + this.surface + ", nodeId=" + this.nodeId + ", tab=" + this.tab + ", requestId=" + this.requestId + ", eventId=" + this.eventId + ", action=" + this.action + ")";
    }
}
