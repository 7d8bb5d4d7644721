package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlinx.coroutines.delay

/** Waits, then moves to the preferred route when auto reconnect is on and that route differs from the current one. */
internal suspend fun routeWait(delayMs: Long, activity: RemoteDesktopActivity) {
    delay(delayMs)
    // Rechecked after the delay, since auto reconnect may have been turned off or another switch
    // started meanwhile.
    if (!activity.autoReconnect || activity.isClosing) return
    activity.isClosing = true
    try {
        activity.refreshAuthEndpoints()
        val preferred = activity.preferredRoute()
        // No move when there is no preferred route or it is already the current host.
        if (!preferred.isNullOrBlank() && !activity.isSameHost(preferred)) {
            activity.resolveHost(preferred, reason = "preferred route available")
        }
    } finally {
        activity.isClosing = false
    }
}
