package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun syncNodesTask(
    activity: MainActivity,
    host: CloudHostSummary,
    cloudHostId: String,
) {
    // The connect runs inside the activity's session wrapper.
    val result = activity.runWithSession { session ->
        activity.connectToCloudHost(cloudHostId, session)
    }
    // Failures reach the activity too, on the main thread.
    withContext(Dispatchers.Main) { activity.handleCloudHostConnect(host, result) }
}
