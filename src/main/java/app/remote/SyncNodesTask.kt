package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Launchable suspend block that connects to one cloud host through `runWithSession` on the
 * caller's dispatcher, then passes the host and the result to `handleCloudHostConnect` on the main
 * thread.
 */
internal class SyncNodesTask(
    private val activity: MainActivity,
    private val host: CloudHostSummary,
    private val cloudHostId: String,
) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
    val result = activity.runWithSession { session ->
        activity.connectToCloudHost(cloudHostId, session)
    }
    withContext(Dispatchers.Main) { activity.handleCloudHostConnect(host, result) }
} }
