/*
 * Immutable value type describing one link between two cloud nodes: the ids and names of both
 * ends, a peer id and name, and optional state, tone and timestamps. Equality, hashing and text
 * output are built from all eleven fields in declaration order.
 */
package app.remote;

public final class CloudNodeLinkSummary2 {

    @org.jetbrains.annotations.NotNull
    public final java.lang.String id;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String nodeAId;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String nodeAName;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String nodeBId;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String nodeBName;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String peerNodeId;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String peerNodeName;

    @org.jetbrains.annotations.Nullable
    public final java.lang.String state;

    @org.jetbrains.annotations.Nullable
    public final java.lang.String tone;

    @org.jetbrains.annotations.Nullable
    public final java.lang.String createdAt;

    @org.jetbrains.annotations.Nullable
    public final java.lang.String updatedAt;

    /**
     * Stores the arguments without checks; the NotNull annotations are not enforced here. hashCode
     * dereferences the seven required strings, so passing null for any of them makes hashing
     * throw.
     */
    public CloudNodeLinkSummary2(@org.jetbrains.annotations.NotNull java.lang.String id, @org.jetbrains.annotations.NotNull java.lang.String nodeAId, @org.jetbrains.annotations.NotNull java.lang.String nodeAName, @org.jetbrains.annotations.NotNull java.lang.String nodeBId, @org.jetbrains.annotations.NotNull java.lang.String nodeBName, @org.jetbrains.annotations.NotNull java.lang.String peerNodeId, @org.jetbrains.annotations.NotNull java.lang.String peerNodeName, @org.jetbrains.annotations.Nullable java.lang.String state, @org.jetbrains.annotations.Nullable java.lang.String tone, @org.jetbrains.annotations.Nullable java.lang.String createdAt, @org.jetbrains.annotations.Nullable java.lang.String updatedAt) {
        super();
        this.id = id;
        this.nodeAId = nodeAId;
        this.nodeAName = nodeAName;
        this.nodeBId = nodeBId;
        this.nodeBName = nodeBName;
        this.peerNodeId = peerNodeId;
        this.peerNodeName = peerNodeName;
        this.state = state;
        this.tone = tone;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Compares all eleven fields with Intrinsics.areEqual, which treats two nulls as equal. Two
     * links with the same id but a different name or state are therefore not equal.
     */
    public final boolean equals(@org.jetbrains.annotations.Nullable java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof app.remote.CloudNodeLinkSummary2)) {
            return false;
        }
        app.remote.CloudNodeLinkSummary2 other = (app.remote.CloudNodeLinkSummary2) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodeAId, other.nodeAId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodeAName, other.nodeAName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodeBId, other.nodeBId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodeBName, other.nodeBName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.peerNodeId, other.peerNodeId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.peerNodeName, other.peerNodeName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.state, other.state)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.tone, other.tone)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.createdAt, other.createdAt)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.updatedAt, other.updatedAt);
    }

    /**
     * Uses the usual multiply-by-31 accumulation over the fields in declaration order. Each null
     * optional field contributes 0, so a link whose four optional fields are all null differs from
     * one with a non-null state, even if that state string's hash happens to be 0, only through
     * the equals check.
     */
    public final int hashCode() {
        int iHashCode = ((((((((((((this.id.hashCode() * 31) + this.nodeAId.hashCode()) * 31) + this.nodeAName.hashCode()) * 31) + this.nodeBId.hashCode()) * 31) + this.nodeBName.hashCode()) * 31) + this.peerNodeId.hashCode()) * 31) + this.peerNodeName.hashCode()) * 31;
        java.lang.String str = this.state;
        int iHashCode2 = (iHashCode + (str == null ? 0 : str.hashCode())) * 31;
        java.lang.String toneValue = this.tone;
        int iHashCode3 = (iHashCode2 + (toneValue == null ? 0 : toneValue.hashCode())) * 31;
        java.lang.String createdAtValue = this.createdAt;
        int iHashCode4 = (iHashCode3 + (createdAtValue == null ? 0 : createdAtValue.hashCode())) * 31;
        java.lang.String updatedAtValue = this.updatedAt;
        return iHashCode4 + (updatedAtValue != null ? updatedAtValue.hashCode() : 0);
    }

    @org.jetbrains.annotations.NotNull
    public final java.lang.String toString() {
        return "CloudNodeLinkSummary(id=" + this.id + ", nodeAId=" + this.nodeAId + ", nodeAName=" + this.nodeAName + ", nodeBId=" + this.nodeBId + ", nodeBName=" + this.nodeBName + ", peerNodeId=" + this.peerNodeId + ", peerNodeName=" + this.peerNodeName + ", state=" + this.state + ", tone=" + this.tone + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ")";
    }
}
