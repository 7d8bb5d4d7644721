/*
 * Immutable value holder for one live relationship between nodes, carrying ten strings of which
 * only id is required to be non-null. Its equals, hashCode and toString visit the fields in the
 * same fixed order. Two summaries are therefore equal and hash alike exactly when all ten fields
 * match, nulls included.
 */
package app.remote;

import app.util.UiUtils;
import kotlin.jvm.internal.Intrinsics;

public final class CloudLiveRelationshipSummary {
    public final String consumerName;
    public final String from;
    public final String id;
    public final String to;
    public final String consumerId;
    public final String consumerNodeId;
    public final String deviceFingerprint;
    public final String state;
    public final String tone;
    public final String direction;

    public CloudLiveRelationshipSummary(String id, String from, String to, String consumerId, String consumerNodeId, String consumerName, String deviceFingerprint, String state, String tone, String direction) {
        // Only id is checked, and a null id throws at construction; hashCode relies on this when
        // it calls id.hashCode() without a null test.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.from = from;
        this.to = to;
        this.consumerId = consumerId;
        this.consumerNodeId = consumerNodeId;
        this.consumerName = consumerName;
        this.deviceFingerprint = deviceFingerprint;
        this.state = state;
        this.tone = tone;
        this.direction = direction;
    }

    /**
     * Compares field by field with Intrinsics.areEqual, which treats two nulls as equal and a null
     * against any value as different, so a summary whose from is null never equals one whose from
     * is "".
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudLiveRelationshipSummary)) {
            return false;
        }
        CloudLiveRelationshipSummary relationship = (CloudLiveRelationshipSummary) other;
        return Intrinsics.areEqual(this.id, relationship.id) && Intrinsics.areEqual(this.from, relationship.from) && Intrinsics.areEqual(this.to, relationship.to) && Intrinsics.areEqual(this.consumerId, relationship.consumerId) && Intrinsics.areEqual(this.consumerNodeId, relationship.consumerNodeId) && Intrinsics.areEqual(this.consumerName, relationship.consumerName) && Intrinsics.areEqual(this.deviceFingerprint, relationship.deviceFingerprint) && Intrinsics.areEqual(this.state, relationship.state) && Intrinsics.areEqual(this.tone, relationship.tone) && Intrinsics.areEqual(this.direction, relationship.direction);
    }

    /**
     * Folds each field in as h = h * 31 + fieldHash, with a null field adding 0. Because each
     * field ends up weighted by its own power of 31, swapping the values of from and to changes
     * the result. The int arithmetic wraps silently on overflow. Example: id "a" (hash 97) with
     * every other field null gives 97 × 31^9 wrapped to an int.
     */
    @Override
    public final int hashCode() {
        int hashCode = this.id.hashCode() * 31;
        String str = this.from;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        String toValue = this.to;
        int hashCode3 = (hashCode2 + (toValue == null ? 0 : toValue.hashCode())) * 31;
        String consumerIdValue = this.consumerId;
        int hashCode4 = (hashCode3 + (consumerIdValue == null ? 0 : consumerIdValue.hashCode())) * 31;
        String consumerNodeIdValue = this.consumerNodeId;
        int hashCode5 = (hashCode4 + (consumerNodeIdValue == null ? 0 : consumerNodeIdValue.hashCode())) * 31;
        String consumerNameValue = this.consumerName;
        int hashCode6 = (hashCode5 + (consumerNameValue == null ? 0 : consumerNameValue.hashCode())) * 31;
        String deviceFingerprintValue = this.deviceFingerprint;
        int hashCode7 = (hashCode6 + (deviceFingerprintValue == null ? 0 : deviceFingerprintValue.hashCode())) * 31;
        String stateValue = this.state;
        int hashCode8 = (hashCode7 + (stateValue == null ? 0 : stateValue.hashCode())) * 31;
        String toneValue = this.tone;
        int hashCode9 = (hashCode8 + (toneValue == null ? 0 : toneValue.hashCode())) * 31;
        String directionValue = this.direction;
        return hashCode9 + (directionValue != null ? directionValue.hashCode() : 0);
    }

    /**
     * Prints every field as name=value in the same order as the fold, with null fields written as
     * "null" by StringBuilder.append; direction and the closing parenthesis are added together by
     * UiUtils.appendAndBuild.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CloudLiveRelationshipSummary(id=");
        sb.append(this.id);
        sb.append(", from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(", consumerId=");
        sb.append(this.consumerId);
        sb.append(", consumerNodeId=");
        sb.append(this.consumerNodeId);
        sb.append(", consumerName=");
        sb.append(this.consumerName);
        sb.append(", deviceFingerprint=");
        sb.append(this.deviceFingerprint);
        sb.append(", state=");
        sb.append(this.state);
        sb.append(", tone=");
        sb.append(this.tone);
        sb.append(", direction=");
        return UiUtils.appendAndBuild(sb, this.direction, ")");
    }
}
