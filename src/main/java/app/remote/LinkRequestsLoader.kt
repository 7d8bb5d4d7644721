/*
 * Fetches a node's link requests with the session's bearer token and parses the JSON reply into a
 * snapshot. Any exception from the call, the status check or parsing becomes a failed Result.
 */
package app.remote

import com.brivaza.app.MainActivity
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

class LinkRequestsLoader(private val activity: MainActivity, private val credentials: AuthSession, private val nodeId: String) {
    suspend fun load(): Result<LinkRequestSnapshot> = runCatching {
        val request = Request.Builder()
            .url("${MainActivity.stripTrailingSlash(credentials.backendUrl)}/api/v1/nodes/${URLEncoder.encode(nodeId, Charsets.UTF_8.name())}/link-requests")
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .build()
        val response = activity.httpClient.newCall(request).execute()
        // A missing body is read as an empty JSON object, so the parse below still runs.
        val text = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            // The server's "error" field becomes the failure message, with a fixed fallback code
            // when it is absent.
            error(JSONObject(text).optString("error", "node_link_requests_failed"))
        }
        MainActivity.parseRequestSnapshot(nodeId, JSONObject(text))
    }
}
