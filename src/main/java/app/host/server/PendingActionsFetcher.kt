package app.host.server

import app.remote.AuthSession
import app.remote.CloudHostPendingAction
import app.remote.PanelApi
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches queued host actions. The limit is clamped to 1..25, so 0 asks for 1 and 100 asks for 25.
 */
internal suspend fun PanelApi.fetchPendingActions(
    authSession: AuthSession,
    deviceId: String,
    nodeJwt: String,
    limit: Int
): Result<List<CloudHostPendingAction>> = withContext(Dispatchers.IO) {
    runCatching {
        val request = Request.Builder()
            .url("${normalizeBaseUrl(authSession.homeBase)}/api/v1/hosts/${URLEncoder.encode(deviceId, "UTF-8")}/actions/pending?limit=${limit.coerceIn(1, 25)}")
            .apply { addAuthHeaders(this, authSession, deviceId, nodeJwt) }
            .build()
        val response = client.newCall(request).execute()
        val raw = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            error(JSONObject(raw).optString("error", "host_actions_failed"))
        }
        val array = JSONObject(raw).optJSONArray("actions") ?: JSONArray()
        buildList {
            for (i in 0 until array.length()) {
                // Entries that are not objects, or that lack an id or action type, are skipped
                // rather than failing the whole fetch.
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id", "").trim()
                // Reads "action_type" first and falls back to "actionType". A missing payload
                // becomes an empty object.
                val actionType = item.optString("action_type", item.optString("actionType", "")).trim()
                if (id.isBlank() || actionType.isBlank()) continue
                add(
                    CloudHostPendingAction(
                        id,
                        actionType,
                        item.optJSONObject("payload") ?: JSONObject()
                    )
                )
            }
        }
    }
}
