/*
 * Refreshes the activity's auth endpoints and resolves a host again, using the activity's own
 * fallbackHost when it is non-blank.
 */
package app.remote

import com.brivaza.app.RemoteDesktopActivity

internal class RouteRetryJob(
    private val activity: RemoteDesktopActivity,
    private val fallbackHost: String,
    private val retryCount: Int
) {
    suspend fun run() {
        try {
            RemoteDesktopActivity.refreshAuthEndpoints(activity)
            val target = activity.fallbackHost?.takeIf { it.isNotBlank() } ?: fallbackHost
            RemoteDesktopActivity.resolveHost(
                activity,
                target,
                "direct route unstable after $retryCount reconnects"
            )
        } finally {
            // Runs in finally so isClosing is cleared even if the refresh or the resolve throws.
            activity.isClosing = false
        }
    }
}
