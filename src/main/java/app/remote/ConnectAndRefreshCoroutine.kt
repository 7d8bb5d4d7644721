/*
 * Runs unlinkNode inside the activity's session helper, then switches to the main thread. On
 * success it stores the returned snapshot, refreshes the cloud UI and calls onDone; on failure it
 * shows the error under the given label.
 */
package app.remote

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Unlinks a node within the signed-in session, then updates the UI on the main thread. */
internal suspend fun connectAndRefresh(
    activity: MainActivity,
    host: CloudHostSummary,
    linkId: String,
    label: String,
    onDone: () -> Unit,
    container: LinearLayout,
    button: AlertDialog?,
) {
    // getOrThrow rethrows the unlink failure, so runWithSession's result carries it to onFailure
    // instead of nesting one Result inside another.
    val result = activity.runWithSession { credentials ->
        unlinkNode(activity, host, linkId, credentials).getOrThrow()
    }
    withContext(Dispatchers.Main) {
        result.onSuccess { response ->
            activity.hostLinkSnapshot = response
            activity.refreshCloudUi()
            onDone()
        }.onFailure { error ->
            activity.showMessage(label, error.message ?: error.toString())
        }
    }
}
