/*
 * Suspend callback that calls reconnectRoute with the activity and host. The route it passes is
 * the activity's connectUrl, or the host when connectUrl is null.
 */
package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * After a network change: reconnectRoute tries the preferred route and the current one; with no
 * other route, showScreenReadyFallback reopens the session on the same one or says the host does not answer.
 */
class HostValidationTask(
    private val activity: RemoteDesktopActivity,
    @Suppress("UNUSED_PARAMETER") reason: String,
    private val host: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = reconnectRoute(activity, host, activity.connectUrl ?: host)
}
