/*
 * Decoder target for remote video. Frames are pushed as byte arrays, listeners are attached for
 * errors, frames and resyncs, and start, onSurfaceChanged and stopDecoding drive the output
 * surface and lifecycle.
 */
package app.remote;

import android.view.Surface;

public interface RemoteVideoSink {
    void submitFrame(byte[] data);

    void attachErrorListener(RemoteDesktopCallback callback);

    void attachFrameListener(RemoteDesktopCallback callback);

    void attachResyncListener(RemoteDesktopCallback callback);

    void stopDecoding();

    void resyncDecoder(String status, boolean flag);

    void onSurfaceChanged(Surface surface, int width, int height);

    void start();
}
