/*
 * Applies a server_info reply to the remote desktop screen. It records whether the host runs
 * Android, picks the input mode once, orders the monitors by preference, and shows the quality
 * button only when more than one physical monitor exists. It then chooses a monitor, whose size
 * sets the stream geometry and resolutionText unless a resolution pair is given. With no monitors
 * at all, the announced resolution alone updates the stream.
 */
package app.remote;

import android.util.Log;

import com.brivaza.app.RemoteDesktopActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.ui.binding.RemoteDesktopViews;

public final class ServerInfoApplier implements Runnable {
    public final RemoteDesktopActivity activity;
    public final String platform;
    public final Object monitors;
    public final kotlin.Pair resolution;
    public final VideoCodec renderTarget;
    public final String preferredMonitorId;

    public ServerInfoApplier(RemoteDesktopActivity remoteDesktopActivity, String platform, List monitors, kotlin.Pair pair, VideoCodec videoCodec, String preferredMonitorId) {
        this.activity = remoteDesktopActivity;
        this.platform = platform;
        this.monitors = monitors;
        this.resolution = pair;
        this.renderTarget = videoCodec;
        this.preferredMonitorId = preferredMonitorId;
    }

    @Override
    public final void run() {
        Object match;
        boolean active = RemoteDesktopActivity.sessionActive;
        String str = this.platform;
        // A null platform makes checkNotNull throw before any state changes.
        Intrinsics.checkNotNull(str);
        RemoteDesktopActivity activity = this.activity;
        activity.getClass();
        // An "android" platform, in any letter case, sets androidHost. Clearing the flag
        // also stops any mouse drag.
        boolean equalsIgnoreCase = str.equalsIgnoreCase("android");
        if (activity.androidHost != equalsIgnoreCase) {
            activity.androidHost = equalsIgnoreCase;
            if (!equalsIgnoreCase) {
                activity.isMouseDragging = false;
            }
            // Overlay visibility is refreshed only when the flag actually changes.
            activity.updateOverlayVisibility();
        }
        // The input mode is set only on the first reply, while inputModeChosen is still false. Later
        // replies leave the mode unchanged.
        if (!activity.inputModeChosen) {
            activity.inputModeChosen = true;
            // Android hosts start in touch mode and other hosts in trackpad mode.
            activity.setInputMode(equalsIgnoreCase ? InputMode.TOUCH : InputMode.TRACKPAD);
        }
        // Later steps use this ordered list, so preference order decides between equal candidates.
        // arrayList keeps only the non-virtual monitors, in the same order.
        List orderByPreference = activity.orderByPreference((List) this.monitors);
        ArrayList arrayList = new ArrayList();
        for (Object obj : orderByPreference) {
            if (!((MonitorInfo) obj).virtual) {
                arrayList.add(obj);
            }
        }
        MonitorStrip monitorStrip = activity.overlayController;
        if (monitorStrip != null) {
            // The strip receives every monitor, including the virtual ones.
            monitorStrip.setMonitors(orderByPreference);
        }
        RemoteDesktopViews remoteDesktopViews = activity.binding;
        if (remoteDesktopViews == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // 8 is View.GONE and 0 is View.VISIBLE. With one physical monitor, the button stays hidden
        // however many virtual monitors exist.
        remoteDesktopViews.qualityButton.setVisibility(arrayList.size() <= 1 ? 8 : 0);
        Iterator it = orderByPreference.iterator();
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            match = it.next();
            // equals is called on each monitor's id, so a null preferredMonitorId matches nothing
            // and the search falls through to the primary monitor.
            if (((MonitorInfo) match).id.equals(this.preferredMonitorId)) {
                break;
            }
        }
        MonitorInfo monitorInfo = (MonitorInfo) match;
        // Without a match on preferredMonitorId, the search for a primary monitor covers physical
        // monitors only, so a virtual monitor flagged primary is not picked at this step.
        if (monitorInfo == null) {
            Object primary;
            Iterator primaryIter = arrayList.iterator();
            while (true) {
                if (!primaryIter.hasNext()) {
                    primary = null;
                    break;
                }
                primary = primaryIter.next();
                if (((MonitorInfo) primary).primary) {
                    break;
                }
            }
            monitorInfo = (MonitorInfo) primary;
            // Fall back to the first physical monitor, then to any monitor.
            if (monitorInfo == null && (monitorInfo = (MonitorInfo) kotlin.collections.CollectionsKt.firstOrNull(arrayList)) == null) {
                monitorInfo = (MonitorInfo) kotlin.collections.CollectionsKt.firstOrNull(orderByPreference);
            }
        }
        VideoCodec videoCodec = this.renderTarget;
        kotlin.Pair pair = this.resolution;
        if (monitorInfo != null) {
            // An announced resolution overrides the monitor's own size. For example, a pair of
            // 1920 and 1080 gives resolutionText "1920x1080".
            int width = pair != null ? ((Number) pair.getFirst()).intValue() : monitorInfo.width;
            int height = pair != null ? ((Number) pair.getSecond()).intValue() : monitorInfo.height;
            // Geometry is updated before resolutionText and selectedMonitorId are stored.
            activity.updateStreamGeometry(videoCodec, width, height);
            activity.resolutionText = width + "x" + height;
            activity.selectedMonitorId = monitorInfo.id;
            MonitorStrip overlayStrip = activity.overlayController;
            if (overlayStrip != null) {
                // The overlay is told which monitor was chosen. Without an overlay, the choice is
                // still kept in selectedMonitorId.
                overlayStrip.selectMonitors(monitorInfo.id);
                return;
            }
            return;
        }
        // This path runs only when the monitor list is empty, so selectedMonitorId is left
        // unchanged. If there is no pair either, the stream is not changed at all.
        if (pair != null) {
            Log.w("RemoteDesktopActivity", "server_info sin monitores; usando resoluci\u00f3n anunciada " + pair.getFirst() + "x" + pair.getSecond());
            activity.updateStreamGeometry(videoCodec, ((Number) pair.getFirst()).intValue(), ((Number) pair.getSecond()).intValue());
            activity.resolutionText = pair.getFirst() + "x" + pair.getSecond();
        }
    }
}
