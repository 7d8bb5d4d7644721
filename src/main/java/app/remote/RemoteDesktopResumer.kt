package app.remote

import com.brivaza.app.RemoteDesktopActivity

/**
 * Suspends until [RemoteDesktopActivity.refreshAuthEndpoints] has completed for
 * the activity.
 */
private class RemoteDesktopResumer(
    private val activity: RemoteDesktopActivity,
) {
    suspend operator fun invoke() {
        // Returns only after the refresh completes; its exceptions reach the caller.
        RemoteDesktopActivity.refreshAuthEndpoints(activity)
    }
}
