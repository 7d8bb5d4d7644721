/*
 * Immutable value holding a credential id, a request id and two permission flags for one policy
 * entry. It has data-class style toString, equals and hashCode over all four fields in declaration
 * order. Both equals and hashCode read the same four fields, so equal instances hash equally.
 */
package app.remote;

import app.util.UiUtils;

import kotlin.jvm.internal.Intrinsics;

public final class CloudNodePolicyLegacyActions {
   /**
    * Either id may be null; equals and hashCode both treat null as an ordinary value rather than
    * failing on it.
    */
   public final String credentialId;
   public final String requestId;
   public final boolean canRevokeTrustedDevice;
   public final boolean canReviewPendingRequest;

   public CloudNodePolicyLegacyActions(String credentialId, String requestId, boolean canRevokeTrustedDevice, boolean canReviewPendingRequest) {
      this.credentialId = credentialId;
      this.requestId = requestId;
      this.canRevokeTrustedDevice = canRevokeTrustedDevice;
      this.canReviewPendingRequest = canReviewPendingRequest;
   }

   @Override
   public final String toString() {
      return "CloudNodePolicyLegacyActions(credentialId=" + this.credentialId + ", requestId=" + this.requestId + ", canRevokeTrustedDevice=" + this.canRevokeTrustedDevice + ", canReviewPendingRequest=" + this.canReviewPendingRequest + ")";
   }

   @Override
   public final int hashCode() {
      String credentialId = this.credentialId;
      // A null credentialId contributes 0, so when both ids are null the value passed to
      // mixBoolean is (0 + 0) * 31 = 0.
      int result = (credentialId == null ? 0 : credentialId.hashCode()) * 31;
      String requestId = this.requestId;
      // requestId is added and the sum multiplied by 31 before UiUtils.mixBoolean folds in
      // canRevokeTrustedDevice; canReviewPendingRequest is added last with no further multiply.
      int mixed = UiUtils.mixBoolean((result + (requestId != null ? requestId.hashCode() : 0)) * 31, 31, this.canRevokeTrustedDevice);
      return Boolean.hashCode(this.canReviewPendingRequest) + mixed;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal;
      if (this == other) {
         equal = true;
      } else if (!(other instanceof CloudNodePolicyLegacyActions)) {
         equal = false;
      } else {
         CloudNodePolicyLegacyActions actions = (CloudNodePolicyLegacyActions)other;
         // Intrinsics.areEqual is null-safe, so two null ids compare equal and a null id never
         // throws here.
         if (!Intrinsics.areEqual(this.credentialId, actions.credentialId)) {
            equal = false;
         } else if (!Intrinsics.areEqual(this.requestId, actions.requestId)) {
            equal = false;
         } else if (this.canRevokeTrustedDevice != actions.canRevokeTrustedDevice) {
            equal = false;
         } else if (this.canReviewPendingRequest != actions.canReviewPendingRequest) {
            equal = false;
         } else {
            equal = true;
         }
      }

      return equal;
   }
}
