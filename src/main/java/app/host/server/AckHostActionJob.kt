package app.host.server

import app.remote.AuthSession
import app.remote.AuthorizeResponse
import app.remote.PanelApi
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts the outcome of one host action. Every failure, including network errors and bodies that
 * are not JSON, comes back as a failed Result rather than being thrown.
 */
internal suspend fun PanelApi.ackHostActionJob(
    authSession: AuthSession,
    deviceId: String,
    actionId: String,
    status: String,
    resolution: JSONObject,
    nodeJwt: String
): Result<AuthorizeResponse> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().apply {
            put("status", status)
            put("resolution", resolution)
        }
        val request = Request.Builder()
            .url("${normalizeBaseUrl(authSession.homeBase)}/api/v1/hosts/${URLEncoder.encode(deviceId, "UTF-8")}/actions/${URLEncoder.encode(actionId, "UTF-8")}/ack")
            .apply { addAuthHeaders(this, authSession, deviceId, nodeJwt) }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = client.newCall(request).execute()
        // A missing body becomes "{}" so the error and action lookups below still parse.
        val raw = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            error(JSONObject(raw).optString("error", "host_action_ack_failed"))
        }
        // Accepts the action either wrapped under "action" or as the top-level object itself.
        parseHostAction(JSONObject(raw).optJSONObject("action") ?: JSONObject(raw))
    }
}
