/*
 * Asks the panel to wake a host by POSTing an empty JSON object, with the device token as bearer,
 * and turns the reply into a CloudWakeResult. Statuses 200, 202 and 409 yield results; any other
 * status or thrown exception becomes a failed Result through runCatching.
 */
package app.remote

import com.brivaza.app.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

internal class WakeHostCall(
    private val activity: MainActivity,
    private val hostId: CloudHostSummary,
) {
    suspend operator fun invoke(hostCredentials: AuthSession): Result<CloudWakeResult> {
        val host = MainActivity.hostDisplayName(hostId)
        return runCatching {
            val baseUrl = ApiClient.normalizeBaseUrl(hostCredentials.panelUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/hosts/${URLEncoder.encode(host, "UTF-8")}/wake")
                .header("Authorization", "Bearer ${hostCredentials.deviceToken}")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiClient.client.newCall(request).execute()
            // A missing body parses as an empty object, so the optString defaults below apply; a
            // non-JSON body throws and becomes a failure.
            val body = JSONObject(response.body?.string() ?: "{}")
            if (response.code == 200 || response.code == 202) {
                // When the body has no state, 200 gives already_online and 202 gives
                // wake_dispatched.
                CloudWakeResult(
                    8, body.optString("state", if (response.code == 200) "already_online" else "wake_dispatched"),
                    ApiClient.stringOrNull(body.opt("via")),
                    ApiClient.stringOrNull(body.opt("actionId")), null,
                )
            } else if (response.code == 409) {
                // A 409 reports the error code in the state slot.
                CloudWakeResult(
                    6, body.optString("error", "no_wake_relay"),
                    null, null, ApiClient.stringOrNull(body.opt("message")),
                )
            } else {
                error(body.optString("error", "wake_failed"))
            }
        }
    }
}
