@file:JvmName("AuthRequests")

package app.remote

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Sign-in and account creation against the panel (no auth header). Both answer with the session
// JSON that ApiClient.parseSession reads. A refusal fails with the server's error code
// (AppStateException, as error() gives); an account that must verify its email first gets no
// tokens, and fails with RetryableAuthException: signing in again works once it is verified.

@JvmName("signIn")
fun signIn(email: String, password: String): Result<AuthSession> =
    authRequest("login", JSONObject().put("email", email).put("password", password), "login_failed")

@JvmName("register")
fun register(email: String, password: String, displayName: String): Result<AuthSession> =
    authRequest(
        "register",
        JSONObject().put("email", email).put("password", password).put("displayName", displayName),
        "register_failed"
    )

private fun authRequest(path: String, payload: JSONObject, defaultError: String): Result<AuthSession> {
    return try {
        val baseUrl = ApiClient.normalizeBaseUrl(System.getProperty("brivaza.panel_url", "https://api.remote-panel.example"))
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/api/v1/auth/$path")
            .post(body)
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val responseText = response.use { it.body?.string() ?: "{}" }
        val json = JSONObject(responseText.ifBlank { "{}" })
        if (!response.isSuccessful) {
            throw AppStateException(json.optString("error", defaultError))
        }
        if (!json.has("accessToken")) {
            throw RetryableAuthException(json.optString("status", "verification_pending"))
        }
        Result.success(ApiClient.parseSession(baseUrl, json))
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
