/*
 * Serves as a session-bound step that asks the server, through a host action, to register this
 * phone as an owned trusted device of the host. It logs the start and the outcome, and it passes
 * the original exception on as the failure, so the caller can read its cause.
 */
package app.remote

import android.os.Build
import android.util.Log
import com.brivaza.app.MainActivity
import org.json.JSONObject

// Authorizes this device as an owned device of the given host.
class OwnedDeviceAuthorizer(
    private val activity: MainActivity,
    private val host: CloudHostSummary
) : suspend (AuthSession) -> Result<Unit> {
    override suspend fun invoke(credentials: AuthSession): Result<Unit> {
        val hostName = MainActivity.hostDisplayName(host)
        // Logs show only the first eight characters of the host name.
        Log.i("MainActivity", "[owned-connect] authorize_owned start host=${hostName.take(8)}")
        // The model string is trimmed, so a blank manufacturer leaves no leading space.
        val payload = JSONObject()
            .put("deviceName", Build.MODEL)
            .put("platform", "Android ${Build.VERSION.RELEASE}")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("deviceFingerprint", activity.clientId())
        return ApiClient.sendHostAction(credentials, hostName, "trusted_device.authorize_owned", payload).fold(
            onSuccess = {
                Log.i("MainActivity", "[owned-connect] authorize_owned ok host=${hostName.take(8)}")
                Result.success(Unit)
            },
            onFailure = { e ->
                Log.w("MainActivity", "[owned-connect] abort reason=authorize_failed host=${hostName.take(8)} cause=${e.message}")
                Result.failure(e)
            }
        )
    }
}
