/*
 * Sends an authenticated DELETE for one link on one node and parses the reply into a
 * CloudNodeLinkSnapshot. Every error is caught by runCatching and returned as a failed Result.
 */
package app.remote

import com.brivaza.app.MainActivity
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/** Removes a link from a node and returns the updated host snapshot. */
internal suspend fun unlinkNode(
    activity: MainActivity,
    host: CloudHostSummary,
    linkId: String,
    credentials: AuthSession,
): Result<CloudNodeLinkSnapshot> {
    val hostRef = MainActivity.hostDisplayName(host)
    return runCatching {
        // Both the host reference and the link id are URL-encoded as separate path segments.
        val request = Request.Builder()
            .url("${ApiClient.normalizeBaseUrl(credentials.backendUrl)}/api/v1/nodes/${URLEncoder.encode(hostRef, "UTF-8")}/links/${URLEncoder.encode(linkId, "UTF-8")}")
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .delete()
            .build()
        val response = ApiClient.client.newCall(request).execute()
        // An empty body parses as an empty object, so a failure without a body reports
        // node_unlink_failed.
        val json = JSONObject(response.body?.string() ?: "{}")
        if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "node_unlink_failed"))
        // Uses the nested "snapshot" object when it is present, otherwise the whole reply, so both
        // response shapes parse.
        ApiClient.parseHostDetail(hostRef, json.optJSONObject("snapshot") ?: json)
    }
}
