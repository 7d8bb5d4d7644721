/*
 * Immutable value holder for an agent account token: an id, a label and two timestamp strings,
 * with value-based equals, hashCode and toString. Only id is checked for null; the other three
 * fields may be null and are compared null-aware, so two tokens are equal exactly when all four
 * fields match.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class AgentAccountToken {

    public final String id;
    public final String label;
    public final String createdAt;
    public final String lastUsedAt;

    public AgentAccountToken(String id, String label, String createdAt, String lastUsedAt) {
        // Throws at construction if id is null, which hashCode depends on because it calls
        // id.hashCode() directly.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.label = label;
        this.createdAt = createdAt;
        this.lastUsedAt = lastUsedAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AgentAccountToken)) {
            return false;
        }
        AgentAccountToken agentAccountToken = (AgentAccountToken) other;
        if (!Intrinsics.areEqual(this.id, agentAccountToken.id) || !Intrinsics.areEqual(this.label, agentAccountToken.label) || !Intrinsics.areEqual(this.createdAt, agentAccountToken.createdAt) || !Intrinsics.areEqual(this.lastUsedAt, agentAccountToken.lastUsedAt)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from id's hash times 31, and UiUtils.hashStr folds label into it with
        // the multiplier 31 before the timestamps are added in field order.
        int hashCode = UiUtils.hashStr(this.label, this.id.hashCode() * 31, 31);
        String created = this.createdAt;
        int i = 0;
        // A null createdAt adds 0, and the sum is multiplied by 31 to make room for the next
        // field.
        int result = (hashCode + (created == null ? 0 : created.hashCode())) * 31;
        String lastUsed = this.lastUsedAt;
        if (lastUsed != null) {
            i = lastUsed.hashCode();
        }
        // lastUsedAt is added last with no further multiply; i stays 0 when it is null.
        return result + i;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("AgentAccountToken(id=");
        stringBuilder.append(this.id);
        stringBuilder.append(", label=");
        stringBuilder.append(this.label);
        stringBuilder.append(", createdAt=");
        stringBuilder.append(this.createdAt);
        stringBuilder.append(", lastUsedAt=");
        return UiUtils.finishString(stringBuilder, this.lastUsedAt, ")");
    }
}
