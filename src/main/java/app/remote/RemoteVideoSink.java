package app.remote;

import android.view.Surface;

public interface RemoteVideoSink {
    void onAudioData(byte[] data);

    void onConfigured(RemoteDesktopCallback callback);

    void onFrame(RemoteDesktopCallback callback);

    void onKeyframeRequested(RemoteDesktopCallback callback);

    void onStarted();

    void resyncDecoder(String status, boolean flag);

    void onSurfaceChanged(Surface surface, int width, int height);

    void start();
}
