/*
 * Runs one of many small UI actions on RemoteDesktopActivity, chosen by taskId, so the activity
 * can post them to its Handlers or use them as animation end actions. The actions show, recolor
 * and hide the connection status overlay, spinner and touch cursor. They also handle zoom, audio
 * flushing, reconnects and layout requests. They share state through activity fields such as
 * binding, delayHandler, delayTask, connectionErrorShown and streamReconnectEnabled. Because they
 * touch views, they belong on the main thread. Cases 9 and 10 fade a view and then run a new task
 * with id 2 or 1 to hide it.
 */
package app.remote;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import support.DelayedHandlerTask;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.brivaza.app.InputEvent;
import com.brivaza.app.RemoteDesktopActivity;
import app.ui.binding.RemoteDesktopViews;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteUiTask implements Runnable {
    public final int taskId;
    public final RemoteDesktopActivity activity;

    /**
     * The id is final, so a posted instance performs the same action every time it runs.
     */
    public RemoteUiTask(RemoteDesktopActivity activity, int i) {
        this.taskId = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            // Cases 0 and 14 do the same thing; either id refreshes the session state.
            case 0:
                this.activity.refreshSessionState();
                return;
                
            // Runs as the end action of case 10's fade, so the overlay is set GONE only after its
            // alpha reaches zero. The top-left panel is not faded and is simply hidden with it.
            case 1:
                RemoteDesktopViews binding = this.activity.binding;
                View view = binding.connectionStatusOverlay;
                Intrinsics.checkNotNullExpressionValue(view, "connectionStatusOverlay");
                view.setVisibility(8);
                RemoteDesktopViews panelViews = this.activity.binding;
                View statusPanel = panelViews.topLeftStatusPanel;
                Intrinsics.checkNotNullExpressionValue(statusPanel, "topLeftStatusPanel");
                statusPanel.setVisibility(8);
                return;
                
            // End action of case 9's 300 ms fade. Setting GONE afterwards takes the invisible
            // cursor out of layout as well as out of view.
            case 2:
                RemoteDesktopViews cursorBinding = this.activity.binding;
                View cursorView = cursorBinding.touchCursor;
                Intrinsics.checkNotNullExpressionValue(cursorView, "touchCursor");
                cursorView.setVisibility(8);
                return;
                
            case 3:
                RemoteDesktopActivity activity = this.activity;
                // The pending resume check is cleared first, whether or not the reconnect below
                // happens.
                activity.resumeCheckTask = null;
                // All four conditions must hold. The default case sets streamReconnectEnabled to false,
                // which turns this reconnect path off until something sets it again.
                if (activity.autoReconnect && !activity.isInPictureInPictureMode() && activity.session != null && activity.streamReconnectEnabled) {
                    // A reconnect is forced only when at least 1.5 seconds have passed.
                    if (android.os.SystemClock.elapsedRealtime() - activity.lastWakeTime >= 1500L) {
                        // Zero alpha hides the stale frame and the spinner shows while the forced
                        // reconnect runs. Case 7 is the step shown that sets alpha back to 1.0 and
                        // hides the spinner.
                        activity.isRunningInBackground = true;
                        RemoteDesktopViews staleFrameViews = activity.binding;
                        staleFrameViews.videoView.setAlpha(0.0f); // Ocultar frame estancado
                        RemoteDesktopViews reconnectSpinnerViews = activity.binding;
                        reconnectSpinnerViews.loadingSpinner.setVisibility(0); // Mostrar carga
                        RemoteDesktopClient session = activity.session;
                        if (session != null) {
                            session.forceStreamReconnect("returning from background without fresh frame");
                        }
                    }
                }
                return;
                
            case 4:
                this.activity.showControls(true);
                return;
                
            case 5:
                // Marks the session as ready: the spinner is hidden, the error flag is cleared and
                // the controls are shown.
                RemoteDesktopViews readySpinnerViews = this.activity.binding;
                readySpinnerViews.loadingSpinner.setVisibility(8);
                RemoteDesktopActivity readyActivity = this.activity;
                readyActivity.connectionErrorShown = false;
                readyActivity.showControls(true);
                // Any earlier delayedTask is removed before a new one is posted 1000 ms out, so a
                // repeated run replaces the earlier task instead of adding to it. In the same way,
                // cancelPendingHide runs before a new hide task (id 7) is posted for 3000 ms. That
                // task is kept in hideTask so later code can cancel it.
                RemoteDelayedTask task = readyActivity.delayedTask;
                Handler handler = readyActivity.uiHandler;
                if (task != null) {
                    handler.removeCallbacks(task);
                }
                RemoteDelayedTask timerTask = new RemoteDelayedTask(readyActivity, 2);
                handler.postDelayed(timerTask, 1000L);
                readyActivity.delayedTask = timerTask;
                readyActivity.cancelPendingHide();
                Handler hideHandler = readyActivity.delayHandler;
                DelayedHandlerTask hideRunner = new DelayedHandlerTask(7, readyActivity, hideHandler);
                hideHandler.postDelayed(hideRunner, 3000L);
                readyActivity.hideTask = hideRunner;
                // touchHintShown is set as the toast shows, so the toast appears at most once until
                // something resets that flag.
                if (!readyActivity.isTrackpadMode() && !readyActivity.touchHintShown) {
                    readyActivity.touchHintShown = true;
                    Toast.makeText(readyActivity, readyActivity.getString(2131821546), Toast.LENGTH_LONG).show();
                }
                return;
                
            case 6:
                // Clears the connecting state. The pending delayTask is removed so it cannot fire
                // later, the overlay's animation is cleared, its alpha is set to zero, and both
                // status views are hidden.
                RemoteDesktopActivity cleanup = this.activity;
                cleanup.connectionErrorShown = false;
                RemoteDesktopViews cleanupSpinnerViews = cleanup.binding;
                cleanupSpinnerViews.loadingSpinner.setVisibility(8);
                cleanup.delayHandler.removeCallbacks(cleanup.delayTask);
                RemoteDesktopViews cleanupAnimViews = cleanup.binding;
                cleanupAnimViews.connectionStatusOverlay.clearAnimation();
                RemoteDesktopViews cleanupAlphaViews = cleanup.binding;
                cleanupAlphaViews.connectionStatusOverlay.setAlpha(0.0f);
                RemoteDesktopViews cleanupShowViews = cleanup.binding;
                cleanupShowViews.connectionStatusOverlay.setVisibility(8);
                RemoteDesktopViews cleanupPanelViews = cleanup.binding;
                cleanupPanelViews.topLeftStatusPanel.setVisibility(8);
                return;

            case 7:
                // Undoes case 3's hiding: the video returns to full opacity and the spinner is set
                // GONE.
                RemoteDesktopViews bindClear = this.activity.binding;
                bindClear.videoView.setAlpha(1.0f);
                RemoteDesktopViews bindSpinner = this.activity.binding;
                View loadingBar = bindSpinner.loadingSpinner;
                Intrinsics.checkNotNullExpressionValue(loadingBar, "loadingSpinner");
                loadingBar.setVisibility(8);
                return;

            case 8:
                // Removing delayTask and posting the same instance again 1200 ms later restarts
                // its timer instead of queueing a second run. animate().cancel() stops any running
                // fade, such as case 10's. A cancelled ViewPropertyAnimator does not run its end
                // action, so that fade cannot hide the overlay shown here.
                RemoteDesktopActivity cloudWait = this.activity;
                Handler waitHandler = cloudWait.delayHandler;
                RemoteUiTask pendingDelay = cloudWait.delayTask;
                waitHandler.removeCallbacks(pendingDelay);
                RemoteDesktopViews waitTextViews = cloudWait.binding;
                String str = cloudWait.getString(2131821553);
                waitTextViews.connectionStatusOverlay.setText(str);
                RemoteDesktopViews waitColorViews = cloudWait.binding;
                waitColorViews.connectionStatusOverlay.setTextColor(Color.parseColor("#90CAF9"));
                RemoteDesktopViews waitAlphaViews = cloudWait.binding;
                waitAlphaViews.connectionStatusOverlay.animate().cancel();
                waitAlphaViews.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews waitShowViews = cloudWait.binding;
                waitShowViews.connectionStatusOverlay.setVisibility(0);
                cloudWait.delayHandler.postDelayed(pendingDelay, 1200L);
                return;

            case 9:
                RemoteDesktopViews cursorViews = this.activity.binding;
                // Fades the cursor over 300 ms; the follow-up task hides it only once the fade
                // completes.
                cursorViews.touchCursor.animate().alpha(0.0f).setDuration(300L).withEndAction(new RemoteUiTask(this.activity, 2)).start();
                return;

            case 10:
                RemoteDesktopViews overlayFadeViews = this.activity.binding;
                overlayFadeViews.connectionStatusOverlay.animate().alpha(0.0f).setDuration(300L).withEndAction(new RemoteUiTask(this.activity, 1)).start();
                return;

            case 11:
                // The layout reply handler is installed before the request is sent, so a quick
                // reply already finds it in place. The request is the JSON {"type":"get_layouts"},
                // sent as a raw input event. With no session, neither the handler nor the request
                // is set up. The try block only covers the checked exception that put declares.
                RemoteDesktopActivity layoutsActivity = this.activity;
                RemoteDesktopClient layoutsSession = layoutsActivity.session;
                if (layoutsSession != null) {
                    layoutsSession.layoutInfoHandler = new HostActionDispatcher(layoutsActivity, 2);
                }
                JSONObject layoutsRequest = new JSONObject();
                try {
                    layoutsRequest.put("type", "get_layouts");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RemoteDesktopClient inputSession = layoutsActivity.session;
                if (inputSession != null) {
                    String layoutsRequestText = layoutsRequest.toString();
                    Intrinsics.checkNotNullExpressionValue(layoutsRequestText, "toString(...)");
                    inputSession.sendInput(new InputEvent.RawEvent(layoutsRequestText));
                    return;
                }
                return;

            case 12:
                // With an overlay open, only the view state is refreshed. Otherwise
                // isServerReachable is set to false before updateOverlayVisibility, so the refresh
                // sees the server as unreachable.
                RemoteDesktopActivity lostActivity = this.activity;
                if (lostActivity.hasOverlayOpen()) {
                    lostActivity.updateOverlayVisibility();
                    return;
                } else {
                    lostActivity.isServerReachable = false;
                    lostActivity.updateOverlayVisibility();
                    return;
                }

            case 13:
                RemoteDesktopActivity afterScale = this.activity;
                // A scale of at most 1.01 counts as unzoomed, so 1.005 still resets the zoom. A
                // scale of 1.5 keeps the zoom, clamps the pan and then asks for a layout pass.
                if (afterScale.zoomScale <= 1.01f) {
                    afterScale.resetZoom();
                    return;
                } else {
                    afterScale.clampPan();
                    afterScale.requestLayoutUpdate();
                    return;
                }

            case 14:
                this.activity.refreshSessionState();
                return;

            case 15:
                RemoteDesktopActivity unzoomActivity = this.activity;
                // Clears isZoomed but reapplies the current zoomScale and pan offsets about the
                // view's centre. For example, a 1080 by 720 view gets pivot (540, 360).
                unzoomActivity.isZoomed = false;
                RemoteDesktopViews pivotXViews = unzoomActivity.binding;
                float pivotCenterX = pivotXViews.videoView.getWidth() / 2.0f;
                unzoomActivity.binding.videoView.setPivotX(pivotCenterX);
                RemoteDesktopViews pivotYViews = unzoomActivity.binding;
                float pivotCenterY = pivotYViews.videoView.getHeight() / 2.0f;
                unzoomActivity.binding.videoView.setPivotY(pivotCenterY);
                unzoomActivity.binding.videoView.setScaleX(unzoomActivity.zoomScale);
                unzoomActivity.binding.videoView.setScaleY(unzoomActivity.zoomScale);
                unzoomActivity.binding.videoView.setTranslationX(unzoomActivity.panOffsetX);
                unzoomActivity.binding.videoView.setTranslationY(unzoomActivity.panOffsetY);
                return;

            case 16:
                RemoteDesktopActivity lockedActivity = this.activity;
                // The dialog is skipped when the activity is going away or controlDialogShown is
                // already set. This run never clears the flag, so the dialog appears at most once
                // until it is reset elsewhere.
                if (lockedActivity.isFinishing() || lockedActivity.isDestroyed() || lockedActivity.controlDialogShown) {
                    return;
                }
                lockedActivity.controlDialogShown = true;
                MaterialAlertDialogBuilder lockDialog = new MaterialAlertDialogBuilder(lockedActivity);
                String lockTitle = lockedActivity.getString(2131821560);
                lockDialog.setTitle(lockTitle);
                String lockMessage = lockedActivity.getString(2131821557);
                lockDialog.setMessage(lockMessage);
                String unlockLabel = lockedActivity.getString(2131821558);
                RemoteDesktopDialogListener rc = new RemoteDesktopDialogListener(lockedActivity, 0);
                lockDialog.setPositiveButton(unlockLabel, rc);
                // The negative button has no listener, so pressing it only dismisses the dialog,
                // and controlDialogShown stays true.
                lockDialog.setNegativeButton(17039360, null);
                lockDialog.show();
                return;

            case 17:
                this.activity.refreshQualityButtons();
                return;

            case 18:
                // Anchors the side buttons to the vertical centre of the start edge
                RemoteDesktopActivity sideActivity = this.activity;
                RemoteDesktopViews gestureParamViews = sideActivity.binding;
                // Only FrameLayout parameters are changed. Under any other parent type the gravity
                // and margins are left alone, and only the translations below apply.
                android.widget.FrameLayout.LayoutParams gestureParams = gestureParamViews.gestureButton.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams ? (android.widget.FrameLayout.LayoutParams) gestureParamViews.gestureButton.getLayoutParams() : null;
                RemoteDesktopViews touchpadParamViews = sideActivity.binding;
                android.widget.FrameLayout.LayoutParams touchpadParams = touchpadParamViews.touchpadButton.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams ? (android.widget.FrameLayout.LayoutParams) touchpadParamViews.touchpadButton.getLayoutParams() : null;
                
                if (gestureParams != null) {
                    gestureParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
                    gestureParams.setMarginStart(sideActivity.dpToPx(6));
                    gestureParams.bottomMargin = 0;
                    RemoteDesktopViews gestureLayoutViews = sideActivity.binding;
                    gestureLayoutViews.gestureButton.setLayoutParams(gestureParams);
                }
                if (touchpadParams != null) {
                    touchpadParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
                    touchpadParams.setMarginStart(sideActivity.dpToPx(6));
                    touchpadParams.bottomMargin = 0;
                    RemoteDesktopViews touchpadLayoutViews = sideActivity.binding;
                    touchpadLayoutViews.touchpadButton.setLayoutParams(touchpadParams);
                }
                RemoteDesktopViews gestureXViews = sideActivity.binding;
                gestureXViews.gestureButton.setTranslationX(sideActivity.activePointerId);
                RemoteDesktopViews gestureYViews = sideActivity.binding;
                // Both buttons get the same offsets. For example, scrollAccumulator 400,
                // lastTapAction 300 and pendingScrollSteps 100 give (max(400, 300) - 100) / 2 =
                // 150 pixels down.
                float gestureOffsetY = (Math.max(sideActivity.scrollAccumulator, sideActivity.lastTapAction) - sideActivity.pendingScrollSteps) / 2.0f;
                gestureYViews.gestureButton.setTranslationY(gestureOffsetY);
                RemoteDesktopViews touchpadXViews = sideActivity.binding;
                touchpadXViews.touchpadButton.setTranslationX(sideActivity.activePointerId);
                RemoteDesktopViews touchpadYViews = sideActivity.binding;
                float touchpadOffsetY = (Math.max(sideActivity.scrollAccumulator, sideActivity.lastTapAction) - sideActivity.pendingScrollSteps) / 2.0f;
                touchpadYViews.touchpadButton.setTranslationY(touchpadOffsetY);
                return;

            case 19:
                AudioPlayer flushPlayer = this.activity.audioPlayer;
                // Acts only when a flush was scheduled. Under the player's lock, the queued
                // packets and the byte count are dropped together and flushPending is set.
                // notifyAll then wakes any thread waiting on that lock, so it sees the empty
                // queue.
                if (flushPlayer != null && flushPlayer.flushScheduled.get()) {
                    Object packetsLock = flushPlayer.lock;
                    synchronized (packetsLock) {
                        flushPlayer.packets.clear();
                        flushPlayer.bufferedBytes = 0;
                        flushPlayer.flushPending = true;
                        packetsLock.notifyAll();
                    }
                    return;
                }
                return;

            case 20:
                RemoteDesktopActivity hifiActivity = this.activity;
                // Restarts audio only when it is not already hi-fi, a player exists and audio is
                // enabled. Streaming is stopped before the player starts again.
                if (!hifiActivity.hiFiAudio
                        && hifiActivity.audioPlayer != null
                        && hifiActivity.audioEnabled) {
                    Log.i("RemoteDesktopActivity", "E6: subiendo audio a hi-fi (48k estéreo) por ruta directa");
                    hifiActivity.stopStreaming();
                    hifiActivity.startAudioPlayer();
                }
                return;

            case 21:
                RemoteDesktopActivity hostWaitActivity = this.activity;
                // Like case 8, except the pending delayTask is only removed and not posted again,
                // so the overlay stays up showing this text.
                hostWaitActivity.delayHandler.removeCallbacks(hostWaitActivity.delayTask);
                RemoteDesktopViews hostTextViews = hostWaitActivity.binding;
                String connectingHostText = hostWaitActivity.getString(2131821552);
                hostTextViews.connectionStatusOverlay.setText(connectingHostText);
                RemoteDesktopViews hostColorViews = hostWaitActivity.binding;
                hostColorViews.connectionStatusOverlay.setTextColor(Color.parseColor("#90CAF9"));
                RemoteDesktopViews hostAlphaViews = hostWaitActivity.binding;
                hostAlphaViews.connectionStatusOverlay.animate().cancel();
                hostAlphaViews.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews hostShowViews = hostWaitActivity.binding;
                hostShowViews.connectionStatusOverlay.setVisibility(0);
                return;

            case 22:
                RemoteDesktopActivity unreachableActivity = this.activity;
                // Shows the server URL in a warning color and marks the error as shown. Unlike the
                // default case, it leaves the spinner and streamReconnectEnabled as they are.
                unreachableActivity.connectionErrorShown = true;
                RemoteDesktopViews unreachableTextViews = unreachableActivity.binding;
                String unreachableUrl = RemoteDesktopActivity.resolveServerUrl(unreachableActivity);
                String connectingText = unreachableActivity.getString(2131821555, unreachableUrl);
                unreachableTextViews.connectionStatusOverlay.setText(connectingText);
                RemoteDesktopViews unreachableColorViews = unreachableActivity.binding;
                unreachableColorViews.connectionStatusOverlay.setTextColor(Color.parseColor("#FFC107"));
                RemoteDesktopViews unreachableAlphaViews = unreachableActivity.binding;
                unreachableAlphaViews.connectionStatusOverlay.animate().cancel();
                unreachableAlphaViews.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews unreachableShowViews = unreachableActivity.binding;
                unreachableShowViews.connectionStatusOverlay.setVisibility(0);
                return;

            default:
                RemoteDesktopActivity connectingActivity = this.activity;
                // Every id outside 0 to 22 ends here. The error text with the server URL is shown
                // together with the spinner.
                connectingActivity.connectionErrorShown = true;
                RemoteDesktopViews connectingTextViews = connectingActivity.binding;
                String connectingUrl = RemoteDesktopActivity.resolveServerUrl(connectingActivity);
                String l2 = connectingActivity.getString(2131821554, connectingUrl);
                connectingTextViews.connectionStatusOverlay.setText(l2);
                RemoteDesktopViews connectingColorViews = connectingActivity.binding;
                connectingColorViews.connectionStatusOverlay.setTextColor(Color.parseColor("#F44336"));
                RemoteDesktopViews connectingAlphaViews = connectingActivity.binding;
                connectingAlphaViews.connectionStatusOverlay.animate().cancel();
                connectingAlphaViews.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews connectingShowViews = connectingActivity.binding;
                connectingShowViews.connectionStatusOverlay.setVisibility(0);
                RemoteDesktopViews connectingSpinnerViews = connectingActivity.binding;
                connectingSpinnerViews.loadingSpinner.setVisibility(0);
                // This is the only place shown that turns streamReconnectEnabled off, which disables the
                // reconnect in case 3.
                connectingActivity.streamReconnectEnabled = false;
                return;
        }
    }
}
