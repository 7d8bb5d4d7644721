/*
 * Holds a relay URL, a room id and a relay token as an immutable value, with equality, hash and
 * string form over all three fields.
 */
package app.remote;
import app.util.UiUtils;
import kotlin.jvm.internal.Intrinsics;


public final class ResolvedRelayTarget2 {
    public final String relayUrl;
    public final String roomId;
    public final String relayToken;

    public ResolvedRelayTarget2(String relayUrl, String roomId, String relayToken) {
        // All three fields are required non-null, so equals and hashCode call methods on them
        // without null checks.
        Intrinsics.checkNotNullParameter(relayUrl, "relayUrl");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(relayToken, "relayToken");
        this.relayUrl = relayUrl;
        this.roomId = roomId;
        this.relayToken = relayToken;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedRelayTarget2)) {
            return false;
        }
        ResolvedRelayTarget2 resolvedRelayTarget = (ResolvedRelayTarget2) obj;
        if (!Intrinsics.areEqual(this.relayUrl, resolvedRelayTarget.relayUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roomId, resolvedRelayTarget.roomId)) {
            return false;
        }
        return Intrinsics.areEqual(this.relayToken, resolvedRelayTarget.relayToken);
    }

    public final int hashCode() {
        // The relayUrl hash times 31 is combined with roomId through combineHash, and then the
        // token hash is added.
        return this.relayToken.hashCode() + UiUtils.combineHash(this.roomId, this.relayUrl.hashCode() * 31, 31);
    }

    public final String toString() {
        // The printed label omits the trailing 2 of the class name.
        StringBuilder sb = new StringBuilder("ResolvedRelayTarget(relayUrl=");
        sb.append(this.relayUrl);
        sb.append(", roomId=");
        sb.append(this.roomId);
        sb.append(", relayToken=");
        // appendValue finishes with the token and the closing parenthesis, so the token appears in
        // full.
        return UiUtils.appendValue(sb, this.relayToken, ")");
    }
}
