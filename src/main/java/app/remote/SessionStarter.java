/*
 * Callback that wires a freshly created remote desktop session to its activity. With a session
 * present, it reports the start once, installs the client's listeners and sends the normalized
 * quality if the input socket is open. It then connects input, schedules two delayed tasks 1.5
 * seconds out, and replaces any running sync job. Separately, a session in relay mode also starts
 * a task on the IO dispatcher and schedules a relay retry.
 */
package app.remote;

import android.os.SystemClock;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.RemoteDesktopActivity;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import okhttp3.WebSocket;

public final class SessionStarter implements Function0 {
    public final boolean reconnect;
    public final RemoteDesktopActivity activity;

    public SessionStarter(boolean reconnect, RemoteDesktopActivity activity) {
        this.reconnect = reconnect;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        RemoteDesktopActivity activity = this.activity;
        RemoteDesktopClient session = activity.session;
        if (session != null) {
            // Report the session start only once.
            if (!activity.sessionStartReported) {
                activity.sessionStartReported = true;
                // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes, so durations measured from this start time stay monotonic.
                activity.sessionStartedAt = SystemClock.elapsedRealtime();
                activity.isTapDetected = false;
                activity.lastSyncTime = 0L;
                activity.sendAnalyticsEvent("session_start", MapsKt.emptyMap());
            }
            // Listeners are reassigned on every call, so a repeat call replaces the earlier ones
            // instead of adding more.
            session.audioFormatListener = new EventRouter(activity, 1);
            session.hifiOfferListener = new RemoteEventAction(activity, 0);
            session.statusListener = new RemoteDesktopCallback(activity, 4);
            session.qualityLabelListener = new RemoteDesktopCallback(activity, 5);
            session.monitorRestoredListener = new RemoteDesktopCallback(activity, 6);
            session.qualityIntentListener = new RemoteDesktopCallback(activity, 7);
            session.latencyListener = new RemoteDesktopCallback(activity, 8);
            session.controlDeniedListener = new RemoteEventAction(activity, 1);
            session.monitorsUpdatedListener = new RemoteDesktopCallback(activity, 9);
            String quality = activity.requestedQuality;
            // The normalized quality is stored in sessionId and reused for the message below, so
            // both hold the same value.
            String normalized = session.sessionId = RemoteDesktopClient.normalizeQuality(quality);
            WebSocket webSocket = session.inputSocket;
            // If the input socket is not open yet, no quality message is sent from here.
            if (webSocket != null) {
                webSocket.send(RemoteDesktopClient.buildQualityMessage(normalized));
            }
            session.connectInput(new PairingActionTask(activity, session, 5));
            activity.cancelPendingOverlay();
            // Deadline is 4s from now, while the runnable first runs 1.5s from now. At time
            // 10000ms, for example, it runs near 11500 with a deadline of 14000.
            long deadline = SystemClock.elapsedRealtime() + 4000L;
            // Kept in activity.inputMode as well as posted, so the activity holds a reference to
            // the pending runnable.
            InputModeRunnable inputModeRunnable = activity.inputMode = new InputModeRunnable(activity, session, deadline);
            activity.delayHandler.postDelayed(inputModeRunnable, 1500L);
            DelayedRunnable delayedRunnable = new DelayedRunnable(activity, 11);
            activity.binding.rootFrame.postDelayed(delayedRunnable, 1500L);
            // The previous sync job is cancelled before the new one is launched, so only one runs
            // per activity. The job lives in the lifecycle scope and is cancelled when the
            // activity is destroyed.
            Job previousJob = activity.inputJob;
            if (previousJob != null) {
                previousJob.cancel((CancellationException) null);
            }
            activity.inputJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RemoteDesktopSyncJob(session, activity));
        }
        // The relay branch reads session again and needs it non-null with relayMode set.
        RemoteDesktopClient remoteDesktopClient = activity.session;
        if (remoteDesktopClient != null && remoteDesktopClient.relayMode) {
            // PaneScaffold runs on the IO dispatcher, off the main thread.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new PaneScaffold(activity, null));
            RemoteDesktopActivity.scheduleRelayRetry(activity);
        }
        return Unit.INSTANCE;
    }
}
