/*
 * Sends an authenticated POST to the backend's reboot endpoint for one host, with the boot entry
 * id as the JSON body, and maps the status code to a CloudWakeResult. Network, parse and
 * unexpected-status errors are all caught by runCatching and returned as a failed Result rather
 * than thrown.
 */
package app.remote

import com.brivaza.app.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

/** Asks the backend to reboot a host into the given boot entry. */
internal suspend fun rebootHost(
    activity: MainActivity,
    host: CloudHostSummary,
    entry: NodeBootEntry,
    credentials: AuthSession,
): Result<CloudWakeResult> {
    val hostRef = MainActivity.hostDisplayName(host)
    val entryId = entry.id
    return runCatching {
        val body = JSONObject().put("entryId", entryId).toString()
        // The host reference is URL-encoded so that spaces or slashes in a display name stay
        // inside a single path segment.
        val request = Request.Builder()
            .url("${ApiClient.normalizeBaseUrl(credentials.backendUrl)}/api/v1/hosts/${URLEncoder.encode(hostRef, "UTF-8")}/reboot")
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // execute is a blocking call that waits for the whole response on the calling thread.
        val response = ApiClient.client.newCall(request).execute()
        // A missing body becomes an empty object, so the optString defaults below apply; a body
        // that is not JSON throws inside runCatching.
        val json = JSONObject(response.body?.string() ?: "{}")
        // Both 200 and 202 count as dispatched. A 409 still yields a successful result, carrying
        // the server's error code and optional message.
        when (response.code) {
            200, 202 -> CloudWakeResult(14, json.optString("state", "reboot_dispatched"), null, null, null)
            409 -> CloudWakeResult(6, json.optString("error", "host_offline"), null, null, ApiClient.stringOrNull(json.opt("message")))
            else -> throw IllegalStateException(json.optString("error", "reboot_failed"))
        }
    }
}
