package app.remote;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM16 player in stream mode. The ActionRunnable thread (kind 13) takes packets from
 * packets and writes them to the AudioTrack; enqueue puts them there from the audio socket.
 */
public final class AudioPlayer {
    public final Object lock = new Object();
    public final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    public final AtomicBoolean running = new AtomicBoolean(true);
    public final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    public volatile AudioTrack track;
    public Thread playbackThread;
    public int bufferedBytes;
    public int prebufferBytes;
    public int minBacklogBytes;
    public int bufferSize;
    public boolean prebuffered;
    public volatile boolean resyncPending;
    public volatile long lastResyncAt;
    public boolean flushPending;
    public float volume = 1.0f;

    /** Queues a block; if the queue goes past its maximum the oldest are dropped and it resyncs. */
    public final void enqueue(byte[] data) {
        if (!this.running.get() || data.length == 0) {
            return;
        }
        synchronized (this.lock) {
            this.packets.addLast(data);
            this.bufferedBytes += data.length;
            int limit = this.bufferSize > 0 ? this.bufferSize * 4 : 0;
            if (limit > 0 && this.bufferedBytes > limit) {
                while (this.bufferedBytes > this.minBacklogBytes && this.packets.size() > 1) {
                    this.bufferedBytes -= this.packets.removeFirst().length;
                }
                if (SystemClock.elapsedRealtime() - this.lastResyncAt > 1000L) {
                    this.resyncPending = true;
                }
            }
            this.lock.notifyAll();
        }
    }

    public final void applyVolume(AudioTrack track) {
        try {
            track.setVolume(this.volume);
        } catch (Exception e) {
            Log.w("AudioPlayer", "setVolume failed: " + e.getMessage());
        }
    }

    /** After the AudioTrack is flushed: the buffer must fill up again before playing. */
    public final void prepareTrack(AudioTrack track) {
        applyVolume(track);
        synchronized (this.lock) {
            this.prebuffered = this.bufferedBytes >= this.prebufferBytes;
        }
    }

    public final void stop() {
        this.running.set(false);
        synchronized (this.lock) {
            this.packets.clear();
            this.bufferedBytes = 0;
            this.lock.notifyAll();
        }
        Thread thread = this.playbackThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.playbackThread = null;
        AudioTrack t = this.track;
        this.track = null;
        if (t != null) {
            try {
                t.stop();
            } catch (Exception ignored) {
            }
            t.release();
        }
        this.flushScheduled.set(false);
    }
}
