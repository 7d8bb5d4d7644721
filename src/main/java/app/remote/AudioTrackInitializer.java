/*
 * Builds and starts a streaming 16-bit PCM AudioTrack for a remote desktop session once the sample
 * rate and channel count are known, and then starts a playback thread over the player. The
 * flushScheduled flag lets only one run build a track. A track that fails to initialize clears the
 * flag again, so a later run can retry. hiFiAudio on the activity is updated on every run, even
 * when no player exists.
 */
package app.remote;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.jvm.internal.Intrinsics;

import app.worker.ActionRunnable;

public final class AudioTrackInitializer implements Runnable {
    public final RemoteDesktopActivity activity;
    public final int sampleRate;
    public final int channelCount;

    public AudioTrackInitializer(RemoteDesktopActivity remoteDesktopActivity, int sampleRate, int channelCount) {
        this.activity = remoteDesktopActivity;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    @Override
    public final void run() {
        RemoteDesktopActivity activity = this.activity;
        int rate = this.sampleRate;
        int channels = this.channelCount;
        AudioPlayer audioPlayer = activity.audioPlayer;
        // getAndSet(true) claims the player atomically, so a second run sees true and does not
        // build another track.
        if (audioPlayer != null && !audioPlayer.flushScheduled.getAndSet(true)) {
            // For 48000 Hz stereo, samplesPerSecond is 96000 and bytesPerSecond is 192000 at two
            // bytes per sample. That gives prebufferBytes 96000 (half a second), minBacklogBytes
            // 48000 and bufferSize 34560.
            int samplesPerSecond = rate * channels;
            int bytesPerSecond = samplesPerSecond * 2;
            audioPlayer.prebufferBytes = bytesPerSecond / 2;
            audioPlayer.minBacklogBytes = bytesPerSecond / 4;
            audioPlayer.bufferSize = samplesPerSecond * 36 / 100;
            audioPlayer.prebuffered = false;
            // 12 and 4 are the stereo and mono output masks, so a count of three or more channels
            // is still played with the stereo mask.
            int channelMask = channels >= 2 ? 12 : 4;
            int minBufferSize = AudioTrack.getMinBufferSize(rate, channelMask, 2);
            // The minimum buffer is raised to at least 8192 bytes, and the track is given four
            // times that size.
            if (minBufferSize < 8192) {
                minBufferSize = 8192;
            }
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(rate).setChannelMask(channelMask).build())
                    .setBufferSizeInBytes(minBufferSize * 4).setTransferMode(1).setPerformanceMode(0).build();
            Intrinsics.checkNotNullExpressionValue(track, "build(...)");
            // 1 is AudioTrack.STATE_INITIALIZED. Any other state releases the track and clears
            // flushScheduled so that initialization can be tried again.
            if (track.getState() != 1) {
                Log.e("AudioPlayer", "AudioTrack failed to initialize, state=" + track.getState());
                track.release();
                audioPlayer.flushScheduled.set(false);
            } else {
                audioPlayer.track = track;
                audioPlayer.applyVolume(track);
                track.play();
                Log.i("AudioPlayer", "PCM AudioTrack playing " + rate + "Hz x" + channels + "ch, state=" + track.getPlayState() + ", session=" + track.getAudioSessionId() + ", buffer=" + (minBufferSize * 2));
                // The track is stored and playing before the thread starts, and the thread runs
                // ActionRunnable mode 13 on the player.
                Thread thread = new Thread(new ActionRunnable(audioPlayer, 13), "AudioPlayerThread");
                thread.start();
                audioPlayer.playbackThread = thread;
            }
        }
        // Rates of 48000 Hz and above count as hi-fi.
        activity.hiFiAudio = rate >= 48000;
    }
}
