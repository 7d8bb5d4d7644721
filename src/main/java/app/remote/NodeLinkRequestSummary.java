package app.remote;

/**
 * CLOUD NODE LINK REQUEST SUMMARY
 * Counts of node-link requests, in total and per state.
 */
public final class NodeLinkRequestSummary {

    public final int total;
    public final int pending;
    public final int accepted;
    public final int rejected;
    public final int blocked;

    public NodeLinkRequestSummary() {
        this(0, 0, 0, 0, 0);
    }

    public NodeLinkRequestSummary(int total, int pending, int accepted, int rejected,
                                  int blocked) {
        this.total = total;
        this.pending = pending;
        this.accepted = accepted;
        this.rejected = rejected;
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof NodeLinkRequestSummary)) {
            return false;
        } else {
            NodeLinkRequestSummary other = (NodeLinkRequestSummary) object;
            if (this.total != other.total) {
                return false;
            } else if (this.pending != other.pending) {
                return false;
            } else if (this.accepted != other.accepted) {
                return false;
            } else if (this.rejected != other.rejected) {
                return false;
            } else {
                return this.blocked == other.blocked;
            }
        }
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.total);
        result = 31 * result + Integer.hashCode(this.pending);
        result = 31 * result + Integer.hashCode(this.accepted);
        result = 31 * result + Integer.hashCode(this.rejected);
        result = 31 * result + Integer.hashCode(this.blocked);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CloudNodeLinkRequestSummary(total=").append(this.total);
        builder.append(", pending=").append(this.pending);
        builder.append(", accepted=").append(this.accepted);
        builder.append(", rejected=").append(this.rejected);
        builder.append(", blocked=").append(this.blocked);
        builder.append(")");
        return builder.toString();
    }
}
