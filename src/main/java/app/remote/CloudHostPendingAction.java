/*
 * Immutable value holding one pending action for a cloud host: an id, an action type and an
 * optional JSON payload. Equality, hashing and toString all use the same three fields, so two
 * instances built from equal values compare equal and hash alike.
 */
package app.remote;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class CloudHostPendingAction {
    public final String id;
    public final String actionType;
    public final JSONObject payload;

    /**
     * id and actionType must be non-null, or checkNotNullParameter throws; payload may be null.
     */
    public CloudHostPendingAction(String id, String actionType, JSONObject payload) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(actionType, "actionType");
        this.id = id;
        this.actionType = actionType;
        this.payload = payload;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudHostPendingAction)) {
            return false;
        }
        CloudHostPendingAction cloudHostPendingAction = (CloudHostPendingAction) other;
        return Intrinsics.areEqual(this.id, cloudHostPendingAction.id) && Intrinsics.areEqual(this.actionType, cloudHostPendingAction.actionType) && Intrinsics.areEqual(this.payload, cloudHostPendingAction.payload);
    }

    public final int hashCode() {
        // Starts from id's hash times 31 and folds in actionType through UiUtils.hashCombine, then
        // adds the payload hash, which Objects.hashCode makes 0 when payload is null.
        return java.util.Objects.hashCode(this.payload) + UiUtils.hashCombine(this.actionType, this.id.hashCode() * 31, 31);
    }

    public final String toString() {
        return "CloudHostPendingAction(id=" + this.id + ", actionType=" + this.actionType + ", payload=" + this.payload + ")";
    }
}
