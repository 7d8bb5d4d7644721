/*
 * Value holder that pairs a node count with monthly and yearly price labels. It gives
 * field-by-field equality, hashing and a string form.
 */
package app.remote;

import app.util.UiUtils;

public final class BillingPlanPricing {
    public final int nodes;
    public final String monthly;
    public final String yearly;

    /**
     * The parameter order (monthly, nodes, yearly) differs from the field order, so callers must
     * pass the monthly label first. Nothing is checked for null here.
     */
    public BillingPlanPricing(String monthly, int nodes, String yearly) {
        this.nodes = nodes;
        this.monthly = monthly;
        this.yearly = yearly;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BillingPlanPricing)) {
            return false;
        }
        BillingPlanPricing otherPricing = (BillingPlanPricing) other;
        if (this.nodes != otherPricing.nodes) {
            return false;
        }
        String monthlyLabel = this.monthly;
        String otherMonthly = otherPricing.monthly;
        // Both labels are compared by calling equals on this instance's strings, so a null monthly
        // or yearly here throws NullPointerException.
        if (!monthlyLabel.equals(otherMonthly)) {
            return false;
        }
        String yearlyLabel = this.yearly;
        String otherYearly = otherPricing.yearly;
        if (!yearlyLabel.equals(otherYearly)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The node count's hash times 31 is combined with the monthly label through
        // UiUtils.hashAdd, then the yearly label's hash is added. The yearly label must be
        // non-null.
        int hashCode = Integer.hashCode(this.nodes) * 31;
        int combined = UiUtils.hashAdd(this.monthly, hashCode, 31);
        return this.yearly.hashCode() + combined;
    }

    @Override
    public final String toString() {
        return UiUtils.finishString(new StringBuilder("BillingPlanPricing(nodes=").append(this.nodes).append(", monthly=").append(this.monthly)
                .append(", yearly="), this.yearly, ")");
    }
}
