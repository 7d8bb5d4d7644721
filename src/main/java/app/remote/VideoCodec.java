/*
 * Lists the codec choices for the remote video stream.
 */
package app.remote;

public enum VideoCodec {
    H264,
    VP8,
    MJPEG
}
