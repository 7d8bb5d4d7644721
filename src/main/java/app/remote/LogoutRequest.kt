/*
 * Runs as a coroutine body that posts the session's refresh token as JSON to the logout endpoint,
 * then on the main thread clears local mode state and reloads the profiles. The local cleanup runs
 * whether the request succeeds, fails or throws, so a dropped connection never blocks signing out
 * on the device.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Sends the logout request with the refresh token, ignoring its outcome,
// then updates the activity on the main thread.
class LogoutRequest(
    private val activity: MainActivity,
    private val credentials: AuthSession
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = try {
            val baseUrl = ApiClient.normalizeBaseUrl(credentials.baseUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/auth/logout")
                .post(
                    JSONObject()
                        .put("refreshToken", credentials.refreshToken)
                        .toString()
                        .toRequestBody("application/json".toMediaType())
                )
                .build()
            val httpClient = ApiClient.client
            // The response is closed unread, so any HTTP status, even an error, ends as success
            // here; only a thrown exception becomes a failure.
            httpClient.newCall(request).execute().close()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        withContext(Dispatchers.Main) { activity.clearLocalModeState(); activity.refreshProfiles(true) }
    }
}
