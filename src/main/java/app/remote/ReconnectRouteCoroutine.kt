/*
 * Uses the activity's isClosing flag to block overlapping attempts, refreshes the auth endpoints,
 * and tries resolveHost on the activity's preferred route and then on preferredHost. If the flag
 * is already set, there is no auth host, or neither route resolves, the fallback screen is shown
 * on the main thread.
 */
package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tries the preferred route and then the given one; shows the fallback when neither connects. */
internal suspend fun reconnectRoute(activity: RemoteDesktopActivity, pendingHost: String, preferredHost: String) {
    if (activity.isClosing || activity.authHost == null) {
        withContext(Dispatchers.Main) {
            activity.showScreenReadyFallback(pendingHost)
        }
        return
    }
    // The flag is cleared in finally, so the early returns and any exception still release it.
    activity.isClosing = true
    try {
        activity.refreshAuthEndpoints()
        val pending = activity.preferredRoute()
        if (activity.resolveHost(pending, pendingHost)) return
        // When the two routes are equal, the second identical attempt is skipped.
        if (pending != preferredHost) {
            if (activity.resolveHost(preferredHost, pendingHost)) return
        }
    } finally {
        activity.isClosing = false
    }
    withContext(Dispatchers.Main) {
        activity.showScreenReadyFallback(pendingHost)
    }
}
