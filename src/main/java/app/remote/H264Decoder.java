/*
 * Feeds an Annex-B H.264 stream to a MediaCodec that renders onto a Surface. onSurfaceChanged must
 * come before start; otherwise start leaves running false. submitFrame finds the SPS, PPS and IDR
 * units in each access unit, builds the codec lazily once both parameter sets and a surface exist,
 * and queues packets for the thread that start launches. A backlog of non-keyframes or a full
 * queue triggers a resync that drops input until the next keyframe. Warnings reach the error
 * listener at most once every two seconds, and stopDecoding ends the thread, releases the codec
 * and clears all state.
 */
package app.remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.util.UiUtils;
import app.worker.ActionRunnable;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class H264Decoder implements RemoteVideoSink {
    public MediaCodec codec;
    public Surface surface;
    public int width = 1920;
    public int height = 1080;
    public Thread decodeThread;
    /**
     * Bounded to 12 packets by the constructor; offer fails instead of blocking when the queue is
     * full, and submitFrame clears it on every resync and keyframe catch-up.
     */
    public final LinkedBlockingQueue<AccessUnitPacket> pendingFrames;
    /**
     * The latest parameter sets seen before the codec started. They keep their start-code prefix
     * because each NAL range begins at the start code, and they become csd-0 and csd-1.
     */
    public volatile byte[] sps = null;
    public volatile byte[] pps = null;
    public boolean surfaceReady = false;
    public volatile boolean codecStarted = false;
    /**
     * Set by resyncDecoder; while it is true, submitFrame drops every access unit that has no IDR
     * slice.
     */
    public volatile boolean needsResync = false;
    /**
     * Time of the last error-listener call, in elapsedRealtime milliseconds; because it starts at
     * 0, the first warning passes once the device has been up for two seconds.
     */
    public volatile long lastNotifyMillis = 0;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile RemoteDesktopCallback statusListener = null;
    public volatile RemoteDesktopCallback errorListener = null;
    public volatile RemoteDesktopCallback resyncListener = null;

    @Override
    public final void attachFrameListener(RemoteDesktopCallback callback) {
        this.statusListener = callback;
    }

    @Override
    public final void attachErrorListener(RemoteDesktopCallback callback) {
        this.errorListener = callback;
    }

    @Override
    public final void attachResyncListener(RemoteDesktopCallback callback) {
        this.resyncListener = callback;
    }

    public H264Decoder() {
        LinkedBlockingQueue<AccessUnitPacket> linkedBlockingQueue = new LinkedBlockingQueue<>(12);
        this.pendingFrames = linkedBlockingQueue;
    }

    /**
     * Splits an Annex-B stream at its 3- and 4-byte start codes. Each range starts at the
     * start code, has its payload at {@code dataStart} and ends at the next start code.
     */
    public static ArrayList<NalRange> findNalUnits(byte[] data) {
        ArrayList<Pair<Integer, Integer>> nalStarts = new ArrayList<>();
        int i = 0;
        // Example: 00 00 00 01 67 42 00 00 01 68 CE (11 bytes) scans i up to 7. At i=0 the 4-byte
        // code matches and i jumps to 4; at i=6 a 3-byte code matches, giving starts (0,4) and
        // (6,3).
        while (i < data.length - 3) {
            if (data[i] == 0 && data[i + 1] == 0) {
                // The 4-byte pattern is tested first, so 00 00 00 01 is recorded once at i and not
                // as a 3-byte code at i+1.
                if (i + 3 < data.length && data[i + 2] == 0 && data[i + 3] == 1) {
                    nalStarts.add(new Pair<>(Integer.valueOf(i), Integer.valueOf(4)));
                    i += 4;
                    continue;
                }
                if (data[i + 2] == 1) {
                    nalStarts.add(new Pair<>(Integer.valueOf(i), Integer.valueOf(3)));
                    i += 3;
                    continue;
                }
            }
            i++;
        }
        ArrayList<NalRange> nalUnits = new ArrayList<>();
        int index = 0;
        int size = nalStarts.size();
        while (index < size) {
            Pair<Integer, Integer> pair = nalStarts.get(index);
            int nalStart = pair.getFirst().intValue();
            int dataStart = pair.getSecond().intValue() + nalStart;
            index++;
            // Each unit ends where the next start code begins, and the last one ends at the array
            // end. The example yields ranges (0,4,6) and (6,9,11), whose first payload bytes 0x67
            // and 0x68 give NAL types 7 and 8.
            int end = index < nalStarts.size() ? nalStarts.get(index).getFirst().intValue() : data.length;
            // A start code in the last four bytes has no payload and gives no range.
            if (dataStart < data.length) {
                nalUnits.add(new NalRange(nalStart, dataStart, end));
            }
        }
        return nalUnits;
    }

    /**
     * Only records the target; the codec is built later in submitFrame with these dimensions. A
     * call after the codec has started changes the fields but not the running codec's
     * configuration.
     */
    @Override
    public final void onSurfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.surfaceReady = true;
        Log.d("H264Decoder", "Surface ready: " + width + "x" + height + ", waiting for SPS/PPS to init codec");
    }

    @Override
    public final void start() {
        if (!this.surfaceReady) {
            Log.e("H264Decoder", "Decoder not configured");
        } else {
            this.running.set(true);
            Thread thread = new Thread(new ActionRunnable(this, 15), "H264DecoderThread");
            thread.start();
            this.decodeThread = thread;
        }
    }

    public final void notifyThrottled(String reason) {
        long now = SystemClock.elapsedRealtime();
        // A call within 2000 ms of the last delivered one is dropped, not deferred. For example,
        // warnings at 10000 and 11500 ms deliver only the first, and one at 12000 ms goes through.
        if (now - this.lastNotifyMillis < 2000L) {
            return;
        }

        this.lastNotifyMillis = now;
        RemoteDesktopCallback listener = this.errorListener;
        if (listener != null) {
            listener.invoke(reason);
        }
    }

    /**
     * Synchronized with stopDecoding and the codec-setup block, so it never overlaps teardown or
     * creation. The resync listener is called on every resync, unlike the throttled error
     * listener, and a failed flush is only logged.
     */
    @Override
    public final synchronized void resyncDecoder(String reason, boolean flushCodec) {
        this.pendingFrames.clear();
        this.needsResync = true;
        RemoteDesktopCallback listener = this.resyncListener;
        if (listener != null) {
            listener.invoke(reason);
        }

        if (flushCodec && this.codecStarted) {
            try {
                MediaCodec codec = this.codec;
                if (codec != null) {
                    codec.flush();
                }
            } catch (Exception e) {
                Log.w("H264Decoder", "Codec flush failed during resync: " + e.getMessage());
            }
        }

        Log.w("H264Decoder", "Decoder resync requested: " + reason);
    }

    @Override
    public final void submitFrame(byte[] accessUnit) {
        // Frames that arrive before start or after stopDecoding are ignored. So are units shorter
        // than five bytes, which cannot hold a 4-byte start code plus a NAL header.
        if (!this.running.get() || accessUnit.length < 5) {
            return;
        }

        // NAL type 5 is an IDR slice
        boolean isKeyframe = false;
        for (NalRange range : findNalUnits(accessUnit)) {
            // The low five bits of the first byte after the start code are the H.264 NAL unit
            // type.
            if ((accessUnit[range.dataStart] & 31) == 5) {
                isKeyframe = true;
                break;
            }
        }
        if (!this.codecStarted) {
            // Until the codec runs, every access unit may refresh the stored SPS (type 7) and PPS
            // (type 8), and later copies replace earlier ones.
            for (NalRange range : findNalUnits(accessUnit)) {
                int nalType = accessUnit[range.dataStart] & 31;
                if (nalType == 7) {
                    this.sps = ArraysKt.copyOfRange(accessUnit, range.start, range.end);
                    Log.d("H264Decoder", "Got SPS (" + this.sps.length + " bytes)");
                } else if (nalType == 8) {
                    this.pps = ArraysKt.copyOfRange(accessUnit, range.start, range.end);
                    Log.d("H264Decoder", "Got PPS (" + this.pps.length + " bytes)");
                }
            }
            if (this.sps != null && this.pps != null) {
                // codecStarted is checked again under the lock so that only one caller creates the
                // codec; with a null surface nothing is built, and the next access unit tries
                // again.
                synchronized (this) {
                    if (!this.codecStarted) {
                        byte[] sps = this.sps;
                        byte[] pps = this.pps;
                        Surface surface = this.surface;
                        if (sps != null && pps != null && surface != null) {
                            try {
                                this.codec = MediaCodec.createDecoderByType("video/avc");
                                MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
                                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                                // The input buffer is sized at one byte per pixel, for example
                                // 1920 x 1080 = 2073600 bytes at the default size.
                                format.setInteger("max-input-size", this.width * this.height);
                                try {
                                    format.setInteger("low-latency", 1);
                                } catch (Exception e) {
                                    // ignored
                                }
                                try {
                                    format.setInteger("priority", 0);
                                } catch (Exception e) {
                                    // ignored
                                }
                                MediaCodec codec = this.codec;
                                if (codec != null) {
                                    codec.configure(format, surface, null, 0);
                                }
                                MediaCodec restartCodec = this.codec;
                                if (restartCodec != null) {
                                    restartCodec.start();
                                }
                                this.codecStarted = true;
                                this.needsResync = false;
                                Log.d("H264Decoder", "MediaCodec started with SPS/PPS, " + this.width + "x" + this.height);
                            } catch (Exception e) {
                                Log.e("H264Decoder", "Failed to init MediaCodec", e);
                                this.codecStarted = false;
                                // The codec that failed to configure or start is released, so a
                                // later SPS/PPS unit creates a fresh one instead of leaking it.
                                MediaCodec failed = this.codec;
                                this.codec = null;
                                if (failed != null) {
                                    failed.release();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reads as !codecStarted || (needsResync && !isKeyframe): nothing is queued before the
        // codec runs, and after a resync only an IDR access unit ends the dropping.
        if (!this.codecStarted || this.needsResync && !isKeyframe) {
            return;
        }

        // A keyframe ends a resync; because the queue is emptied here, the catch-up branch below
        // sees size 0 in that case.
        if (this.needsResync && isKeyframe) {
            this.needsResync = false;
            this.pendingFrames.clear();
        }
        if (isKeyframe) {
            int queuedFrames = this.pendingFrames.size();
            // A keyframe overtakes the queued frames, which are discarded because decoding can
            // restart from it. If 6 or more are discarded, the codec is also flushed to drop its
            // own pending input.
            if (queuedFrames > 0) {
                notifyThrottled("decoder keyframe catch-up (" + queuedFrames + ")");
                this.pendingFrames.clear();
                if (queuedFrames >= 6 && this.codecStarted) {
                    try {
                        MediaCodec codec = this.codec;
                        if (codec != null) {
                            codec.flush();
                        }
                    } catch (Exception e) {
                        UiUtils.logMessage("Codec flush failed during keyframe catch-up: ", e.getMessage(), "H264Decoder");
                    }
                }
            }
        }
        AccessUnitPacket packet = new AccessUnitPacket(accessUnit, SystemClock.elapsedRealtime(), isKeyframe);
        int queueSize = this.pendingFrames.size();
        // With 3 to 5 non-keyframes already queued, only a warning is sent and the packet is
        // queued. With 6 or more, the packet is dropped and a resync without a flush begins.
        // Keyframes skip both checks, since their queue was emptied above.
        if (!isKeyframe && queueSize >= 3) {
            notifyThrottled("decoder backlog warning (" + queueSize + ")");
        }
        if (!isKeyframe && this.pendingFrames.size() >= 6) {
            notifyThrottled("decoder backlog critical (" + this.pendingFrames.size() + ")");
            resyncDecoder("decoder backlog critical (" + this.pendingFrames.size() + ")", false);
            return;
        }
        // When all 12 slots are full, the resync empties the queue. A keyframe is then queued at
        // once with needsResync cleared; a non-keyframe is dropped, and later ones wait for the
        // next keyframe.
        if (!this.pendingFrames.offer(packet)) {
            notifyThrottled("decoder queue overflow");
            resyncDecoder("decoder queue overflow", false);
            if (isKeyframe) {
                this.needsResync = false;
                this.pendingFrames.offer(packet);
            }
        }
    }

    /**
     * running is cleared first so that submitFrame stops queueing. The thread is then interrupted
     * and given up to 2000 ms to finish; if the caller is interrupted during the wait, that is
     * rethrown unchecked.
     */
    @Override
    public final synchronized void stopDecoding() {
        this.running.set(false);
        if (this.decodeThread != null) {
            this.decodeThread.interrupt();
        }
        if (this.decodeThread != null) {
            try {
                this.decodeThread.join(2000L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        this.decodeThread = null;
        this.pendingFrames.clear();
        // Stop and release are tried separately with each failure ignored, so a failed stop still
        // lets the codec be released.
        try {
            if (this.codec != null) {
                this.codec.stop();
            }
        } catch (Exception e) {
            // ignored
        }
        try {
            if (this.codec != null) {
                this.codec.release();
            }
        } catch (Exception e) {
            // ignored
        }
        // Everything is reset, parameter sets included, so a new session needs onSurfaceChanged
        // before start and fresh SPS and PPS before any frame is queued.
        this.codec = null;
        this.surface = null;
        this.surfaceReady = false;
        this.codecStarted = false;
        this.needsResync = false;
        this.sps = null;
        this.pps = null;
    }

    public final void logEvent(String message) {
        Log.d("H264Decoder", message);
    }

    /** Warning from the decode loop; a severe one drops the queue up to the next keyframe. */
    public final void handleDecodeIssue(String reason, boolean fatal) {
        // The error listener is throttled but the resync below is not, so a fatal issue always
        // clears the queue and flushes a started codec.
        notifyThrottled(reason);
        if (fatal) {
            resyncDecoder(reason, true);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so callers can write throw
        // sneakyThrow(e) without a throws clause; that outer throw is never reached.
        throw (T) thrown;
    }
}
