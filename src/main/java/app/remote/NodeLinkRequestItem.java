package app.remote;

import androidx.annotation.NonNull;

import app.util.UiUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CLOUD NODE LINK REQUEST SUMMARY ITEM
 * Represents one cloud-native node-link request row.
 */
public final class NodeLinkRequestItem {

    public final String requestId;
    public final String requesterNodeId;
    public final String requesterNodeName;
    public final String targetNodeId;
    public final String targetNodeName;
    public final String peerNodeId;
    public final String peerNodeName;
    public final String requestedByNodeId;
    public final String focusedNodeId;
    public final String focusedRole;
    public final String direction;
    public final String state;
    public final String tone;
    
    public final @NonNull LinkedHashMap requestedMedia;
    public final @NonNull java.util.List requestedChannels;
    
    public final boolean canAccept;
    public final boolean canReject;
    public final boolean canBlock;
    
    public final String resolutionTitle;
    public final String resolutionCopy;
    public final String createdAt;
    public final String updatedAt;
    public final String resolvedAt;

    public NodeLinkRequestItem(
      final String $requestId,
      final String $requesterNodeId,
      final String $requesterNodeName,
      final String $targetNodeId,
      final String $targetNodeName,
      final String $peerNodeId,
      final String $peerNodeName,
      final String $requestedByNodeId,
      final String $focusedNodeId,
      final String $focusedRole,
      final String $direction,
      final String $state,
      final String $tone,
      final @NonNull LinkedHashMap $requestedMedia,
      final @NonNull java.util.List $requestedChannels,
      final boolean $canAccept,
      final boolean $canReject,
      final boolean $canBlock,
      final String $resolutionTitle,
      final String $resolutionCopy,
      final String $createdAt,
      final String $updatedAt,
      final String $resolvedAt
    ) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter($requestedChannels, "requestedChannels");
        requestId = $requestId;
        requesterNodeId = $requesterNodeId;
        requesterNodeName = $requesterNodeName;
        targetNodeId = $targetNodeId;
        targetNodeName = $targetNodeName;
        peerNodeId = $peerNodeId;
        peerNodeName = $peerNodeName;
        requestedByNodeId = $requestedByNodeId;
        focusedNodeId = $focusedNodeId;
        focusedRole = $focusedRole;
        direction = $direction;
        state = $state;
        tone = $tone;
        requestedMedia = $requestedMedia;
        requestedChannels = $requestedChannels;
        canAccept = $canAccept;
        canReject = $canReject;
        canBlock = $canBlock;
        resolutionTitle = $resolutionTitle;
        resolutionCopy = $resolutionCopy;
        createdAt = $createdAt;
        updatedAt = $updatedAt;
        resolvedAt = $resolvedAt;
    }

    /** Trimmed, lower-cased direction; anything but "incoming" counts as "outgoing". */
    public String oppositeDirection() {
        String value = this.direction;
        value = kotlin.text.StringsKt.trim((CharSequence) value).toString().toLowerCase(Locale.ROOT);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "toLowerCase(...)");
        return !value.equals("incoming") ? "outgoing" : "incoming";
    }

    public String normalizedState() {
        String value = this.state;
        value = kotlin.text.StringsKt.trim((CharSequence) value).toString().toLowerCase(Locale.ROOT);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "toLowerCase(...)");
        return value;
    }

    /** The requested channels, or the enabled media keys when no channel was listed. */
    public List requestedChannelList() {
        List channels = this.requestedChannels;
        if (this.requestedChannels.isEmpty()) {
            LinkedHashMap media = this.requestedMedia;
            LinkedHashMap enabled = new LinkedHashMap();
            Iterator iterator = media.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Boolean) entry.getValue()).booleanValue()) {
                    enabled.put(entry.getKey(), entry.getValue());
                }
            }

            channels = kotlin.collections.CollectionsKt.toList(enabled.keySet());
        }

        return channels;
    }

    public String summaryKey() {
        String normalizedDirection = this.oppositeDirection();
        String normalizedState = this.normalizedState();
        String id = this.requestId;
        String resolved = this.resolvedAt;
        if (resolved == null) {
            resolved = "";
        }

        String updated = this.updatedAt;
        if (updated == null) {
            updated = "";
        }

        String title = this.resolutionTitle;
        if (title == null) {
            title = "";
        }

        String copy = this.resolutionCopy;
        if (copy == null) {
            copy = "";
        }

        return kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOf(new String[]{id, normalizedDirection, normalizedState, resolved, updated, title, copy}), "|", "", "", -1, "...", null);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof NodeLinkRequestItem)) {
            return false;
        } else {
            NodeLinkRequestItem that = (NodeLinkRequestItem) object;
            if (!this.requestId.equals(that.requestId)) {
                return false;
            } else if (!this.requesterNodeId.equals(that.requesterNodeId)) {
                return false;
            } else if (!this.requesterNodeName.equals(that.requesterNodeName)) {
                return false;
            } else if (!this.targetNodeId.equals(that.targetNodeId)) {
                return false;
            } else if (!this.targetNodeName.equals(that.targetNodeName)) {
                return false;
            } else if (!this.peerNodeId.equals(that.peerNodeId)) {
                return false;
            } else if (!this.peerNodeName.equals(that.peerNodeName)) {
                return false;
            } else if (!this.requestedByNodeId.equals(that.requestedByNodeId)) {
                return false;
            } else if (!this.focusedNodeId.equals(that.focusedNodeId)) {
                return false;
            } else if (!this.focusedRole.equals(that.focusedRole)) {
                return false;
            } else if (!this.direction.equals(that.direction)) {
                return false;
            } else if (!this.state.equals(that.state)) {
                return false;
            } else if (!this.tone.equals(that.tone)) {
                return false;
            } else if (!this.requestedMedia.equals(that.requestedMedia)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.requestedChannels, that.requestedChannels)) {
                return false;
            } else if (this.canAccept != that.canAccept) {
                return false;
            } else if (this.canReject != that.canReject) {
                return false;
            } else if (this.canBlock != that.canBlock) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.resolutionTitle, that.resolutionTitle)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.resolutionCopy, that.resolutionCopy)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.createdAt, that.createdAt)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.updatedAt, that.updatedAt)) {
                return false;
            } else {
                return kotlin.jvm.internal.Intrinsics.areEqual(this.resolvedAt, that.resolvedAt);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = this.requestId.hashCode();
        result = 31 * result + this.requesterNodeId.hashCode();
        result = 31 * result + this.requesterNodeName.hashCode();
        result = 31 * result + this.targetNodeId.hashCode();
        result = 31 * result + this.targetNodeName.hashCode();
        result = 31 * result + this.peerNodeId.hashCode();
        result = 31 * result + this.peerNodeName.hashCode();
        result = 31 * result + this.requestedByNodeId.hashCode();
        result = 31 * result + this.focusedNodeId.hashCode();
        result = 31 * result + this.focusedRole.hashCode();
        result = 31 * result + this.direction.hashCode();
        result = 31 * result + this.state.hashCode();
        result = 31 * result + this.tone.hashCode();
        result = 31 * result + this.requestedMedia.hashCode();
        result = 31 * result + this.requestedChannels.hashCode();
        // each boolean step already multiplies by 31
        result = UiUtils.mixBooleanHash(31 * result, 31, this.canAccept);
        result = UiUtils.mixBooleanHash(result, 31, this.canReject);
        result = UiUtils.mixBooleanHash(result, 31, this.canBlock);
        String title = this.resolutionTitle;
        result = result + (title == null ? 0 : title.hashCode());
        String copy = this.resolutionCopy;
        result = 31 * result + (copy == null ? 0 : copy.hashCode());
        String created = this.createdAt;
        result = 31 * result + (created == null ? 0 : created.hashCode());
        String updated = this.updatedAt;
        result = 31 * result + (updated == null ? 0 : updated.hashCode());
        String resolved = this.resolvedAt;
        result = 31 * result + (resolved == null ? 0 : resolved.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CloudNodeLinkRequestSummaryItem(id=");
        builder.append(this.requestId).append(", requesterNodeId=").append(this.requesterNodeId)
        .append(", requesterNodeName=").append(this.requesterNodeName)
        .append(", targetNodeId=").append(this.targetNodeId).append(", targetNodeName=")
        .append(this.targetNodeName).append(", peerNodeId=").append(this.peerNodeId)
        .append(", peerNodeName=").append(this.peerNodeName)
        .append(", requestedByNodeId=").append(this.requestedByNodeId)
        .append(", focusedNodeId=").append(this.focusedNodeId).append(", focusedRole=")
        .append(this.focusedRole).append(", direction=").append(this.direction)
        .append(", state=").append(this.state).append(", tone=").append(this.tone)
        .append(", requestedMedia=").append(this.requestedMedia)
        .append(", requestedChannels=").append(this.requestedChannels).append(", canAccept=")
        .append(this.canAccept).append(", canReject=").append(this.canReject)
        .append(", canBlock=").append(this.canBlock).append(", resolutionTitle=")
        .append(this.resolutionTitle).append(", resolutionCopy=").append(this.resolutionCopy)
        .append(", createdAt=").append(this.createdAt)
        .append(", updatedAt=").append(this.updatedAt)
        .append(", resolvedAt=").append(this.resolvedAt)
        .append(")");
        
        return builder.toString();
    }
}
