package app.remote;

import kotlin.jvm.internal.Intrinsics;

/**
 * One node with its id, label and state.
 */
public final class HeroNode {

    public final String nodeId;
    public final String label;
    public final NodeStatus state;

    public HeroNode(String nodeId, String label, NodeStatus state) {
        this.nodeId = nodeId;
        this.label = label;
        this.state = state;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof HeroNode)) return false;
        return Intrinsics.areEqual(this.nodeId, ((HeroNode) object).nodeId)
                && Intrinsics.areEqual(this.label, ((HeroNode) object).label)
                && this.state == ((HeroNode) object).state;
    }

    @Override
    public int hashCode() {
        int result = nodeId.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HeroNode(id=" + nodeId + ", label=" + label + ", state=" + state + ")";
    }
}
