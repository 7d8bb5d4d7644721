/*
 * Immutable pair of one queued MJPEG frame's bytes and the elapsedRealtime it was queued at.
 */
package app.remote;

/** A queued MJPEG frame, with the time (elapsedRealtime) it arrived. */
public final class JpegFramePacket {
    public final byte[] data;
    public final long enqueuedAtElapsed;

    public JpegFramePacket(byte[] data, long enqueuedAtElapsed) {
        this.data = data;
        this.enqueuedAtElapsed = enqueuedAtElapsed;
    }
}
