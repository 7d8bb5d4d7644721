/*
 * Immutable bundle of everything loaded for one cloud node's policy view: consumers and their
 * summary, links and their summary, all, incoming and outgoing link requests with their summary,
 * activity entries and emitter controls. It only holds data; equality, hashing and text output
 * cover all eleven fields.
 */
package app.remote;

public final class CloudNodePoliciesSnapshot {

    public final java.lang.String nodeId;

    public final java.util.List consumers;

    public final CloudNodePolicySummary summary;

    public final java.util.List links;

    public final CloudNodeLinkSummary linkSummary;

    public final java.util.List linkRequests;

    public final java.util.List incomingLinkRequests;

    public final java.util.List outgoingLinkRequests;

    public final NodeLinkRequestSummary linkRequestSummary;

    public final java.util.List activity;

    public final EmitterControls emitterControls;

    /**
     * Eight arguments are null-checked and throw on null. nodeId, consumers and summary are stored
     * unchecked, but hashCode dereferences them as well, so all eleven must be non-null for a
     * snapshot to be hashed.
     */
    public CloudNodePoliciesSnapshot(java.lang.String nodeId, java.util.List consumers, CloudNodePolicySummary summary, java.util.List links, CloudNodeLinkSummary linkSummary, java.util.List linkRequests, java.util.List incomingLinkRequests, java.util.List outgoingLinkRequests, NodeLinkRequestSummary linkRequestSummary, java.util.List activity, EmitterControls emitterControls) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(links, "links");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linkSummary, "linkSummary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linkRequests, "linkRequests");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(incomingLinkRequests, "incomingLinkRequests");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outgoingLinkRequests, "outgoingLinkRequests");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linkRequestSummary, "linkRequestSummary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(emitterControls, "emitterControls");
        this.nodeId = nodeId;
        this.consumers = consumers;
        this.summary = summary;
        this.links = links;
        this.linkSummary = linkSummary;
        this.linkRequests = linkRequests;
        this.incomingLinkRequests = incomingLinkRequests;
        this.outgoingLinkRequests = outgoingLinkRequests;
        this.linkRequestSummary = linkRequestSummary;
        this.activity = activity;
        this.emitterControls = emitterControls;
    }

    /**
     * Lists are compared through their own equals, so two snapshots with the same elements in the
     * same order are equal even if the list instances differ.
     */
    public final boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudNodePoliciesSnapshot)) {
            return false;
        }
        CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot = (CloudNodePoliciesSnapshot) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodeId, cloudNodePoliciesSnapshot.nodeId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.consumers, cloudNodePoliciesSnapshot.consumers)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.summary, cloudNodePoliciesSnapshot.summary)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.links, cloudNodePoliciesSnapshot.links)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.linkSummary, cloudNodePoliciesSnapshot.linkSummary)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.linkRequests, cloudNodePoliciesSnapshot.linkRequests)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.incomingLinkRequests, cloudNodePoliciesSnapshot.incomingLinkRequests)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.outgoingLinkRequests, cloudNodePoliciesSnapshot.outgoingLinkRequests)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.linkRequestSummary, cloudNodePoliciesSnapshot.linkRequestSummary)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.activity, cloudNodePoliciesSnapshot.activity)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.emitterControls, cloudNodePoliciesSnapshot.emitterControls)) {
            return false;
        }
        return true;
    }

    /**
     * Each field's hash is added to the running result before multiplying by 31. Because lists
     * hash by content, this stays consistent with equals.
     */
    public final int hashCode() {
        int result = this.nodeId.hashCode() * 31;
        result = (this.consumers.hashCode() + result) * 31;
        result = (this.summary.hashCode() + result) * 31;
        result = (this.links.hashCode() + result) * 31;
        result = (this.linkSummary.hashCode() + result) * 31;
        result = (this.linkRequests.hashCode() + result) * 31;
        result = (this.incomingLinkRequests.hashCode() + result) * 31;
        result = (this.outgoingLinkRequests.hashCode() + result) * 31;
        result = (this.linkRequestSummary.hashCode() + result) * 31;
        result = (this.activity.hashCode() + result) * 31;
        return this.emitterControls.hashCode() + result;
    }

    public final java.lang.String toString() {
        return "CloudNodePoliciesSnapshot(nodeId=" + this.nodeId + ", consumers=" + this.consumers + ", summary=" + this.summary + ", links=" + this.links + ", linkSummary=" + this.linkSummary + ", linkRequests=" + this.linkRequests + ", incomingLinkRequests=" + this.incomingLinkRequests + ", outgoingLinkRequests=" + this.outgoingLinkRequests + ", linkRequestSummary=" + this.linkRequestSummary + ", activity=" + this.activity + ", emitterControls=" + this.emitterControls + ")";
    }
}
