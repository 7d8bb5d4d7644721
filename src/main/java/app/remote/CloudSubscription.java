/*
 * Immutable snapshot of a cloud subscription: plan and status strings, node limit and node usage
 * counts, an at-limit flag, and the end of the current period with its cancel flag. equals
 * compares all seven fields, null-aware for the strings and with == for the ints and booleans.
 * hashCode folds the same fields in the same order, so equal objects hash alike, and toString
 * lists every field by name.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class CloudSubscription {
    public final String plan;
    public final String status;
    public final int nodeLimit;
    public final int usedNodes;
    /**
     * Stored as passed rather than derived from nodeLimit and usedNodes; the constructor does not
     * check that the three agree.
     */
    public final boolean atLimit;
    public final String currentPeriodEnd;
    public final boolean cancelAtPeriodEnd;

    public CloudSubscription(String plan, String status, int nodeLimit, int usedNodes, boolean atLimit, String currentPeriodEnd, boolean cancelAtPeriodEnd) {
        this.plan = plan;
        this.status = status;
        this.nodeLimit = nodeLimit;
        this.usedNodes = usedNodes;
        this.atLimit = atLimit;
        this.currentPeriodEnd = currentPeriodEnd;
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudSubscription)) {
            return false;
        }
        CloudSubscription cloudSubscription = (CloudSubscription) obj;
        return Intrinsics.areEqual(this.plan, cloudSubscription.plan) && Intrinsics.areEqual(this.status, cloudSubscription.status) && this.nodeLimit == cloudSubscription.nodeLimit && this.usedNodes == cloudSubscription.usedNodes && this.atLimit == cloudSubscription.atLimit && Intrinsics.areEqual(this.currentPeriodEnd, cloudSubscription.currentPeriodEnd) && this.cancelAtPeriodEnd == cloudSubscription.cancelAtPeriodEnd;
    }

    @Override
    public final int hashCode() {
        // The seed is plan's hash times 31, and UiUtils.hashStr combines status into it with the
        // multiplier 31.
        int result = UiUtils.hashStr(this.status, this.plan.hashCode() * 31, 31);
        // nodeLimit, then usedNodes, then atLimit are folded in that order through the UiUtils
        // helpers, each step using 31 as the multiplier.
        int withFlags = UiUtils.hashBool(UiUtils.hashInt(this.usedNodes, UiUtils.hashInt(this.nodeLimit, result, 31), 31), 31, this.atLimit);
        String periodEnd = this.currentPeriodEnd;
        // A null currentPeriodEnd contributes 0 before the running value is multiplied by 31.
        int withPeriodEnd = (withFlags + (periodEnd == null ? 0 : periodEnd.hashCode())) * 31;
        // cancelAtPeriodEnd is added last with no trailing multiply, matching the last field in
        // equals.
        return Boolean.hashCode(this.cancelAtPeriodEnd) + withPeriodEnd;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("CloudSubscription(plan=");
        stringBuilder.append(this.plan);
        stringBuilder.append(", status=");
        stringBuilder.append(this.status);
        stringBuilder.append(", nodeLimit=");
        stringBuilder.append(this.nodeLimit);
        stringBuilder.append(", usedNodes=");
        stringBuilder.append(this.usedNodes);
        stringBuilder.append(", atLimit=");
        stringBuilder.append(this.atLimit);
        stringBuilder.append(", currentPeriodEnd=");
        stringBuilder.append(this.currentPeriodEnd);
        stringBuilder.append(", cancelAtPeriodEnd=");
        stringBuilder.append(this.cancelAtPeriodEnd);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
