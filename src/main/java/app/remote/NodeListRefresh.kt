/*
 * Refreshes every node's status concurrently and returns the surviving nodes in their original
 * order.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun nodeListRefresh(
    nodes: List<CloudHostSummary>,
    session: AuthSession,
    activity: MainActivity,
): List<CloudHostSummary> {
    // Inside `coroutineScope`, one refresh that throws cancels the others and rethrows to the
    // caller.
    return coroutineScope {
        nodes.map { node ->
            async { activity.refreshCloudNodeStatus(session, node) }
        }.awaitAll()
            // A node the panel no longer lists is dropped
            .filterNotNull()
    }
}
