/*
 * Requests a node's links with the session's bearer token and parses the reply into a link
 * snapshot. Network, HTTP and JSON errors all end up as a failed Result through runCatching.
 */
package app.remote

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

class NodeLinksLoader(private val credentials: AuthSession, private val nodeId: String) {
    suspend fun load(): Result<app.remote.CloudNodeLinkSnapshot> = runCatching {
        val request = Request.Builder()
            .url("${ApiClient.normalizeBaseUrl(credentials.backendUrl)}/api/v1/nodes/${URLEncoder.encode(nodeId, Charsets.UTF_8.name())}/links")
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val text = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            // Used only when the error body has no "error" field.
            error(JSONObject(text).optString("error", "node_links_failed"))
        }
        ApiClient.parseHostDetail(nodeId, JSONObject(text))
    }
}
