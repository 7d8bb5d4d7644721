/*
 * Holds one encoded video frame: its bytes, whether it is a keyframe, and the elapsed-time stamp
 * taken when it was queued, with data-class equality, hash and string form.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import java.util.Arrays;

import app.util.UiUtils;

public final class EncodedFramePacket {
    public final byte[] data;
    public final boolean keyframe;
    public final long enqueuedAtElapsed;

    public EncodedFramePacket(byte[] data, long enqueuedAtElapsed, boolean keyframe) {
        Intrinsics.checkNotNullParameter(data, "data");
        this.data = data;
        this.keyframe = keyframe;
        this.enqueuedAtElapsed = enqueuedAtElapsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EncodedFramePacket)) {
            return false;
        }
        EncodedFramePacket encodedFramePacket = (EncodedFramePacket) obj;
        // Intrinsics.areEqual on arrays compares the references, not the byte contents.
        if (!Intrinsics.areEqual(this.data, encodedFramePacket.data)) {
            return false;
        }
        if (this.keyframe != encodedFramePacket.keyframe) {
            return false;
        }
        return this.enqueuedAtElapsed == encodedFramePacket.enqueuedAtElapsed;
    }

    @Override
    public final int hashCode() {
        // Combines the content hash of the bytes, scaled by 31, with the keyframe flag through
        // hashWithFlag, then adds the timestamp's hash.
        return Long.hashCode(this.enqueuedAtElapsed) + UiUtils.hashWithFlag(Arrays.hashCode(this.data) * 31, 31, this.keyframe);
    }

    public final String toString() {
        // Prints every byte of the frame, so the string grows with the frame size.
        return "EncodedFramePacket(data=" + Arrays.toString(this.data) + ", isKeyframe=" + this.keyframe + ", enqueuedAtElapsed=" + this.enqueuedAtElapsed + ")";
    }
}
