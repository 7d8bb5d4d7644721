/*
 * Performs a blocking, bearer-authenticated GET of a node's recent activity through the activity's
 * HTTP client. `MainActivity.parseActivityEvents` turns the JSON into events; any network, parse
 * or HTTP error becomes a failed `Result`.
 */
package app.remote

import com.brivaza.app.MainActivity
import java.net.URLEncoder
import kotlin.math.max
import kotlin.math.min
import okhttp3.Request
import org.json.JSONObject

internal fun nodeActivityFetch(
    activity: MainActivity,
    session: AuthSession,
    nodeId: String,
): Result<List<CloudNodeActivityEvent>> {
    return runCatching {
        // The value 12 is clamped into 1..50, so the limit is always 12.
        val limit = min(50, max(1, 12))
        val request = Request.Builder()
            .url(
                "${MainActivity.stripTrailingSlash(session.backendUrl)}/api/v1/nodes/" +
                    "${URLEncoder.encode(nodeId, "UTF-8")}/activity" +
                    "?limit=${URLEncoder.encode(limit.toString(), "UTF-8")}",
            )
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()
        activity.httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: "{}"
            val json = JSONObject(raw)
            if (!response.isSuccessful) {
                // A non-2xx reply fails with the server's "error" string, or
                // "node_activity_failed".
                error(json.optString("error", "node_activity_failed"))
            }
            MainActivity.parseActivityEvents(json)
        }
    }
}
