/*
 * Runnable that runs one of four jobs on RemoteDesktopActivity state, chosen by kind, with detail
 * carrying a message, host or reason. Kind 0 clears the pending host runnable and, depending on
 * the reconnect flags, stores the text as an error, queues it as a status update, or posts kind 1
 * and starts host validation. Kind 1 shows the reconnect overlay. Kind 2 records the restored
 * monitor. Any other kind counts decoder pressure and may force a stream reconnect after a burst.
 */
package app.remote;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.RemoteDesktopActivity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class RemoteActivityTask implements Runnable {
    public final int kind;
    public final RemoteDesktopActivity activity;
    public final String detail;

    public RemoteActivityTask(RemoteDesktopActivity remoteDesktopActivity, String str, int kind) {
        this.kind = kind;
        this.activity = remoteDesktopActivity;
        this.detail = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RemoteDesktopActivity remoteDesktopActivity = this.activity;
                String str = this.detail;
                remoteDesktopActivity.pendingHostRunnable = null;
                String pairingCode = remoteDesktopActivity.pairingCode;
                // A stored pairing code replaces detail and is used only once. For example, a
                // pairing code X with detail Y uses X and then clears the field.
                if (pairingCode != null) {
                    str = pairingCode;
                }
                remoteDesktopActivity.pairingCode = null;
                // Without auto-reconnect the text is only kept as errorMessage. With
                // auto-reconnect, an activity that is closing just queues a status update instead
                // of validating.
                if (!remoteDesktopActivity.wantsAutoReconnect) {
                    remoteDesktopActivity.errorMessage = str;
                } else if (remoteDesktopActivity.isClosing) {
                    remoteDesktopActivity.queueStatusUpdate(str);
                } else {
                    // The resolved host goes both to the kind 1 overlay on the UI thread and to
                    // the validation task, together with the message.
                    String resolveHost = remoteDesktopActivity.resolveHost();
                    remoteDesktopActivity.runOnUiThread(new RemoteActivityTask(remoteDesktopActivity, resolveHost, 1));
                    // Any previous validation job is cancelled before the new one is stored, so the
                    // field holds only the latest job.
                    kotlinx.coroutines.Job job = remoteDesktopActivity.hostValidationJob;
                    if (job != null) {
                        job.cancel(null);
                    }
                    remoteDesktopActivity.hostValidationJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(remoteDesktopActivity), kotlinx.coroutines.Dispatchers.getIO(), CoroutineStart.DEFAULT, new HostValidationTask(remoteDesktopActivity, str, resolveHost, null));
                }
                return;
            }
            case 1: {
                RemoteDesktopActivity desktopScreen = this.activity;
                String statusHost = this.detail;
                desktopScreen.controllerBackgrounded = true;
                // Zero alpha hides the video while keeping its place in the layout, as the spinner
                // and status overlay appear.
                desktopScreen.binding.videoView.setAlpha(0.0f);
                View loadingSpinner = desktopScreen.binding.loadingSpinner;
                loadingSpinner.setVisibility(0);
                View statusOverlay = desktopScreen.binding.connectionStatusOverlay;
                statusOverlay.setVisibility(0);
                // Any fade still running on the overlay is cancelled before alpha is set to full,
                // so it cannot change the alpha again.
                desktopScreen.binding.connectionStatusOverlay.animate().cancel();
                desktopScreen.binding.connectionStatusOverlay.setAlpha(1.0f);
                // The text is formatted with validateHost's result for the host, not with the raw
                // value.
                desktopScreen.binding.connectionStatusOverlay.setText(desktopScreen.getString(2131821554, desktopScreen.validateHost(statusHost)));
                return;
            }
            case 2: {
                RemoteDesktopActivity desktopScreen = this.activity;
                String restoredDisplayId = this.detail;
                // The id is stored first. Without an overlay controller, only this field and the
                // log change.
                desktopScreen.activeDisplayId = restoredDisplayId;
                MonitorStrip monitorStrip = desktopScreen.overlayController;
                if (monitorStrip != null) {
                    monitorStrip.selectMonitors(restoredDisplayId);
                }
                Log.i("RemoteDesktopActivity", "Restored active monitor " + restoredDisplayId);
                return;
            }
            default: {
                RemoteDesktopActivity desktopScreen = this.activity;
                String pressureReason = this.detail;
                // The increment holds stateLock, so it cannot interleave with other code that
                // synchronizes on that lock.
                synchronized (desktopScreen.stateLock) {
                    desktopScreen.connectAttempts++;
                }
                Log.w("RemoteDesktopActivity", "Decoder pressure detected (" + pressureReason + "); keeping stream quality stable");
                RemoteDesktopClient remoteDesktopClient = desktopScreen.session;
                // The burst check runs only with a live session, no pause-disconnect,
                // streamReconnectEnabled on, and state CONNECTED.
                if (remoteDesktopClient != null && (!desktopScreen.disconnectedByPause && desktopScreen.streamReconnectEnabled)) {
                    // current connection state
                    if (remoteDesktopClient.connectionStateView.getValue() == ConnectionState.CONNECTED) {
                        // elapsedRealtime only moves forward and keeps counting through sleep, so
                        // wall-clock changes cannot skew the gaps.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // A clock reading below pressureQuietUntil skips the check entirely.
                        if (elapsedRealtime >= desktopScreen.pressureQuietUntil) {
                            // A gap longer than connectTimeoutMs since the last event starts a new
                            // count. For example, with a timeout of 5000, a last event at 10000
                            // and now 16000, the gap is 6000, so the count resets to 0 and the
                            // increment makes it 1.
                            if (elapsedRealtime - desktopScreen.lastPressureTime > desktopScreen.connectTimeoutMs) {
                                desktopScreen.pressureCount = 0;
                            }
                            desktopScreen.lastPressureTime = elapsedRealtime;
                            // A burst is reached when the count hits maxAttempts; with maxAttempts
                            // 3, the third event inside the window triggers it.
                            if (++desktopScreen.pressureCount >= desktopScreen.maxAttempts) {
                                // Once pressureReconnects exceeds maxRetries, a burst only resets
                                // the counter and never forces a reconnect.
                                if (desktopScreen.pressureReconnects > desktopScreen.maxRetries) {
                                    desktopScreen.pressureCount = 0;
                                    desktopScreen.lastPressureTime = 0L;
                                } else if (elapsedRealtime - desktopScreen.lastPingTime >= desktopScreen.retryIntervalMs) {
                                    // Setting lastPingTime to now starts the next retry-interval
                                    // wait.
                                    desktopScreen.lastPingTime = elapsedRealtime;
                                    desktopScreen.pressureCount = 0;
                                    desktopScreen.lastPressureTime = 0L;
                                    Log.w("RemoteDesktopActivity", "Decoder pressure burst (" + pressureReason + "); forcing stream reconnect before watchdog");
                                    remoteDesktopClient.forceStreamReconnect("decoder pressure burst (" + pressureReason + ")");
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
