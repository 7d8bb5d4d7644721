/*
 * Wraps a call to the activity's auth-endpoint refresh as a suspend lambda on a CoroutineScope, so
 * it can serve as a coroutine body.
 */
package app.remote

import com.brivaza.app.RemoteDesktopActivity

/**
 * Suspends until [RemoteDesktopActivity.refreshAuthEndpoints] has completed for
 * the activity.
 */
class RemoteDesktopResumer(
    private val activity: RemoteDesktopActivity,
    @Suppress("UNUSED_PARAMETER") continuation: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, and the continuation is never stored.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        RemoteDesktopActivity.refreshAuthEndpoints(activity)
    }
}
