package app.remote;

/** Un frame MJPEG en cola, con el instante (elapsedRealtime) en que llegó. */
public final class JpegFramePacket {
    public final byte[] data;
    public final long enqueuedAtElapsed;

    public JpegFramePacket(byte[] data, long enqueuedAtElapsed) {
        this.data = data;
        this.enqueuedAtElapsed = enqueuedAtElapsed;
    }
}
