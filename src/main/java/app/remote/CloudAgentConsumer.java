/*
 * Immutable value record for a cloud agent consumer tied to a node: a required node id and label
 * plus eight optional strings for key, name, platform, trust state, request status, desired
 * policy, credential id and request id. Equality, hashing and the text form all cover every field
 * in constructor order.
 */
package app.remote;

import app.util.UiUtils;

public final class CloudAgentConsumer {
    public final String consumerKey;
    public final String credentialId;
    public final String desiredPolicy;
    public final String name;
    public final String nodeId;
    public final String nodeLabel;
    public final String platform;
    public final String requestId;
    public final String requestStatus;
    public final String trustState;

    public CloudAgentConsumer(String nodeId, String nodeLabel, String consumerKey, String name, String platform, String trustState, String requestStatus, String desiredPolicy, String credentialId, String requestId) {
        // Only nodeId and nodeLabel are null-checked; the other eight may be null, and equals,
        // hashCode and toString accept that.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(nodeLabel, "nodeLabel");
        this.nodeId = nodeId;
        this.nodeLabel = nodeLabel;
        this.consumerKey = consumerKey;
        this.name = name;
        this.platform = platform;
        this.trustState = trustState;
        this.requestStatus = requestStatus;
        this.desiredPolicy = desiredPolicy;
        this.credentialId = credentialId;
        this.requestId = requestId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudAgentConsumer)) {
            return false;
        }
        CloudAgentConsumer cloudAgentConsumer = (CloudAgentConsumer) obj;
        // Compares all ten fields with null-safe equality, so two instances whose optional fields
        // are both null still match; hashCode uses the same fields, so equal instances hash alike.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.nodeId, cloudAgentConsumer.nodeId) && kotlin.jvm.internal.Intrinsics.areEqual(this.nodeLabel, cloudAgentConsumer.nodeLabel) && kotlin.jvm.internal.Intrinsics.areEqual(this.consumerKey, cloudAgentConsumer.consumerKey) && kotlin.jvm.internal.Intrinsics.areEqual(this.name, cloudAgentConsumer.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.platform, cloudAgentConsumer.platform) && kotlin.jvm.internal.Intrinsics.areEqual(this.trustState, cloudAgentConsumer.trustState) && kotlin.jvm.internal.Intrinsics.areEqual(this.requestStatus, cloudAgentConsumer.requestStatus) && kotlin.jvm.internal.Intrinsics.areEqual(this.desiredPolicy, cloudAgentConsumer.desiredPolicy) && kotlin.jvm.internal.Intrinsics.areEqual(this.credentialId, cloudAgentConsumer.credentialId) && kotlin.jvm.internal.Intrinsics.areEqual(this.requestId, cloudAgentConsumer.requestId);
    }

    @Override
    public final int hashCode() {
        // The first three fields go through the shared string-hash helper; each later field then
        // adds its hash, or 0 when null, before the running value is multiplied by 31.
        int hash = UiUtils.hashString(this.consumerKey, UiUtils.hashString(this.nodeLabel, this.nodeId.hashCode() * 31, 31), 31);
        String name = this.name;
        int hashCode = (hash + (name == null ? 0 : name.hashCode())) * 31;
        String platform = this.platform;
        int hashCode2 = (hashCode + (platform == null ? 0 : platform.hashCode())) * 31;
        String trustState = this.trustState;
        int hashCode3 = (hashCode2 + (trustState == null ? 0 : trustState.hashCode())) * 31;
        String requestStatus = this.requestStatus;
        int hashCode4 = (hashCode3 + (requestStatus == null ? 0 : requestStatus.hashCode())) * 31;
        String desiredPolicy = this.desiredPolicy;
        int hashCode5 = (hashCode4 + (desiredPolicy == null ? 0 : desiredPolicy.hashCode())) * 31;
        String credentialId = this.credentialId;
        int hashCode6 = (hashCode5 + (credentialId == null ? 0 : credentialId.hashCode())) * 31;
        String requestId = this.requestId;
        // The last field is added without a trailing multiply by 31; int overflow along the way
        // simply wraps.
        return hashCode6 + (requestId != null ? requestId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints each field as name=value in constructor order, with null fields written as null,
        // e.g. CloudAgentConsumer(nodeId=n1, nodeLabel=Desk, consumerKey=null, ...
        StringBuilder sb = new StringBuilder("CloudAgentConsumer(nodeId=");
        sb.append(this.nodeId);
        sb.append(", nodeLabel=");
        sb.append(this.nodeLabel);
        sb.append(", consumerKey=");
        sb.append(this.consumerKey);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", platform=");
        sb.append(this.platform);
        sb.append(", trustState=");
        sb.append(this.trustState);
        sb.append(", requestStatus=");
        sb.append(this.requestStatus);
        sb.append(", desiredPolicy=");
        sb.append(this.desiredPolicy);
        sb.append(", credentialId=");
        sb.append(this.credentialId);
        sb.append(", requestId=");
        return UiUtils.appendAndClose(sb, this.requestId, ")");
    }
}
