/*
 * Performs a blocking, bearer-authenticated GET of a node's emitter controls and parses the reply
 * with `MainActivity.parseEmitterControls`. Network, JSON and HTTP errors all come back as a
 * failed `Result`, so callers must run it off the main thread.
 */
package app.remote

import com.brivaza.app.MainActivity
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal fun nodeEmitterControlsFetch(
    activity: MainActivity,
    session: AuthSession,
    nodeId: String,
): Result<EmitterControls> {
    return runCatching {
        val request = Request.Builder()
            .url(
                "${MainActivity.stripTrailingSlash(session.backendUrl)}/api/v1/nodes/" +
                    "${URLEncoder.encode(nodeId, "UTF-8")}/emitter-controls",
            )
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()
        activity.httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: "{}"
            val json = JSONObject(raw)
            if (!response.isSuccessful) {
                // A non-2xx reply fails with the server's "error" string, or
                // "node_emitter_controls_failed".
                error(json.optString("error", "node_emitter_controls_failed"))
            }
            MainActivity.parseEmitterControls(json)
        }
    }
}
