/*
 * Holds dashboard counts together with a nodal summary and a subscription as an immutable value,
 * with field-by-field equality, a matching hash and a readable string form. Every field is set
 * once in the constructor, and equals, hashCode and toString each walk the fields in the same
 * order.
 */
package app.remote;

import java.util.Objects;

import app.util.UiUtils;

public final class CloudDashboardSummary2 {
    public final int hosts;
    public final int onlineHosts;
    public final int waitingHosts;
    public final int pendingPairRequests;
    public final CloudDashboardNodalSummary nodalSummary;
    public final CloudSubscription subscription;

    public CloudDashboardSummary2(int hosts, int onlineHosts, int waitingHosts, int pendingPairRequests, CloudDashboardNodalSummary nodalSummary, CloudSubscription subscription) {
        this.hosts = hosts;
        this.onlineHosts = onlineHosts;
        this.waitingHosts = waitingHosts;
        this.pendingPairRequests = pendingPairRequests;
        this.nodalSummary = nodalSummary;
        this.subscription = subscription;
    }

    @Override
    public final String toString() {
        // The label reads CloudDashboardSummary, without the 2, and lists each field in
        // declaration order; string concatenation prints a null subscription as null.
        return "CloudDashboardSummary(hosts=" + this.hosts + ", onlineHosts=" + this.onlineHosts + ", waitingHosts=" + this.waitingHosts + ", pendingPairRequests=" + this.pendingPairRequests + ", nodalSummary=" + this.nodalSummary + ", subscription=" + this.subscription + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the class is final, instanceof matches only this exact class, and it also
        // returns false for a null argument.
        if (!(obj instanceof CloudDashboardSummary2)) {
            return false;
        }
        CloudDashboardSummary2 otherSummary = (CloudDashboardSummary2) obj;
        // The ints compare by value, while Objects.equals lets two null references count as equal
        // for the object fields.
        return this.hosts == otherSummary.hosts && this.onlineHosts == otherSummary.onlineHosts && this.waitingHosts == otherSummary.waitingHosts && this.pendingPairRequests == otherSummary.pendingPairRequests && Objects.equals(this.nodalSummary, otherSummary.nodalSummary) && Objects.equals(this.subscription, otherSummary.subscription);
    }

    @Override
    public final int hashCode() {
        // hosts is hashed and multiplied by 31. onlineHosts, waitingHosts and pendingPairRequests
        // are then folded in, in that order, through UiUtils.combineHash with 31. nodalSummary's
        // hash is added and the total is multiplied by 31, so the subscription term can be added
        // last.
        int hashCode = (this.nodalSummary.hashCode() + UiUtils.combineHash(this.pendingPairRequests, UiUtils.combineHash(this.waitingHosts, UiUtils.combineHash(this.onlineHosts, Integer.hashCode(this.hosts) * 31, 31), 31), 31)) * 31;
        CloudSubscription cloudSubscription = this.subscription;
        // A null subscription adds 0, which keeps two summaries that equals treats as equal (both
        // subscriptions null) on the same hash.
        return hashCode + (cloudSubscription == null ? 0 : cloudSubscription.hashCode());
    }
}
