/*
 * Sends one host action through ApiClient with a JSON body holding only the request id. Back on
 * the main thread it shows a status and calls onDone on success, or shows the error message under
 * the label.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends a host action for a node request, then reports the outcome on the main thread. */
internal suspend fun linkNode(
    activity: MainActivity,
    credentials: AuthSession,
    host: CloudHostSummary,
    action: String,
    requestId: String,
    label: String,
    onDone: () -> Unit,
) {
    // The host is addressed by its display name, which is also what goes into the request.
    val normalizedHostRef = MainActivity.hostDisplayName(host)
    val body = JSONObject()
        .put("requestId", requestId)
    val result = ApiClient.sendHostAction(credentials, normalizedHostRef, action, body)
    withContext(Dispatchers.Main) {
        // onDone runs only on success; on failure it is skipped.
        result.onSuccess {
            activity.showStatus(label, action)
            onDone()
        }.onFailure { error ->
            activity.showMessage(label, error.message ?: error.toString())
        }
    }
}
