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

/**
 * Runs one UI step on the activity, chosen by taskId. Instances are posted to handlers or used as
 * animation end actions, so each case must be safe to run later than it was created. Any taskId
 * outside 0 to 22 falls through to the default case.
 */
public final class RemoteUiTask implements Runnable {
    public final int taskId;
    public final RemoteDesktopActivity activity;

    public RemoteUiTask(RemoteDesktopActivity activity, int i) {
        this.taskId = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                this.activity.refreshSessionState();
                return;
                
            // Sets both views to GONE (8). This runs as the end action of case 10, so the overlay
            // is hidden only after its fade has finished.
            case 1:
                RemoteDesktopViews binding = this.activity.binding;
                View view = binding.connectionStatusOverlay;
                Intrinsics.checkNotNullExpressionValue(view, "connectionStatusOverlay");
                view.setVisibility(8);
                RemoteDesktopViews binding2 = this.activity.binding;
                View statusPanel = binding2.topLeftStatusPanel;
                Intrinsics.checkNotNullExpressionValue(statusPanel, "topLeftStatusPanel");
                statusPanel.setVisibility(8);
                return;
                
            // Sets the cursor to GONE. This runs as the end action of case 9 and leaves its alpha
            // at 0.
            case 2:
                RemoteDesktopViews binding3 = this.activity.binding;
                View cursorView = binding3.touchCursor;
                Intrinsics.checkNotNullExpressionValue(cursorView, "touchCursor");
                cursorView.setVisibility(8);
                return;
                
            case 3:
                RemoteDesktopActivity activity = this.activity;
                // The pending-hide reference is cleared first, so later code does not try to
                // cancel a task that has already run.
                activity.resumeCheckTask = null;
                // All four conditions must hold. The default case sets streamReconnectEnabled to false,
                // which turns this reconnect path off until something sets it again.
                if (activity.autoReconnect && !activity.isInPictureInPictureMode() && activity.session != null && activity.streamReconnectEnabled) {
                    // Solo forzamos reconexión si han pasado al menos 1.5 segundos.
                    if (android.os.SystemClock.elapsedRealtime() - activity.lastWakeTime >= 1500L) {
                        activity.isRunningInBackground = true;
                        RemoteDesktopViews binding4 = activity.binding;
                        // The video is made fully transparent here. Case 7 restores it to alpha 1
                        // and hides the spinner again.
                        binding4.videoView.setAlpha(0.0f); // Ocultar frame estancado
                        RemoteDesktopViews binding5 = activity.binding;
                        binding5.loadingSpinner.setVisibility(0); // Mostrar carga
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
                RemoteDesktopViews binding6 = this.activity.binding;
                binding6.loadingSpinner.setVisibility(8);
                RemoteDesktopActivity activity2 = this.activity;
                activity2.connectionErrorShown = false;
                activity2.showControls(true);
                // Cancels any earlier delayedTask before posting a new one, so at most one is
                // pending and the newest schedule wins.
                RemoteDelayedTask task = activity2.delayedTask;
                Handler handler = activity2.uiHandler;
                if (task != null) {
                    handler.removeCallbacks(task);
                }
                RemoteDelayedTask timerTask = new RemoteDelayedTask(activity2, 2);
                handler.postDelayed(timerTask, 1000L);
                activity2.delayedTask = timerTask;
                // Cancels any pending hide before scheduling a new hide 3000 ms out. Without this,
                // an older hide could fire early.
                activity2.cancelPendingHide();
                Handler hideHandler = activity2.delayHandler;
                DelayedHandlerTask hideTasos = new DelayedHandlerTask(7, activity2, hideHandler);
                hideHandler.postDelayed(hideTasos, 3000L);
                activity2.hideTask = hideTasos;
                // touchHintShown is set as the toast shows, so the toast appears at most once until
                // something resets that flag.
                if (!activity2.isTrackpadMode() && !activity2.touchHintShown) {
                    activity2.touchHintShown = true;
                    Toast.makeText(activity2, activity2.getString(2131821546), Toast.LENGTH_LONG).show();
                }
                return;
                
            case 6:
                RemoteDesktopActivity cleanup = this.activity;
                cleanup.connectionErrorShown = false;
                RemoteDesktopViews bind7 = cleanup.binding;
                bind7.loadingSpinner.setVisibility(8);
                // Removes the pending delayTask so it cannot bring the overlay back after it has
                // been hidden here.
                cleanup.delayHandler.removeCallbacks(cleanup.delayTask);
                RemoteDesktopViews bindo = cleanup.binding;
                // The animation is cleared before alpha is set. Otherwise a running fade could
                // overwrite the alpha of 0.
                bindo.connectionStatusOverlay.clearAnimation();
                RemoteDesktopViews bindn = cleanup.binding;
                bindn.connectionStatusOverlay.setAlpha(0.0f);
                RemoteDesktopViews bindm = cleanup.binding;
                bindm.connectionStatusOverlay.setVisibility(8);
                RemoteDesktopViews bindl = cleanup.binding;
                bindl.topLeftStatusPanel.setVisibility(8);
                return;

            case 7:
                RemoteDesktopViews bindClear = this.activity.binding;
                bindClear.videoView.setAlpha(1.0f);
                RemoteDesktopViews bindSpinner = this.activity.binding;
                View loadingBar = bindSpinner.loadingSpinner;
                Intrinsics.checkNotNullExpressionValue(loadingBar, "loadingSpinner");
                loadingBar.setVisibility(8);
                return;

            case 8:
                RemoteDesktopActivity cloudWait = this.activity;
                Handler waitHandler = cloudWait.delayHandler;
                // The same delayTask is removed and then posted again 1200 ms out. Each run
                // restarts that delay instead of stacking copies.
                RemoteUiTask pendingDelay = cloudWait.delayTask;
                waitHandler.removeCallbacks(pendingDelay);
                RemoteDesktopViews bindCloud = cloudWait.binding;
                String str = cloudWait.getString(2131821553);
                bindCloud.connectionStatusOverlay.setText(str);
                RemoteDesktopViews bindClr = cloudWait.binding;
                bindClr.connectionStatusOverlay.setTextColor(Color.parseColor("#90CAF9"));
                RemoteDesktopViews bindAlp = cloudWait.binding;
                bindAlp.connectionStatusOverlay.animate().cancel();
                // Alpha is reset to 1 because cases 6, 9 and 10 leave overlays at alpha 0. Making
                // the view visible alone would keep it invisible.
                bindAlp.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews bindVis = cloudWait.binding;
                bindVis.connectionStatusOverlay.setVisibility(0);
                cloudWait.delayHandler.postDelayed(pendingDelay, 1200L);
                return;

            case 9:
                RemoteDesktopViews rh2 = this.activity.binding;
                // Fades out over 300 ms, then case 2 removes the cursor from layout.
                rh2.touchCursor.animate().alpha(0.0f).setDuration(300L).withEndAction(new RemoteUiTask(this.activity, 2)).start();
                return;

            case 10:
                RemoteDesktopViews rh1 = this.activity.binding;
                // Fades out over 300 ms, then case 1 hides the overlay and the status panel.
                rh1.connectionStatusOverlay.animate().alpha(0.0f).setDuration(300L).withEndAction(new RemoteUiTask(this.activity, 1)).start();
                return;

            case 11:
                RemoteDesktopActivity muCtl = this.activity;
                RemoteDesktopClient sessMu = muCtl.session;
                if (sessMu != null) {
                    // The response callback is installed before the request is sent, so the reply
                    // cannot arrive with no handler set. If session is null, nothing is sent.
                    sessMu.transportState = new HostActionDispatcher(muCtl, 2);
                }
                JSONObject jsonR = new JSONObject();
                try {
                    jsonR.put("type", "get_layouts");
                } catch (JSONException e) {
                    // put with a constant key and a string value is not expected to throw. Any
                    // JSONException is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                RemoteDesktopClient eventSess = muCtl.session;
                if (eventSess != null) {
                    String jsonStr = jsonR.toString();
                    Intrinsics.checkNotNullExpressionValue(jsonStr, "toString(...)");
                    eventSess.sendInput(new InputEvent.RawEvent(jsonStr));
                    return;
                }
                return;

            case 12:
                RemoteDesktopActivity lostAct = this.activity;
                // isServerReachable is cleared only when no overlay is open. The visibility
                // refresh runs in both branches.
                if (lostAct.hasOverlayOpen()) {
                    lostAct.updateOverlayVisibility();
                    return;
                } else {
                    lostAct.isServerReachable = false;
                    lostAct.updateOverlayVisibility();
                    return;
                }

            case 13:
                RemoteDesktopActivity afterScale = this.activity;
                // 1.01 allows for float drift, so a scale that is near 1 counts as unzoomed. For
                // example, 1.005 resets, while 1.02 keeps the zoom and clamps the pan.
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
                RemoteDesktopActivity ulZoom = this.activity;
                ulZoom.isZoomed = false;
                RemoteDesktopViews vwP = ulZoom.binding;
                // The pivot is the view centre, so scaling grows evenly from the middle. For
                // example, a width of 1080 gives pivotX 540.
                float valW = vwP.videoView.getWidth() / 2.0f;
                ulZoom.binding.videoView.setPivotX(valW);
                RemoteDesktopViews vwPy = ulZoom.binding;
                float valH = vwPy.videoView.getHeight() / 2.0f;
                ulZoom.binding.videoView.setPivotY(valH);
                ulZoom.binding.videoView.setScaleX(ulZoom.zoomScale);
                ulZoom.binding.videoView.setScaleY(ulZoom.zoomScale);
                ulZoom.binding.videoView.setTranslationX(ulZoom.panOffsetX);
                ulZoom.binding.videoView.setTranslationY(ulZoom.panOffsetY);
                return;

            case 16:
                RemoteDesktopActivity lockAlr = this.activity;
                // The dialog is skipped when the activity is going away or controlDialogShown is
                // already set. This run never clears the flag, so the dialog appears at most once
                // until it is reset elsewhere.
                if (lockAlr.isFinishing() || lockAlr.isDestroyed() || lockAlr.controlDialogShown) {
                    return;
                }
                lockAlr.controlDialogShown = true;
                MaterialAlertDialogBuilder alpC = new MaterialAlertDialogBuilder(lockAlr);
                String fmKe = lockAlr.getString(2131821560);
                alpC.setTitle(fmKe);
                String mbOtt = lockAlr.getString(2131821557);
                alpC.setMessage(mbOtt);
                String buKa = lockAlr.getString(2131821558);
                RemoteDesktopDialogListener rc = new RemoteDesktopDialogListener(lockAlr, 0);
                alpC.setPositiveButton(buKa, rc);
                alpC.setNegativeButton(17039360, null);
                alpC.show();
                return;

            case 17:
                this.activity.refreshQualityButtons();
                return;

            case 18:
                // Ancla los botones laterales al centro vertical del borde inicial
                RemoteDesktopActivity srTch = this.activity;
                RemoteDesktopViews dsP5 = srTch.binding;
                // Either button may have non-FrameLayout params. In that case its gravity and
                // margins are left unchanged, but the translations below still apply.
                android.widget.FrameLayout.LayoutParams touchP = dsP5.gestureButton.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams ? (android.widget.FrameLayout.LayoutParams) dsP5.gestureButton.getLayoutParams() : null;
                RemoteDesktopViews dsP6 = srTch.binding;
                android.widget.FrameLayout.LayoutParams tpP = dsP6.touchpadButton.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams ? (android.widget.FrameLayout.LayoutParams) dsP6.touchpadButton.getLayoutParams() : null;
                
                if (touchP != null) {
                    touchP.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
                    touchP.setMarginStart(srTch.dpToPx(6));
                    touchP.bottomMargin = 0;
                    RemoteDesktopViews dsP7 = srTch.binding;
                    dsP7.gestureButton.setLayoutParams(touchP);
                }
                if (tpP != null) {
                    tpP.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
                    tpP.setMarginStart(srTch.dpToPx(6));
                    tpP.bottomMargin = 0;
                    RemoteDesktopViews dsP8 = srTch.binding;
                    dsP8.touchpadButton.setLayoutParams(tpP);
                }
                RemoteDesktopViews dsP9 = srTch.binding;
                dsP9.gestureButton.setTranslationX(srTch.activePointerId);
                RemoteDesktopViews dsPa = srTch.binding;
                // Vertical offset is (max of the two values minus pendingScrollSteps) / 2. For
                // example, max(800, 600) = 800, minus 200, gives 300.
                float mxPArr = (Math.max(srTch.scrollAccumulator, srTch.lastTapAction) - srTch.pendingScrollSteps) / 2.0f;
                dsPa.gestureButton.setTranslationY(mxPArr);
                RemoteDesktopViews dsPb = srTch.binding;
                dsPb.touchpadButton.setTranslationX(srTch.activePointerId);
                RemoteDesktopViews dsPc = srTch.binding;
                float mxPVal = (Math.max(srTch.scrollAccumulator, srTch.lastTapAction) - srTch.pendingScrollSteps) / 2.0f;
                dsPc.touchpadButton.setTranslationY(mxPVal);
                return;

            case 19:
                AudioPlayer playerFlSh = this.activity.audioPlayer;
                // Runs only when a flush is scheduled. The queue is cleared under the player's
                // lock, and notifyAll wakes any thread waiting on that lock so it sees the empty
                // queue.
                if (playerFlSh != null && playerFlSh.flushScheduled.get()) {
                    Object lockB = playerFlSh.lock;
                    synchronized (lockB) {
                        playerFlSh.packets.clear();
                        playerFlSh.bufferedBytes = 0;
                        playerFlSh.flushPending = true;
                        lockB.notifyAll();
                    }
                    return;
                }
                return;

            case 20:
                RemoteDesktopActivity actAudioQ = this.activity;
                if (!actAudioQ.hiFiAudio
                        && actAudioQ.audioPlayer != null
                        && actAudioQ.audioEnabled) {
                    Log.i("RemoteDesktopActivity", "E6: subiendo audio a hi-fi (48k estéreo) por ruta directa");
                    // The player is stopped before it is started again, so two players do not run
                    // at once.
                    actAudioQ.stopStreaming();
                    actAudioQ.startAudioPlayer();
                }
                return;

            case 21:
                RemoteDesktopActivity vcDc = this.activity;
                // Unlike case 8, the delayTask is only cancelled here, so this text stays until
                // another task changes it.
                vcDc.delayHandler.removeCallbacks(vcDc.delayTask);
                RemoteDesktopViews vdVw = vcDc.binding;
                String strEcl = vcDc.getString(2131821552);
                vdVw.connectionStatusOverlay.setText(strEcl);
                RemoteDesktopViews vdClr = vcDc.binding;
                vdClr.connectionStatusOverlay.setTextColor(Color.parseColor("#90CAF9"));
                RemoteDesktopViews vdAr = vcDc.binding;
                vdAr.connectionStatusOverlay.animate().cancel();
                vdAr.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews vdVw1 = vcDc.binding;
                vdVw1.connectionStatusOverlay.setVisibility(0);
                return;

            case 22:
                RemoteDesktopActivity errL = this.activity;
                errL.connectionErrorShown = true;
                RemoteDesktopViews dsMC = errL.binding;
                // The server URL is passed as a format argument to the string resource.
                String urlR = RemoteDesktopActivity.resolveServerUrl(errL);
                String connectingText = errL.getString(2131821555, urlR);
                dsMC.connectionStatusOverlay.setText(connectingText);
                RemoteDesktopViews binDV = errL.binding;
                binDV.connectionStatusOverlay.setTextColor(Color.parseColor("#FFC107"));
                RemoteDesktopViews binBln = errL.binding;
                binBln.connectionStatusOverlay.animate().cancel();
                binBln.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews binVsi = errL.binding;
                binVsi.connectionStatusOverlay.setVisibility(0);
                return;

            default:
                RemoteDesktopActivity homeActv = this.activity;
                homeActv.connectionErrorShown = true;
                RemoteDesktopViews uiBd1 = homeActv.binding;
                String turI = RemoteDesktopActivity.resolveServerUrl(homeActv);
                String l2 = homeActv.getString(2131821554, turI);
                uiBd1.connectionStatusOverlay.setText(l2);
                RemoteDesktopViews uiBd2 = homeActv.binding;
                uiBd2.connectionStatusOverlay.setTextColor(Color.parseColor("#F44336"));
                RemoteDesktopViews overlayViews = homeActv.binding;
                overlayViews.connectionStatusOverlay.animate().cancel();
                overlayViews.connectionStatusOverlay.setAlpha(1.0f);
                RemoteDesktopViews uiBd4 = homeActv.binding;
                uiBd4.connectionStatusOverlay.setVisibility(0);
                RemoteDesktopViews uiBd5 = homeActv.binding;
                uiBd5.loadingSpinner.setVisibility(0);
                // This is the only place shown that turns streamReconnectEnabled off, which disables the
                // reconnect in case 3.
                homeActv.streamReconnectEnabled = false;
                return;
        }
    }
}
