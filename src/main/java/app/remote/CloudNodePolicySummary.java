/*
 * Immutable snapshot of seven consumer and request counters for a policy node, with
 * generated-style toString, equals and hashCode. equals compares every counter in field order and
 * stops at the first difference. hashCode folds in the same seven counters, so equal summaries
 * hash alike. No relation between the counts is checked here, such as totalConsumers bounding the
 * others.
 */
package app.remote;

import app.util.UiUtils;

public final class CloudNodePolicySummary {
   /**
    * Counts are stored exactly as given; negative values are not rejected.
    */
   public final int activeConsumers;
   public final int trustedConsumers;
   public final int sessionConsumers;
   public final int pendingConsumers;
   public final int pendingRequests;
   public final int storedOverrides;
   public final int totalConsumers;

   public CloudNodePolicySummary(int activeConsumers, int trustedConsumers, int sessionConsumers, int pendingConsumers, int pendingRequests, int storedOverrides, int totalConsumers) {
      this.activeConsumers = activeConsumers;
      this.trustedConsumers = trustedConsumers;
      this.sessionConsumers = sessionConsumers;
      this.pendingConsumers = pendingConsumers;
      this.pendingRequests = pendingRequests;
      this.storedOverrides = storedOverrides;
      this.totalConsumers = totalConsumers;
   }

   @Override
   public final String toString() {
      return "CloudNodePolicySummary(activeConsumers=" + this.activeConsumers + ", trustedConsumers=" + this.trustedConsumers + ", sessionConsumers=" + this.sessionConsumers + ", pendingConsumers=" + this.pendingConsumers + ", pendingRequests=" + this.pendingRequests + ", storedOverrides=" + this.storedOverrides + ", totalConsumers=" + this.totalConsumers + ")";
   }

   @Override
   public final int hashCode() {
      // The running hash starts as activeConsumers times 31, and each following UiUtils.mixInt
      // call folds in the next counter with factor 31, in the same order as the fields.
      int result = Integer.hashCode(this.activeConsumers) * 31;
      int mixed = UiUtils.mixInt(this.trustedConsumers, result, 31);
      int mixed1 = UiUtils.mixInt(this.sessionConsumers, mixed, 31);
      int mixed2 = UiUtils.mixInt(this.pendingConsumers, mixed1, 31);
      int mixed3 = UiUtils.mixInt(this.pendingRequests, mixed2, 31);
      int mixed4 = UiUtils.mixInt(this.storedOverrides, mixed3, 31);
      // totalConsumers is added last with no multiply, the same tail step used by the other value
      // classes' hashes.
      return Integer.hashCode(this.totalConsumers) + mixed4;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal;
      if (this == other) {
         equal = true;
      } else if (!(other instanceof CloudNodePolicySummary)) {
         equal = false;
      } else {
         CloudNodePolicySummary summary = (CloudNodePolicySummary)other;
         // The order of checks only decides which field ends the comparison early; any order gives
         // the same result.
         if (this.activeConsumers != summary.activeConsumers) {
            equal = false;
         } else if (this.trustedConsumers != summary.trustedConsumers) {
            equal = false;
         } else if (this.sessionConsumers != summary.sessionConsumers) {
            equal = false;
         } else if (this.pendingConsumers != summary.pendingConsumers) {
            equal = false;
         } else if (this.pendingRequests != summary.pendingRequests) {
            equal = false;
         } else if (this.storedOverrides != summary.storedOverrides) {
            equal = false;
         } else if (this.totalConsumers != summary.totalConsumers) {
            equal = false;
         } else {
            equal = true;
         }
      }

      return equal;
   }
}
