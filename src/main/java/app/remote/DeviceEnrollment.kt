/*
 * Sends an enrolment code to the panel's enroll endpoint and turns the reply into a session with
 * `PanelApi.parseSession`. The panel base URL comes from the brivaza.panel_url system property,
 * with a fixed fallback. The resulting `Result`, success or any failure, is handed to
 * `handleDeviceEnrollResult` on the main thread; the `DeviceEnrollment` class wraps the same call
 * as a suspend block that Java can launch.
 */
package app.remote

import android.os.Build
import com.brivaza.app.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun deviceEnrollment(activity: MainActivity, code: String) {
    val result = runCatching {
        val payload = JSONObject().apply {
            // The code is trimmed, so pasted surrounding whitespace does not reach the server.
            put("code", code.trim())
            // deviceName is left out entirely when Build.MODEL is null or blank.
            Build.MODEL?.takeIf { it.isNotBlank() }?.let { put("deviceName", it) }
            put("platform", "android")
        }
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${PanelApi.normalizeBaseUrl(System.getProperty("brivaza.panel_url", "https://api.remote-panel.example"))}/api/v1/devices/enroll")
            .post(body)
            .build()
        PanelApi.client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: "{}"
            val json = JSONObject(raw)
            // A non-2xx reply fails with the server's "error" string, or "enroll_failed".
            if (!response.isSuccessful) error(json.optString("error", "enroll_failed"))
            PanelApi.parseSession(PanelApi.normalizeBaseUrl(System.getProperty("brivaza.panel_url", "https://api.remote-panel.example")), json)
        }
    }
    // The blocking call above runs on whatever dispatcher the caller uses; only this handoff
    // switches to Main.
    withContext(Dispatchers.Main) { activity.handleDeviceEnrollResult(result) }
}

// Java launches the enrolment as a coroutine block: new DeviceEnrollment(activity, code, null).
class DeviceEnrollment(private val activity: MainActivity, private val code: String, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = deviceEnrollment(activity, code)
}

// For Java, which gets a Kotlin Result boxed: its value, or its exception when it failed.
fun resultValueOrException(boxed: Any?): Any? = (boxed as Result<*>).getOrElse { it }
