/*
 * Immutable holder for one chunk of encoded bytes, with a keyframe flag and its enqueuedAtElapsed
 * timestamp. Equality, hashing and the string form all cover the same three fields.
 */
package app.remote;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class AccessUnitPacket {
    public final byte[] data;
    public final boolean isKeyframe;
    public final long enqueuedAtElapsed;

    public AccessUnitPacket(byte[] data, long enqueuedAtElapsed, boolean isKeyframe) {
        // A null data array is rejected here, before any field is assigned.
        Intrinsics.checkNotNullParameter(data, "data");
        this.data = data;
        this.isKeyframe = isKeyframe;
        this.enqueuedAtElapsed = enqueuedAtElapsed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessUnitPacket)) {
            return false;
        }
        AccessUnitPacket otherPacket = (AccessUnitPacket) other;
        byte[] videoData = this.data;
        byte[] otherData = otherPacket.data;
        if (!Intrinsics.areEqual(videoData, otherData)) {
            return false;
        }
        if (this.isKeyframe != otherPacket.isKeyframe) {
            return false;
        }
        return this.enqueuedAtElapsed == otherPacket.enqueuedAtElapsed;
    }

    @Override
    public final int hashCode() {
        // Follows the 31-multiplier pattern in field order: the array's content hash times 31 is
        // combined with the keyframe flag through UiUtils.hashAddBoolean, and then the timestamp's
        // hash is added.
        int combined = UiUtils.hashAddBoolean(Arrays.hashCode(this.data) * 31, 31, this.isKeyframe);
        return Long.hashCode(this.enqueuedAtElapsed) + combined;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints every byte, so the string grows with the packet size.
        return "AccessUnitPacket(data=" + Arrays.toString(this.data) + ", isKeyframe=" + this.isKeyframe + ", enqueuedAtElapsed=" + this.enqueuedAtElapsed + ')';
    }
}
