/*
 * The four states the video stream's connection moves between.
 */
package app.remote;

/** State of the video stream (RemoteDesktopClient.connectionState). */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
