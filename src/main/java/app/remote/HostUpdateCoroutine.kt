/*
 * Renames a cloud host by sending a PATCH with the trimmed label to the backend's node endpoint,
 * using the session's bearer token. The request and the parsing both run inside runCatching on the
 * caller's dispatcher, so network, HTTP and JSON errors all become a failure result. The result is
 * then handled on main, which logs, toasts and refreshes the host list in both outcomes.
 */
package app.remote

import android.widget.Toast
import com.brivaza.app.MainActivity
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun hostUpdateCoroutine(
    authSession: AuthSession,
    activity: MainActivity,
    host: CloudHostSummary,
    label: String,
) {
    // The display name is used as the node id in the path and is URL-encoded below.
    val nodeId = MainActivity.hostDisplayName(host)
    val result = runCatching {
        val body = JSONObject().apply {
            put("label", label.trim())
        }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(ApiClient.normalizeBaseUrl(authSession.backendUrl) + "/api/v1/nodes/" + URLEncoder.encode(nodeId, "UTF-8"))
            .header("Authorization", "Bearer " + authSession.accessToken)
            .patch(body)
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val responseBody = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            // The toast shows the server's "error" field, or "update_host_failed" when the field
            // is absent. A non-JSON error body makes JSONObject throw instead, and runCatching
            // catches that too.
            throw IllegalStateException(JSONObject(responseBody).optString("error", "update_host_failed"))
        }
        val payload = JSONObject(responseBody)
        // Accepts the node under either "node" or "host", then takes the first non-null name field
        // in order, falling back to "Host".
        val node = payload.optJSONObject("node") ?: payload.optJSONObject("host") ?: JSONObject()
        ApiClient.stringOrNull(node.opt("label"))
            ?: ApiClient.stringOrNull(node.opt("name"))
            ?: ApiClient.stringOrNull(node.opt("hostname"))
            ?: ApiClient.stringOrNull(node.opt("host_public_id"))
            ?: ApiClient.stringOrNull(node.opt("nodeId"))
            ?: "Host"
    }
    withContext(Dispatchers.Main) {
        result.fold(
            onSuccess = { updatedLabel ->
                activity.log("✓ Host label updated")
                Toast.makeText(activity, "Host label updated: " + updatedLabel, Toast.LENGTH_SHORT).show()
                activity.refreshHosts(true)
            },
            onFailure = { error ->
                val failure = error.message ?: error.toString()
                activity.log("✗ Host label update failed: " + failure)
                Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show()
                activity.refreshHosts(true)
            },
        )
    }
}
