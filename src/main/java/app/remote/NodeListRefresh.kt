package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun nodeListRefresh(
    nodes: List<CloudNodeSummary>,
    session: NodeCredentials,
    activity: MainActivity,
): List<CloudNodeSummary> {
    // Output keeps input order; one failed refresh cancels the rest and rethrows.
    return coroutineScope {
        nodes.map { node ->
            async { activity.refreshCloudNodeStatus(session, node) }
        }.awaitAll()
    }
}
