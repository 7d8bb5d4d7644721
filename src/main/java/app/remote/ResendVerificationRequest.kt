/*
 * Asks the panel to resend the verification mail for a trimmed email, then shows a toast on the
 * main thread. The `ResendVerificationRequest` class wraps this private function so Java can
 * launch it as a coroutine block.
 */
package app.remote

import com.brivaza.app.AuthActivity
import com.brivaza.app.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun resendVerificationRequest(email: String, activity: AuthActivity) {
    val result = runCatching {
        val payload = JSONObject().apply { put("email", email.trim()) }
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${PanelApi.normalizeBaseUrl(System.getProperty("brivaza.panel_url", "https://api.remote-panel.example"))}/api/v1/auth/resend-verification")
            .post(body)
            .build()
        PanelApi.client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string()?.ifBlank { null } ?: "{}")
            // A non-2xx reply fails with the server's "error" string, or
            // "resend_verification_failed".
            if (!response.isSuccessful) error(json.optString("error", "resend_verification_failed"))
        }
    }
    withContext(Dispatchers.Main) {
        // Unlike the forgot-password flow, network errors are not told apart here: any failure
        // shows its own message, and only a null message falls back to the generic setup error.
        result.fold(
            onSuccess = { activity.showToast(activity.getString(R.string.remote_resend_verification_sent)) },
            onFailure = { activity.showToast(it.message ?: activity.getString(R.string.remote_setup_error)) },
        )
    }
}

// Java launches the request as a coroutine block: new ResendVerificationRequest(email, activity, null).
class ResendVerificationRequest(private val email: String, private val activity: AuthActivity, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Runs on the launching scope's dispatcher; only the toast switches to Main.
     */
    override suspend fun invoke(scope: CoroutineScope) = resendVerificationRequest(email, activity)
}
