package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * After a network change: checks that the host answers and reopens the session on the same route;
 * if it does not answer, shows the host-unreachable notice.
 */
class HostValidationTask(
    private val activity: RemoteDesktopActivity,
    private val reason: String,
    private val host: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.refreshAuthEndpoints()
        withContext(Dispatchers.Main) {
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            if (activity.isServerReachable) {
                activity.closeConnection(reason)
                activity.connect(false)
            } else {
                RemoteUiTask(activity, 22).run()
            }
        }
    }
}
