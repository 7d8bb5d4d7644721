/*
 * Asks the panel to send a password-reset mail for a trimmed email, then reports the outcome on
 * the main thread. On success it toasts and returns to the login screen with the email filled in.
 * On failure it picks a toast text depending on the kind of error. `ForgotPasswordRequest` wraps
 * this private function so Java can launch it as a coroutine block.
 */
package app.remote

import com.brivaza.app.AuthActivity
import com.brivaza.app.R
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun forgotPasswordRequest(email: String, activity: AuthActivity) {
    val result = runCatching {
        val payload = JSONObject().apply { put("email", email.trim()) }
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${PanelApi.normalizeBaseUrl(System.getProperty("brivaza.panel_url", "https://api.remote-panel.example"))}/api/v1/auth/forgot-password")
            .post(body)
            .build()
        PanelApi.client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string()?.ifBlank { null } ?: "{}")
            // The thrown message becomes the failure text shown at the else branch below.
            if (!response.isSuccessful) error(json.optString("error", "forgot_password_failed"))
        }
    }
    withContext(Dispatchers.Main) {
        result.fold(
            onSuccess = {
                activity.showToast(activity.getString(R.string.remote_forgot_password_sent))
                activity.showLogin(email.trim())
            },
            onFailure = {
                activity.showToast(
                    if (it is IOException) {
                        // Any IOException, such as an unreachable host, shows the generic network
                        // message rather than its own text.
                        activity.getString(R.string.remote_forgot_password_network_error)
                    } else {
                        // Other failures show their message, for example the server's error code
                        // or "forgot_password_failed"; a null message falls back to the network
                        // text.
                        it.message ?: activity.getString(R.string.remote_forgot_password_network_error)
                    },
                )
            },
        )
    }
}

// Java launches the request as a coroutine block: new ForgotPasswordRequest(email, activity, null).
class ForgotPasswordRequest(private val email: String, private val activity: AuthActivity, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = forgotPasswordRequest(email, activity)
}
