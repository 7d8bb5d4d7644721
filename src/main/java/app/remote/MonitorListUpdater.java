/*
 * Applies a monitor list from the remote host to the remote desktop screen. The monitors are
 * reordered by the activity's preference and the full list is handed to the overlay strip. The
 * quality button is shown only when more than one non-virtual monitor exists. When a non-empty
 * monitor id is given, it becomes the selected monitor, and the stream geometry and resolution
 * text are set from that monitor or from an explicit size override.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.binding.RemoteDesktopViews;
import kotlin.jvm.internal.Intrinsics;

public final class MonitorListUpdater implements Runnable {
    public final RemoteDesktopActivity activity;
    public final String monitorId;
    public final ArrayList monitors;
    /**
     * When this is non-null, its first and second values replace the monitor's width and height.
     */
    public final kotlin.Pair sizeOverride;
    public final VideoCodec surface;

    public MonitorListUpdater(RemoteDesktopActivity remoteDesktopActivity, ArrayList arrayList, String str, kotlin.Pair sizeOverride, VideoCodec videoCodec) {
        this.activity = remoteDesktopActivity;
        this.monitors = arrayList;
        this.monitorId = str;
        this.sizeOverride = sizeOverride;
        this.surface = videoCodec;
    }

    @Override
    public final void run() {
        int i;
        boolean z = RemoteDesktopActivity.sessionActive;
        // Both the strip and the id lookup below use this reordered list, not the list as
        // received.
        List<MonitorInfo> orderByPreference = this.activity.orderByPreference(this.monitors);

        ArrayList visible = new ArrayList();
        Iterator iterator = orderByPreference.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Virtual monitors are left out only of the count that decides the button's
            // visibility. The strip still receives them.
            if (!((MonitorInfo) next).virtual) {
                visible.add(next);
            }
        }
        MonitorStrip monitorStrip = this.activity.overlayController;
        if (monitorStrip != null) {
            monitorStrip.setMonitors(orderByPreference);
        }

        RemoteDesktopViews remoteDesktopBinding = this.activity.binding;
        // binding must be initialised before this runnable runs; otherwise this throws instead of
        // updating the screen.
        if (remoteDesktopBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // 0 and 8 are View.VISIBLE and View.GONE. With one real monitor plus one virtual monitor
        // the count is 1, so the button is hidden.
        boolean multipleMonitors = visible.size() > 1;
        if (multipleMonitors) {
            i = 0;
        } else {
            i = 8;
        }
        remoteDesktopBinding.qualityButton.setVisibility(i);
        String str = this.monitorId;
        // A null id throws NullPointerException here. An empty id skips selection and leaves the
        // geometry untouched.
        Intrinsics.checkNotNull(str);
        if (str.length() > 0) {
            this.activity.selectedMonitorId = this.monitorId;
            MonitorStrip overlayStrip = this.activity.overlayController;
            if (overlayStrip != null) {
                overlayStrip.selectMonitors(this.monitorId);
            }
            Iterator preferredIter = orderByPreference.iterator();

            Object monitorInfo = null;
            // The first monitor in preference order whose id matches is chosen, which matters if
            // ids repeat.
            while (preferredIter.hasNext()) {
                Object next = preferredIter.next();
                if (((MonitorInfo) next).id.equals(this.monitorId)) {
                    monitorInfo = next;
                    break;
                }
            }
            MonitorInfo selectedMonitor = (MonitorInfo) monitorInfo;
            // An id not in the list still updates selectedMonitorId and the strip selection but leaves
            // geometry unchanged.
            if (selectedMonitor != null) {
                kotlin.Pair sizeOverride = this.sizeOverride;
                int width;
                // An override replaces both dimensions. With an override of 1280 and 720,
                // resolutionText becomes "1280x720" whatever the monitor's own size.
                if (sizeOverride != null) {
                    width = ((Number) sizeOverride.getFirst()).intValue();
                } else {
                    width = selectedMonitor.width;
                }
                int height;
                if (sizeOverride != null) {
                    height = ((Number) sizeOverride.getSecond()).intValue();
                } else {
                    height = selectedMonitor.height;
                }

                // Geometry is pushed to the codec before resolutionText changes, so both always
                // describe the same width and height.
                this.activity.updateStreamGeometry(this.surface, width, height);
                RemoteDesktopActivity remoteDesktopActivity = this.activity;
                remoteDesktopActivity.resolutionText = width + "x" + height;
            }
        }
    }
}
