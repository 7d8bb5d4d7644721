/*
 * Immutable result of a cloud wake request: a state plus optional via, actionId and message
 * strings. The constructor takes a bitmask that can force any of the three optional values to
 * null, and equals, hashCode and toString then work over all four fields in the same order.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class CloudWakeResult {
    public final String actionId;
    public final String message;
    public final String state;
    public final String via;

    // Bits of mask mark the optional arguments that fall back to null
    public CloudWakeResult(int mask, String state, String via, String actionId, String message) {
        // Bit 1 is never tested, so state is always kept as given, while bits 2, 4 and 8 null via,
        // actionId and message. For example, mask 6 (2 | 4) nulls via and actionId but keeps
        // message.
        if ((mask & 2) != 0) {
            via = null;
        }
        if ((mask & 4) != 0) {
            actionId = null;
        }
        if ((mask & 8) != 0) {
            message = null;
        }
        this.state = state;
        this.via = via;
        this.actionId = actionId;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudWakeResult)) {
            return false;
        }
        CloudWakeResult cloudWakeResult = (CloudWakeResult) other;
        if (!Intrinsics.areEqual(this.state, cloudWakeResult.state) || !Intrinsics.areEqual(this.via, cloudWakeResult.via) || !Intrinsics.areEqual(this.actionId, cloudWakeResult.actionId) || !Intrinsics.areEqual(this.message, cloudWakeResult.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // state.hashCode() is called directly, so hashCode needs a non-null state, while each
        // optional field adds 0 when null.
        int hashCode = this.state.hashCode() * 31;
        String viaValue = this.via;
        int i = 0;
        int withVia = (hashCode + (viaValue == null ? 0 : viaValue.hashCode())) * 31;
        String actionIdValue = this.actionId;
        int withActionId = (withVia + (actionIdValue == null ? 0 : actionIdValue.hashCode())) * 31;
        String messageValue = this.message;
        if (messageValue != null) {
            i = messageValue.hashCode();
        }
        // message is added last with no trailing multiply by 31.
        return withActionId + i;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("CloudWakeResult(state=");
        stringBuilder.append(this.state);
        stringBuilder.append(", via=");
        stringBuilder.append(this.via);
        stringBuilder.append(", actionId=");
        stringBuilder.append(this.actionId);
        stringBuilder.append(", message=");
        return UiUtils.finishString(stringBuilder, this.message, ")");
    }
}
