package app.worker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.brivaza.app.ExtraKeysPanel;
import kotlin.ranges.RangesKt;
import com.brivaza.app.host.HostAccessibilityService;

import app.remote.JpegFramePacket;
import app.remote.MjpegDecoder;
import app.remote.MonitorStrip;
import app.remote.RemoteDesktopCallback;
import app.remote.AudioPlayer;
import app.remote.DragBounds;
import app.remote.RemoteDesktopClient;
import app.remote.EncodedFramePacket;
import app.remote.Vp8Decoder;
import app.remote.AccessUnitPacket;
import app.remote.H264Decoder;

import app.host.server.AudioSender;
import app.host.server.WsClient;
import app.host.server.RelayClient;

import app.util.UiUtils;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of several actions on the target object, selected by {@code kind}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Cases 13 to 22 each cast target to their own type. Any other kind runs the AudioSender loop,
     * so the target must match the kind.
     */
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13: {
                AudioPlayer audioPlayer = (AudioPlayer) this.target;

                // Loops until running is cleared or audioTrack becomes null, so this case never
                // returns promptly and must run on its own thread. The same holds for cases 15,
                // 16, 20 and the default AudioSender loop.
                while (audioPlayer.running.get()) {
                    AudioTrack track = audioPlayer.track;
                    if (track == null) {
                        break;
                    }

                    Object playerLock = audioPlayer.lock;
                    byte[] data;
                    synchronized (playerLock) {
                        // Wait for prebuffer once after (re)start.
                        while (audioPlayer.running.get()
                                && !audioPlayer.prebuffered
                                && audioPlayer.bufferedBytes < audioPlayer.prebufferBytes) {
                            try {
                                Object lock = audioPlayer.lock;
                                lock.wait(250L);
                            } catch (InterruptedException interruptedException) {
                                return;
                            }
                        }

                        // Once prebuffered, don't require rebuffering again.
                        audioPlayer.prebuffered = true;

                        // Wait for data.
                        while (audioPlayer.running.get() && audioPlayer.packets.isEmpty()) {
                            try {
                                Object dataLock = audioPlayer.lock;
                                dataLock.wait(250L);
                            } catch (InterruptedException interruptedException) {
                                return;
                            }
                        }

                        if (!audioPlayer.running.get()) {
                            return;
                        }

                        // Dequeue one entire PCM packet (preserve packet boundaries).
                        Object packet = audioPlayer.packets.removeFirst();
                        data = (byte[]) packet;

                        // Clamped at zero so the counter never goes negative. For example, 3000
                        // buffered bytes minus a 4096-byte packet gives 0, not -1096.
                        int newBuf = audioPlayer.bufferedBytes - data.length;
                        if (newBuf < 0) {
                            newBuf = 0;
                        }
                        audioPlayer.bufferedBytes = newBuf;
                    }

                    // If requested, resync AudioTrack by draining stale audio.
                    if (audioPlayer.resyncPending) {
                        audioPlayer.resyncPending = false;
                        audioPlayer.lastResyncAt = SystemClock.elapsedRealtime();

                        try {
                            track.pause();
                        } catch (Exception ignored) {
                        }

                        try {
                            track.flush();
                        } catch (Exception ignored) {
                            // Ignore
                        }

                        try {
                            track.play();
                        } catch (Exception ignored) {
                            // Ignore
                        }

                        audioPlayer.prepareTrack(track);
                    }

                    // Write full packet, handling partial writes.
                    Intrinsics.checkNotNull(data);
                    int offset = 0;
                    // Non-blocking writes can take only part of the packet, so the offset advances
                    // by what was written until the whole packet is in. A stop request ends the
                    // write mid-packet.
                    while (audioPlayer.running.get() && offset < data.length) {
                        try {
                            int written = track.write(data, offset, data.length - offset, AudioTrack.WRITE_NON_BLOCKING);
                            // A zero return means no progress and gets a 4 ms sleep before the
                            // retry. A negative return is an error code: the rest of this packet
                            // is dropped and the outer loop takes the next one.
                            if (written <= 0) {
                                if (written == 0) {
                                    // No progress; brief sleep to avoid spinning.
                                    try {
                                        Thread.sleep(4L);
                                    } catch (InterruptedException interruptedException) {
                                        // Interruption here only abandons this packet. The outer
                                        // loop goes on while running is set.
                                        break;
                                    }
                                    continue;
                                }
                                Log.e("AudioPlayer", "AudioTrack.write failed with code=" + written);
                                break;
                            }
                            offset += written;
                        } catch (Exception e) {
                            if (audioPlayer.running.get()) {
                                Log.e("AudioPlayer", "PCM playback error", e);
                            }
                            break;
                        }
                    }
                }
                return;
            }
            case 14: {
                ExtraKeysPanel dragContainer = (ExtraKeysPanel) this.target;
                DragBounds bounds = dragContainer.computeDragBounds();
                if (bounds != null) {
                    float currentX = dragContainer.getTranslationX();
                    float currentY = dragContainer.getTranslationY();
                    // Pulls the container back inside its drag bounds. For example, translationX
                    // 500 with bounds 0..320 becomes 320. When there are no bounds, the position
                    // is left as is.
                    dragContainer.setTranslationX(RangesKt.coerceIn(currentX, bounds.minX, bounds.maxX));
                    dragContainer.setTranslationY(RangesKt.coerceIn(currentY, bounds.minY, bounds.maxY));
                }
                return;
            }
            case 15: {
                H264Decoder decoder = (H264Decoder) this.target;
                Log.d("H264Decoder", "Decode loop started");

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (decoder.running.get()) {
                    try {
                        AccessUnitPacket packet = (AccessUnitPacket) decoder.pendingFrames.poll(50L, TimeUnit.MILLISECONDS);
                        if (packet == null) {
                            continue;
                        }

                        // Drop aged non-key frames before they reach MediaCodec.
                        if (!packet.isKeyframe) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long enqueueElapsedMs = packet.enqueuedAtElapsed;
                            long ageMs = elapsedRealtime - enqueueElapsedMs;
                            if (ageMs > 150L) {
                                String skipMessage = "decoder skipped aged delta (" + ageMs + "ms)";
                                decoder.logEvent(skipMessage);
                                decoder.handleDecodeIssue(skipMessage, false);
                                continue;
                            }
                        }

                        MediaCodec codec = decoder.codec;
                        if (codec == null) {
                            continue;
                        }

                        // Waits at most 10000 µs (10 ms) for an input buffer. If none is free,
                        // this packet is not queued and the loop goes on to drain output.
                        int inputIndex = codec.dequeueInputBuffer(10000L);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                            if (inputBuffer == null) {
                                continue;
                            }
                            inputBuffer.clear();
                            inputBuffer.put(packet.data);

                            int flags = packet.isKeyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    packet.data.length,
                                    System.nanoTime() / 1000L,
                                    flags
                            );
                        }

                        // The first dequeue waits up to 10 ms. Later ones use a zero timeout, so
                        // all ready frames drain without further blocking. Passing true renders
                        // each frame as it is released.
                        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                        while (outputIndex >= 0) {
                            codec.releaseOutputBuffer(outputIndex, true);

                            // Frame age is measured from the enqueue time of the packet handled in
                            // this pass, for every output buffer drained here.
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long enqueueElapsedMs = packet.enqueuedAtElapsed;
                            long frameAgeMs = elapsedRealtime - enqueueElapsedMs;

                            long timestamp = frameAgeMs;
                            RemoteDesktopCallback listener = decoder.statusListener;
                            if (listener != null) {
                                listener.invoke(timestamp);
                            }

                            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
                        }

                        // Only the index that ended the drain loop is checked, so a format change
                        // is logged only when it comes after any ready frames.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Log.d("H264Decoder", "Output format changed: " + codec.getOutputFormat());
                        }
                    } catch (InterruptedException pollInterrupted) {
                        break;
                    } catch (IllegalStateException codecError) {
                        Log.e("H264Decoder", "Codec error in decode loop", codecError);
                        String reason = UiUtils.concat(
                                "codec IllegalStateException: ",
                                codecError.getMessage()
                        );
                        // The reason is reported as fatal under the decoder's monitor. The loop
                        // keeps going unless that handling cleared running.
                        synchronized (decoder) {
                            Intrinsics.checkNotNullParameter(reason, "reason");
                            decoder.handleDecodeIssue(reason, true);
                        }

                        if (!decoder.running.get()) {
                            break;
                        }
                    }
                }
                Log.d("H264Decoder", "Decode loop ended");
                return;
            }
            case 16: {
                MjpegDecoder mjpegDecoder = (MjpegDecoder) this.target;
                Log.d("MjpegDecoder", "Decode loop started");

                while (mjpegDecoder.running.get()) {
                    try {
                        JpegFramePacket jpegPacket = (JpegFramePacket) mjpegDecoder.frameQueue.poll(50L, TimeUnit.MILLISECONDS);
                        if (jpegPacket == null) {
                            continue;
                        }

                        byte[] jpegData = jpegPacket.data;
                        int length = jpegData.length;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, length, options);
                        // A JPEG that fails to decode gives null and is skipped silently. Other
                        // exceptions are logged, and the loop moves on to the next frame.
                        if (bitmap == null) {
                            continue;
                        }

                        // The bitmap is recycled in finally, so it is freed even when drawFrame or
                        // the callback throws.
                        try {
                            mjpegDecoder.drawFrame(bitmap);

                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long enqueueElapsedMs = jpegPacket.enqueuedAtElapsed;
                            long frameAgeMs = elapsedRealtime - enqueueElapsedMs;

                            long timestamp = frameAgeMs;
                            RemoteDesktopCallback mjpegListener = mjpegDecoder.frameListener;
                            if (mjpegListener != null) {
                                mjpegListener.invoke(timestamp);
                            }
                        } finally {
                            bitmap.recycle();
                        }
                    } catch (InterruptedException pollInterrupted) {
                        break;
                    } catch (Exception frameError) {
                        String message = frameError.getMessage();
                        UiUtils.log("MJPEG decode/draw failed: ", message, "MjpegDecoder");
                    }
                }
                Log.d("MjpegDecoder", "Decode loop ended");
                return;
            }
            case 17: {
                MonitorStrip monitorStrip = (MonitorStrip) this.target;
                View rootLayout = monitorStrip.rootLayout;
                if (rootLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                    throw null;
                }
                int visibility = View.GONE;
                rootLayout.setVisibility(visibility);
                return;
            }

            case 18: {
                RemoteDesktopClient remoteDesktopClient2 = (RemoteDesktopClient) this.target;

                // Cleared before the check, so this task no longer reads as pending. Reconnects
                // only when the client is open and has no connection.
                remoteDesktopClient2.pendingTask = null;

                if (!remoteDesktopClient2.closed && remoteDesktopClient2.connection == null) {
                    remoteDesktopClient2.startConnection(null);
                }
                return;
            }

            case 19: {
                LinearLayout panel = (LinearLayout) this.target;
                // Resets translation and alpha after hiding, so the next time the panel is shown
                // it starts from the plain position and full opacity.
                panel.setVisibility(View.GONE);
                panel.setTranslationY(0f);
                panel.setAlpha(1f);
                return;
            }

            case 20: {
                Vp8Decoder vp8Decoder = (Vp8Decoder) this.target;
                Log.d("Vp8Decoder", "Decode loop started");

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                while (vp8Decoder.running.get()) {
                    try {
                        EncodedFramePacket vp8Packet = (EncodedFramePacket) vp8Decoder.queue.poll(50L, TimeUnit.MILLISECONDS);
                        if (vp8Packet == null) {
                            continue;
                        }

                        // Same 150 ms rule as the H.264 loop: only non-key frames older than 150
                        // ms are skipped.
                        if (!vp8Packet.keyframe) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long enqueueElapsedMs = vp8Packet.enqueuedAtElapsed;
                            long vp8AgeMs = elapsedRealtime - enqueueElapsedMs;
                            if (vp8AgeMs > 150L) {
                                String vp8SkipMessage = "vp8 decoder skipped aged delta (" + vp8AgeMs + "ms)";
                                vp8Decoder.logEvent(vp8SkipMessage);
                                vp8Decoder.handleDecodeIssue(vp8SkipMessage, false);
                                continue;
                            }
                        }

                        MediaCodec vp8Codec = vp8Decoder.codec;
                        if (vp8Codec == null) {
                            continue;
                        }

                        // Waits at most 10 ms for an input buffer, and times are in microseconds,
                        // as in case 15.
                        int vp8InputIndex = vp8Codec.dequeueInputBuffer(10000L);
                        if (vp8InputIndex >= 0) {
                            ByteBuffer vp8InputBuffer = vp8Codec.getInputBuffer(vp8InputIndex);
                            if (vp8InputBuffer == null) {
                                continue;
                            }

                            vp8InputBuffer.clear();
                            vp8InputBuffer.put(vp8Packet.data);

                            int vp8Flags = vp8Packet.keyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            vp8Codec.queueInputBuffer(
                                    vp8InputIndex,
                                    0,
                                    vp8Packet.data.length,
                                    System.nanoTime() / 1000L,
                                    vp8Flags
                            );
                        }

                        // The first output wait is 10 ms, and after that zero, so every ready
                        // frame is rendered and reported before the next poll.
                        int vp8OutputIndex = vp8Codec.dequeueOutputBuffer(bufferInfo, 10000L);
                        while (vp8OutputIndex >= 0) {
                            vp8Codec.releaseOutputBuffer(vp8OutputIndex, true);

                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long vp8EnqueuedAt = vp8Packet.enqueuedAtElapsed;
                            long frameAgeMs = elapsedRealtime - vp8EnqueuedAt;

                            long vp8FrameAge = frameAgeMs;
                            RemoteDesktopCallback vp8Listener = vp8Decoder.frameCallback;
                            if (vp8Listener != null) {
                                vp8Listener.invoke(vp8FrameAge);
                            }

                            vp8OutputIndex = vp8Codec.dequeueOutputBuffer(bufferInfo, 0L);
                        }

                        if (vp8OutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Log.d("Vp8Decoder", "Output format changed: " + vp8Codec.getOutputFormat());
                        }
                    } catch (InterruptedException pollInterrupted) {
                        break;
                    } catch (IllegalStateException vp8CodecError) {
                        Log.e("Vp8Decoder", "Codec error in decode loop", vp8CodecError);

                        String vp8Reason = UiUtils.concat(
                                "vp8 codec IllegalStateException: ",
                                vp8CodecError.getMessage()
                        );
                        // Handled under the decoder's monitor. Decoding goes on unless running was
                        // cleared.
                        synchronized (vp8Decoder) {
                            Intrinsics.checkNotNullParameter(vp8Reason, "reason");
                            vp8Decoder.handleDecodeIssue(vp8Reason, true);
                        }

                        if (!vp8Decoder.running.get()) {
                            break;
                        }
                    }
                }

                Log.d("Vp8Decoder", "Decode loop ended");
                return;
            }

            case 21: {
                RelayClient relayClient = (RelayClient) this.target;
                // Cleared before processPending, so during that call no task reads as scheduled.
                relayClient.scheduledTask = null;
                relayClient.processPending();
                return;
            }

            case 22: {
                HostAccessibilityService hostAccessibilityService = (HostAccessibilityService) this.target;
                View indicator = hostAccessibilityService.indicatorView;
                if (indicator != null) {
                    indicator.setVisibility(View.GONE);
                    // touchOverlayVisible is cleared only when an indicator view exists.
                    hostAccessibilityService.touchOverlayVisible = false;
                }
                return;
            }

            default: {
                AudioSender sender = (AudioSender) this.target;

                while (sender.running.get()) {
                    Object senderLock = sender.lock;
                    byte[] chunk;
                    synchronized (senderLock) {
                        while (sender.running.get() && sender.packets.isEmpty()) {
                            try {
                                sender.lock.wait(250L);
                            } catch (InterruptedException waitInterrupted) {
                                return;
                            }
                        }

                        if (!sender.running.get()) {
                            return;
                        }

                        Object packet = sender.packets.removeFirst();
                        chunk = (byte[]) packet;

                        // Kept in step with packets under the same lock, so queuedBytes counts
                        // only chunks still waiting.
                        sender.client.queuedBytes -= chunk.length;
                    }

                    // The chunk is already dequeued and its size taken off queuedBytes. When the
                    // client is gone, that chunk is dropped and this sender stops.
                    if (!sender.client.isOpen()) {
                        sender.server.removeClient(sender.client);
                        break;
                    }

                    try {
                        WsClient wsClient = sender.client;
                        Intrinsics.checkNotNull(chunk);
                        wsClient.send(chunk);
                    } catch (Exception sendError) {
                        Log.w(
                                "HostServer",
                                "[audio] Send error, removing client " + sender.client.deviceName,
                                sendError
                        );

                        try {
                            sender.client.close(4002, "Audio send error");
                        } catch (Exception ignored) {
                        }

                        sender.server.removeClient(sender.client);
                        break;
                    }
                }
                return;
            }
        }
    }
}
