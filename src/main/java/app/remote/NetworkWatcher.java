/*
 * Network callback that keeps RemoteDesktopActivity.activeNetwork in step with the system's active
 * network, and queues a status message when a tracked network is replaced or lost.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import android.net.ConnectivityManager;
import android.net.Network;

import com.brivaza.app.RemoteDesktopActivity;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final RemoteDesktopActivity activity;

    public NetworkWatcher(RemoteDesktopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        Network activeNetwork;
        Intrinsics.checkNotNullParameter(network, "network");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        ConnectivityManager connectivityManager = remoteDesktopActivity.connectivityManager;
        // This branch runs when no ConnectivityManager or active network is known, or when the
        // available network is itself the active one; in that case the available network is
        // tracked.
        if (connectivityManager == null || (activeNetwork = connectivityManager.getActiveNetwork()) == null || activeNetwork.equals(network)) {
            Network trackedNetwork = remoteDesktopActivity.activeNetwork;
            if (trackedNetwork == null) {
                // The first network tracked sets the field without a status message, and only a
                // switch from one network to another is reported.
                remoteDesktopActivity.activeNetwork = network;
                return;
            } else {
                if (Intrinsics.areEqual(trackedNetwork, network)) {
                    return;
                }
                remoteDesktopActivity.activeNetwork = network;
                remoteDesktopActivity.queueStatusUpdate("active network changed");
                return;
            }
        }
        // A different network is active, so that one is tracked instead of the new arrival, with
        // no status message.
        if (Intrinsics.areEqual(remoteDesktopActivity.activeNetwork, activeNetwork)) {
            return;
        }
        remoteDesktopActivity.activeNetwork = activeNetwork;
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // Losing a network other than the tracked one changes nothing.
        if (Intrinsics.areEqual(remoteDesktopActivity.activeNetwork, network)) {
            ConnectivityManager connectivityManager = remoteDesktopActivity.connectivityManager;
            Network activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
            // The system may still report the lost network as active, so it is cleared; the field
            // then never holds the lost network, and the message says the network was lost.
            if (activeNetwork != null && activeNetwork.equals(network)) {
                activeNetwork = null;
            }
            remoteDesktopActivity.activeNetwork = activeNetwork;
            remoteDesktopActivity.queueStatusUpdate(activeNetwork != null ? "active network changed" : "active network lost");
        }
    }
}
