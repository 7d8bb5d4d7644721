/*
 * Holds an immutable snapshot of session counts split by connection kind (lan, relay,
 * relayCellular, p2pUdp, unknown), plus a hasData flag. It gives the snapshot value semantics, so
 * two snapshots whose six fields match compare and hash as equal.
 */
package app.remote;

import app.util.UiUtils;

public final class CloudSessionMetrics {
    public final boolean hasData;
    public final int lan;
    public final int relay;
    public final int relayCellular;
    public final int p2pUdp;
    public final int unknown;

    public CloudSessionMetrics(boolean hasData, int lan, int relay, int relayCellular, int p2pUdp, int unknown) {
        this.hasData = hasData;
        this.lan = lan;
        this.relay = relay;
        this.relayCellular = relayCellular;
        this.p2pUdp = p2pUdp;
        this.unknown = unknown;
    }

    /**
     * Two snapshots are equal only when hasData and all five counts match. The class is final, so
     * no subclass can add fields that this comparison would miss.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudSessionMetrics other)) {
            return false;
        }
        if (this.hasData != other.hasData) {
            return false;
        }
        if (this.lan != other.lan) {
            return false;
        }
        if (this.relay != other.relay) {
            return false;
        }
        if (this.relayCellular != other.relayCellular) {
            return false;
        }
        if (this.p2pUdp != other.p2pUdp) {
            return false;
        }
        return this.unknown == other.unknown;
    }

    /**
     * Starts from hasData's hash times 31 and folds in lan, relay, relayCellular and p2pUdp in
     * that order through UiUtils.hashCombine. The hash of unknown is added last, so equal field
     * values give equal hashes.
     */
    @Override
    public final int hashCode() {
        return Integer.hashCode(this.unknown) + UiUtils.hashCombine(this.p2pUdp, UiUtils.hashCombine(this.relayCellular, UiUtils.hashCombine(this.relay, UiUtils.hashCombine(this.lan, Boolean.hashCode(this.hasData) * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "CloudSessionMetrics(hasData=" + this.hasData + ", lan=" + this.lan + ", relay=" + this.relay + ", relayCellular=" + this.relayCellular + ", p2pUdp=" + this.p2pUdp + ", unknown=" + this.unknown + ")";
    }
}
