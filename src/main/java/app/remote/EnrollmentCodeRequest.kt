package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

// Requests a new enrollment code from the server and hands the result
// to the activity on the main thread.
class EnrollmentCodeRequest(
    private val activity: MainActivity,
    private val credentials: AuthSession
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every error, whether network or JSON, becomes a failed Result, so the activity always
        // gets an answer.
        // An expired token is refreshed once and the request sent again.
        val result = activity.runWithSession { credentials ->
            val baseUrl = ApiClient.normalizeBaseUrl(credentials.baseUrl)
            val body = "{}".toRequestBody("application/json".toMediaType())
            val httpClient = ApiClient.client
            val request = Request.Builder()
                .url("$baseUrl/api/v1/enrollment-codes")
                .header("Authorization", "Bearer ${credentials.accessToken}")
                .post(body)
                .build()
            val response = httpClient.newCall(request).execute()
            // A missing body counts as an empty JSON object
            val rawBody = response.body?.string() ?: "{}"
            // The server's error field becomes the message. A non-JSON error body throws while
            // parsing and still ends as a failure.
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    JSONObject(rawBody).optString("error", "enrollment_code_failed")
                )
            }
            val json = JSONObject(rawBody)
            val code = ApiClient.stringOrNull(json.opt("code"))
                ?: throw IllegalStateException("enrollment_code_missing")
            // Both key spellings are accepted. If neither is present, a URL is built with the code
            // URL-encoded.
            val enrollUrl = ApiClient.stringOrNull(json.opt("enrollUrl"))
                ?: ApiClient.stringOrNull(json.opt("enroll_url"))
                ?: "https://app.remotehost.example/enroll?code=${URLEncoder.encode(code, "UTF-8")}"
            EnrollmentCode(code, enrollUrl, ApiClient.toIsoInstant(json.opt("expiresAt") ?: json.opt("expires_at")))
        }
        // Reached on success and failure alike.
        withContext(Dispatchers.Main, EnrollmentResultUpdate(activity, result))
    }
}
