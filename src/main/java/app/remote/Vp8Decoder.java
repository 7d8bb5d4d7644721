package app.remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.worker.ActionRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** VP8 decoder (MediaCodec video/x-vnd.on2.vp8) on a Surface; the loop is ActionRunnable kind 20. */
public final class Vp8Decoder implements RemoteVideoSink {
    public MediaCodec codec;
    public Surface surface;
    public int width = 1920;
    public int height = 1080;
    public Thread decodeThread;
    public final LinkedBlockingQueue<EncodedFramePacket> queue = new LinkedBlockingQueue<>(12);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile boolean needsResync = false;
    public volatile long lastNotifyMillis = 0;
    public volatile RemoteDesktopCallback frameCallback;
    public volatile RemoteDesktopCallback errorListener;
    public volatile RemoteDesktopCallback resyncListener;

    @Override
    public final void attachFrameListener(RemoteDesktopCallback callback) {
        this.frameCallback = callback;
    }

    @Override
    public final void attachErrorListener(RemoteDesktopCallback callback) {
        this.errorListener = callback;
    }

    @Override
    public final void attachResyncListener(RemoteDesktopCallback callback) {
        this.resyncListener = callback;
    }

    @Override
    public final void onSurfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        Log.d("Vp8Decoder", "Surface ready: " + width + "x" + height);
    }

    @Override
    public final synchronized void start() {
        if (this.surface == null) {
            Log.e("Vp8Decoder", "Decoder not configured");
            return;
        }
        try {
            MediaCodec created = MediaCodec.createDecoderByType("video/x-vnd.on2.vp8");
            MediaFormat format = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", this.width, this.height);
            format.setInteger("max-input-size", this.width * this.height);
            created.configure(format, this.surface, null, 0);
            created.start();
            this.codec = created;
        } catch (Exception e) {
            Log.e("Vp8Decoder", "Failed to init MediaCodec", e);
            return;
        }
        this.needsResync = true;
        this.running.set(true);
        Thread thread = new Thread(new ActionRunnable(this, 20), "Vp8DecoderThread");
        thread.start();
        this.decodeThread = thread;
    }

    public final void logEvent(String message) {
        Log.d("Vp8Decoder", message);
    }

    /** Warns (at most every 2 s) and, if severe, drops the queue up to the next keyframe. */
    public final void handleDecodeIssue(String reason, boolean fatal) {
        long now = SystemClock.elapsedRealtime();
        if (now - this.lastNotifyMillis >= 2000L) {
            this.lastNotifyMillis = now;
            RemoteDesktopCallback listener = this.errorListener;
            if (listener != null) {
                listener.invoke(reason);
            }
        }
        if (fatal) {
            resyncDecoder(reason, true);
        }
    }

    /** VP8: a keyframe has bit 0 of the first byte at 0. */
    @Override
    public final void submitFrame(byte[] frame) {
        if (!this.running.get() || frame.length == 0) {
            return;
        }
        boolean keyframe = (frame[0] & 1) == 0;
        if (this.needsResync && !keyframe) {
            return;
        }
        this.needsResync = false;
        if (!this.queue.offer(new EncodedFramePacket(frame, SystemClock.elapsedRealtime(), keyframe))) {
            handleDecodeIssue("vp8 decoder queue overflow", false);
            resyncDecoder("vp8 decoder queue overflow", false);
        }
    }

    @Override
    public final synchronized void resyncDecoder(String reason, boolean flushCodec) {
        this.queue.clear();
        this.needsResync = true;
        RemoteDesktopCallback listener = this.resyncListener;
        if (listener != null) {
            listener.invoke(reason);
        }
        if (flushCodec && this.codec != null) {
            try {
                this.codec.flush();
            } catch (Exception e) {
                Log.w("Vp8Decoder", "Codec flush failed during resync: " + e.getMessage());
            }
        }
    }

    @Override
    public final synchronized void stopDecoding() {
        this.running.set(false);
        Thread thread = this.decodeThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.decodeThread = null;
        this.queue.clear();
        MediaCodec c = this.codec;
        this.codec = null;
        if (c != null) {
            try {
                c.stop();
            } catch (Exception ignored) {
            }
            c.release();
        }
        this.surface = null;
    }
}
