/*
 * Holds where and how to join a relay: its URL, a room id and a token, each rejected at
 * construction if null. Instances act as plain values: equality, hashing and toString all go
 * through these three fields.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class ResolvedRelayTarget {
    public final String relayUrl;
    public final String roomId;
    public final String relayToken;

    public ResolvedRelayTarget(String relayUrl, String roomId, String relayToken) {
        Intrinsics.checkNotNullParameter(relayUrl, "relayUrl");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(relayToken, "relayToken");
        this.relayUrl = relayUrl;
        this.roomId = roomId;
        this.relayToken = relayToken;
    }

    /**
     * Equal only to another ResolvedRelayTarget whose URL, room id and token all match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedRelayTarget)) {
            return false;
        }
        ResolvedRelayTarget other = (ResolvedRelayTarget) obj;
        if (!Intrinsics.areEqual(this.relayUrl, other.relayUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roomId, other.roomId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.relayToken, other.relayToken)) {
            return false;
        }
        return true;
    }

    /**
     * Starts from the URL's hash times 31, folds in the room id through UiUtils.hashCombineString,
     * then adds the token's hash.
     */
    @Override
    public final int hashCode() {
        return this.relayToken.hashCode() + UiUtils.hashCombineString(this.roomId, this.relayUrl.hashCode() * 31, 31);
    }

    /**
     * Lists the three fields in constructor order.
     */
    @Override
    public final String toString() {
        return UiUtils.appendWithSuffix(new StringBuilder("ResolvedRelayTarget(relayUrl=").append(this.relayUrl).append(", roomId=").append(this.roomId).append(", relayToken="), this.relayToken, ")");
    }
}
