/*
 * Coroutine body that moves a live remote-desktop session onto a recovered route after a network
 * change. It acts only if the activity is neither finishing nor destroyed, auto-reconnect is on,
 * connectUrl and authToken still equal the captured values, and isSameHost reports the remote
 * fingerprint as a different host. In that case it tears down audio, decoding, stats, monitoring,
 * the surface and both transports, resets the session counters, hides the video and connects over
 * the new route. It returns whether the switch happened.
 */
package app.remote;

import kotlin.ResultKt;
import android.util.Log;

import com.brivaza.app.RemoteDesktopActivity;

import app.host.server.RelayClient;

import app.ui.binding.RemoteDesktopViews;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class RouteChangeContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RemoteDesktopActivity activity;
    public final String connectFingerprint;
    public final String localFingerprint;
    public final String remoteFingerprint;
    public final RecoveredRoute recoveredTarget;
    /**
     * Used only in the log line after a switch.
     */
    public final String reason;

    public RouteChangeContinuation(RemoteDesktopActivity activity, String connectFingerprint, String localFingerprint, String remoteFingerprint, RecoveredRoute recoveredTarget, String reason, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.connectFingerprint = connectFingerprint;
        this.localFingerprint = localFingerprint;
        this.remoteFingerprint = remoteFingerprint;
        this.recoveredTarget = recoveredTarget;
        this.reason = reason;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RouteChangeContinuation(this.activity, this.connectFingerprint, this.localFingerprint, this.remoteFingerprint, this.recoveredTarget, this.reason, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Returns the Boolean from invokeSuspend directly to the caller.
        return ((RouteChangeContinuation) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        boolean finishing = this.activity.isFinishing();
        boolean switched = false;
        // An activity that is finishing or destroyed is left untouched, and false is returned.
        if (!finishing && !this.activity.isDestroyed()) {
            RemoteDesktopActivity activity = this.activity;
            // If connectUrl or authToken has changed since these values were captured, the switch
            // is skipped. When isSameHost accepts the remote fingerprint, no switch is needed.
            if (activity.autoReconnect && Intrinsics.areEqual(activity.connectUrl, this.connectFingerprint) && Intrinsics.areEqual(activity.authToken, this.localFingerprint) && !activity.isSameHost(this.remoteFingerprint)) {
                // Tear down the current session state before reconnecting over the new route
                activity.stopAudio();
                activity.stopDecoder();
                activity.stopStatsTimer();
                kotlinx.coroutines.Job monitorJob = activity.monitorJob;
                if (monitorJob != null) {
                    // The job is cancelled and then cleared, so no later code sees the old monitor
                    // job.
                    monitorJob.cancel(null);
                }
                activity.monitorJob = null;
                activity.streamStarted = false;
                // Clears the reconnect, first-frame, stall, byte, frame and stats-window state, so
                // the new route starts from zero counts.
                activity.reconnectAttempts = 0;
                activity.lastReconnectAt = 0L;
                activity.firstFrameShown = false;
                activity.stallReported = false;
                activity.lastFrameAt = 0L;
                activity.receivedBytes = 0L;
                activity.receivedFrames = 0;
                activity.statsWindowStart = 0L;
                activity.releaseSurface();
                PeerTransport peerTransport = activity.peerTransport;
                if (peerTransport != null) {
                    // Stopped and then set to null, so the old peer transport is not reused.
                    peerTransport.stop();
                }
                activity.peerTransport = null;
                RelayClient relayClient = activity.relayClient;
                if (relayClient != null) {
                    // The relay is disconnected with the same "route changed" reason passed to
                    // closeConnection below.
                    relayClient.disconnect("route changed", true);
                }
                activity.closeConnection("route changed");
                activity.routeSwitchPending = true;
                RemoteDesktopViews binding = activity.binding;
                if (binding == null) {
                    // If binding was never initialized, this throws after the old session has
                    // already been torn down, so the new route is never set.
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The video view is made fully transparent before the reconnect starts.
                binding.videoView.setAlpha(0.0F);
                // The new route's server URL and token come from the recovered target.
                activity.setActiveRoute(this.recoveredTarget.serverUrl, this.recoveredTarget.token);
                activity.connect(false);
                Log.i("RemoteDesktopActivity", "Switched active route after network change: " + this.reason + " -> " + this.recoveredTarget.serverUrl);
                switched = true;
            }
        }
        // Returned boxed, as the coroutine's Boolean result.
        return switched;
    }
}
