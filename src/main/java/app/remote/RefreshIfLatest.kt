package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshIfLatest(
    requestId: Long,
    activity: MainActivity,
    nodes: List<CloudHostSummary>,
    session: AuthSession,
) {
    // Node refreshes run off the main thread.
    val refreshed = withContext(Dispatchers.IO) {
        nodeListRefresh(nodes, session, activity)
    }
    // A newer refresh has started meanwhile; drop this result.
    if (requestId != activity.lastPollTime) return
    // Only the latest refresh clears the auto-connect flag and renders.
    activity.isAutoConnecting = false
    activity.renderNodeList(refreshed)
}
