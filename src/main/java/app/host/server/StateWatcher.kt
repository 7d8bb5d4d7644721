/*
 * Polls the running server once a second and writes one status line to the activity.
 */
package app.host.server

import com.brivaza.app.R
import com.brivaza.app.host.HostActivity
import kotlinx.coroutines.delay

/**
 * While the screen is shared, refreshes the state every second: connected viewers and, with the
 * relay, whether the control channel is connected.
 */
suspend fun StateWatcher(activity: HostActivity) {
    // The loop ends when hosting stops or the server is gone.
    while (activity.isHosting) {
        val server = activity.hostServer ?: return
        val devices = server.sessionsByDevice.size
        // The viewer count takes priority: with 2 devices, the viewers text shows 2 even while the
        // relay is reconnecting. The relay-connecting text needs a relay client without a control
        // connection.
        val status = when {
            devices > 0 -> activity.getString(R.string.host_status_viewers, devices)
            activity.relayClient != null && !server.controlConnected -> activity.getString(R.string.host_status_relay_connecting)
            else -> activity.getString(R.string.status_hosting)
        }
        activity.setStatus(status, true)
        delay(1000)
    }
}
