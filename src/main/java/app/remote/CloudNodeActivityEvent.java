/*
 * Immutable record of one activity event on a cloud node: which consumer was involved, the policy
 * it asked for, its payload and when the event was created. equals and hashCode cover all eight
 * fields in one fixed order, and the payload is compared through its own equals.
 */
package app.remote;

import app.util.UiUtils;

public final class CloudNodeActivityEvent {
    public final String consumerKey;
    public final String consumerName;
    public final String desiredPolicy;
    public final String id;
    public final String eventType;
    public final CloudPayload payload;
    public final String consumerKind;
    public final String createdAt;

    /**
     * No argument is checked here, yet hashCode calls id.hashCode() and payload.hashCode()
     * directly, so both must be non-null for the event to be hashed or used as a map key.
     */
    public CloudNodeActivityEvent(String id, String eventType, String consumerKind, String consumerKey, String consumerName, String desiredPolicy, CloudPayload payload, String createdAt) {
        this.id = id;
        this.eventType = eventType;
        this.consumerKind = consumerKind;
        this.consumerKey = consumerKey;
        this.consumerName = consumerName;
        this.desiredPolicy = desiredPolicy;
        this.payload = payload;
        this.createdAt = createdAt;
    }

    /**
     * Two events match only when all eight fields match under Intrinsics.areEqual, so two events
     * sharing an id but differing in createdAt or payload are distinct.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudNodeActivityEvent)) {
            return false;
        }
        CloudNodeActivityEvent event = (CloudNodeActivityEvent) other;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.id, event.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.eventType, event.eventType) && kotlin.jvm.internal.Intrinsics.areEqual(this.consumerKind, event.consumerKind) && kotlin.jvm.internal.Intrinsics.areEqual(this.consumerKey, event.consumerKey) && kotlin.jvm.internal.Intrinsics.areEqual(this.consumerName, event.consumerName) && kotlin.jvm.internal.Intrinsics.areEqual(this.desiredPolicy, event.desiredPolicy) && kotlin.jvm.internal.Intrinsics.areEqual(this.payload, event.payload) && kotlin.jvm.internal.Intrinsics.areEqual(this.createdAt, event.createdAt);
    }

    @Override
    public final int hashCode() {
        int hashCode = this.id.hashCode() * 31;
        String str = this.eventType;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        String consumerKindValue = this.consumerKind;
        int hashCode3 = (hashCode2 + (consumerKindValue == null ? 0 : consumerKindValue.hashCode())) * 31;
        String consumerKeyValue = this.consumerKey;
        int hashCode4 = (hashCode3 + (consumerKeyValue == null ? 0 : consumerKeyValue.hashCode())) * 31;
        String consumerNameValue = this.consumerName;
        int hashCode5 = (hashCode4 + (consumerNameValue == null ? 0 : consumerNameValue.hashCode())) * 31;
        String desiredPolicyValue = this.desiredPolicy;
        // This is the same fold written inline: desiredPolicy is added and the sum multiplied by
        // 31, then payload's hash is added and the sum multiplied by 31 again before createdAt
        // joins. Payload thus sits seventh, matching its place in equals and toString.
        int hashCode6 = (this.payload.hashCode() + ((hashCode5 + (desiredPolicyValue == null ? 0 : desiredPolicyValue.hashCode())) * 31)) * 31;
        String createdAtValue = this.createdAt;
        return hashCode6 + (createdAtValue != null ? createdAtValue.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CloudNodeActivityEvent(id=");
        sb.append(this.id);
        sb.append(", eventType=");
        sb.append(this.eventType);
        sb.append(", consumerKind=");
        sb.append(this.consumerKind);
        sb.append(", consumerKey=");
        sb.append(this.consumerKey);
        sb.append(", consumerName=");
        sb.append(this.consumerName);
        sb.append(", desiredPolicy=");
        sb.append(this.desiredPolicy);
        sb.append(", payload=");
        sb.append(this.payload);
        sb.append(", createdAt=");
        return UiUtils.appendAndBuild(sb, this.createdAt, ")");
    }
}
