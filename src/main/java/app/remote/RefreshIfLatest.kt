package app.remote

import androidx.lifecycle.lifecycleScope
import app.remote.RemoteHostUi.Companion.filterAndDisplayHostList
import app.remote.RemoteHostUi.Companion.renderNodeList
import kotlinx.coroutines.launch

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
    if (requestId != activity.hostListRequestId) return
    // Only the latest refresh clears the auto-connect flag and renders.
    activity.isAutoConnecting = false
    activity.renderNodeList(refreshed)
}

/**
 * MainActivity.refreshSession: the account's nodes from the panel again. force reads the list anew;
 * otherwise the listed nodes are refreshed. Only the newest refresh renders.
 */
fun refreshSession(activity: MainActivity, force: Boolean) {
    val requestId = activity.hostListRequestId + 1
    activity.hostListRequestId = requestId
    activity.lifecycleScope.launch {
        val session = activity.getAuthSessionStore().currentSession() ?: return@launch
        val listed = activity.hostList
        val nodes = if (force || listed.isEmpty()) withContext(Dispatchers.IO) { ApiClient.fetchNodes(session) } else Result.success(listed)
        nodes.mapCatching { refreshIfLatest(requestId, activity, it, session) }.onFailure {
            if (requestId == activity.hostListRequestId) activity.filterAndDisplayHostList(it.message, activity.hostList)
        }
    }
}
