package app.remote;

import app.common.UiUtils;

public final class ResolvedRelayTarget2 {
    public final String relayUrl;
    public final String roomId;
    public final String relayToken;

    public ResolvedRelayTarget2(String relayUrl, String roomId, String relayToken) {
        x1.h_2.e(relayUrl, "relayUrl");
        x1.h_2.e(roomId, "roomId");
        x1.h_2.e(relayToken, "relayToken");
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
        if (!x1.h_2.a(this.relayUrl, resolvedRelayTarget.relayUrl)) {
            return false;
        }
        if (!x1.h_2.a(this.roomId, resolvedRelayTarget.roomId)) {
            return false;
        }
        return x1.h_2.a(this.relayToken, resolvedRelayTarget.relayToken);
    }

    public final int hashCode() {
        return this.relayToken.hashCode() + UiUtils.combineHash(this.roomId, this.relayUrl.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ResolvedRelayTarget(relayUrl=");
        sb.append(this.relayUrl);
        sb.append(", roomId=");
        sb.append(this.roomId);
        sb.append(", relayToken=");
        return UiUtils.appendValue(sb, this.relayToken, ")");
    }
}
