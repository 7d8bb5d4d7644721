/*
 * A suspend function object that reruns MonitorInfoFetcher for the stored server URL. With no URL
 * it does nothing, and a null token is sent as an empty string.
 */
package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** virtual_monitor_ready: reads /api/info again to show the new monitor. */
class MonitorSyncCoroutine(
    private val activity: RemoteDesktopActivity,
    private val serverUrl: String?,
    private val token: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val url = serverUrl ?: return
        MonitorInfoFetcher(activity, url, token ?: "", null).invokeSuspend(Unit)
    }
}
