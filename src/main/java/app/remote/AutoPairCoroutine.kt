/*
 * Pairs this device with a host by posting a PIN and device details to the server's pair endpoint,
 * then saves a connection profile for the host and connects to it. The pair request runs blocking
 * on whatever dispatcher the caller uses, and every UI and profile update happens after a switch
 * to the main dispatcher. When the pairing reply has no MAC address, a second request to the info
 * endpoint tries to supply one. An exception whose cause TlsClientFactory recognises goes to the
 * activity's TOFU handler, whose trust callback reruns this function with the same URL and PIN;
 * any other exception is logged and toasted.
 */
package app.remote

import android.util.Log
import android.widget.Toast
import app.remote.RemoteHostUi.Companion.connectProfile
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun autoPairCoroutine(
    serverUrl: String,
    activity: MainActivity,
    pin: String,
) {
    try {
        val isHttps = serverUrl.startsWith("https://")
        val hostPort = serverUrl.removePrefix("https://").removePrefix("http://").split("/").first()
        val hostname = hostPort.split(":").first()

        // HTTPS clients come from TlsClientFactory, which is given the hostname; plain HTTP uses a
        // bare client. Both wait at most 5 s to connect and 5 s per read.
        val client = if (isHttps) {
            TlsClientFactory.createTrustedClient(
                activity,
                hostname,
                okhttp3.OkHttpClient.Builder()
                    .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS),
            )
        } else {
            okhttp3.OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS).build()
        }

        val json = org.json.JSONObject()
        json.put("pin", pin)
        json.put("deviceName", android.os.Build.MODEL)
        json.put("platform", "Android ${android.os.Build.VERSION.RELEASE}")
        json.put("model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
        json.put("deviceFingerprint", activity.getClientId())

        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = MainActivity.newRequestBuilder()
            .url("$serverUrl/api/pair")
            .post(body)
            .build()

        // execute() blocks the current thread. The body is read here, before the switch to main,
        // so the main-thread block below does no network reads for this response; a missing body
        // becomes an empty string.
        val response = client.newCall(request).execute()
        val bodyBytes = response.body?.string().orEmpty()

        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                // A non-JSON body or a missing "credential" throws here; the exception leaves the
                // main block and lands in the outer catch as an ordinary failure.
                val data = org.json.JSONObject(bodyBytes)
                val credential = data.getString("credential")
                activity.log("✓ Auto-paired successfully!")

                val macAddr = data.optString("mac", "").takeIf { it.isNotEmpty() }

                // Any exception while reading "hostname" becomes null before resolvePairedHost is
                // called; its first value is used as the host name and its second, when present,
                // as the id given to registerTokenForHost.
                val resolved = activity.resolvePairedHost(runCatching { data.optString("hostname").takeIf { it.isNotEmpty() } }.getOrNull(), null)

                // Fall back to /api/info when the pairing response carries no MAC address
                val finalMac = macAddr ?: run {
                    // This lookup runs on IO inside the main block. A non-2xx reply or any
                    // exception yields a null MAC rather than failing the pairing.
                    try {
                        val infoRequest = Request.Builder()
                            .url("$serverUrl/api/info?cred=$credential")
                            .build()
                        val infoResponse = withContext(Dispatchers.IO) { client.newCall(infoRequest).execute() }
                        if (infoResponse.isSuccessful) {
                            val info = org.json.JSONObject(infoResponse.body?.string() ?: "{}")
                            info.optString("mac", "").takeIf { it.isNotEmpty() }
                        } else null
                    } catch (_: Exception) { null }
                }

                val profileName = "${activity.getString(R.string.profile_name_host_prefix, resolved.first)} (${serverUrl.removePrefix("http://").removePrefix("https://")})"
                val profile = ConnectionProfile(
                    name = profileName,
                    serverUrl = serverUrl,
                    token = credential,
                    hostName = resolved.first.takeIf { it.isNotEmpty() },
                    mac = finalMac,
                    lastConnected = System.currentTimeMillis(),
                )
                // The profile is saved and the list refreshed before the token is registered and
                // before connectProfile runs, so the connection starts from a stored profile.
                activity.profileManager.upsertProfile(profile)
                activity.refreshProfiles(true)
                activity.registerTokenForHost(
                    serverUrl,
                    credential,
                    resolved.second ?: resolved.first.takeIf { it.isNotEmpty() },
                    resolved.first.takeIf { it.isNotEmpty() },
                )
                Toast.makeText(activity, activity.getString(R.string.appConnect_already_paired), Toast.LENGTH_SHORT).show()
                activity.log("✓ " + activity.getString(R.string.appConnect_profile_saved))
                activity.connectProfile(profile)
            } else {
                // 401, 403 and 408 have their own messages; any other status shows the numeric
                // code inside the generic failure text.
                val errorMsg = when (response.code) {
                    401 -> activity.getString(R.string.appConnect_pin_invalid)
                    403 -> activity.getString(R.string.appConnect_pin_limit)
                    408 -> activity.getString(R.string.appConnect_pin_timeout)
                    else -> "${activity.getString(R.string.appConnect_already_paired)} ${activity.getString(R.string.appPair_message_failed, response.code.toString())}"
                }
                activity.log("✗ Auto-pairing failed: ${response.code}")
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        // A non-null result marks a failure that waits on the user's trust decision, so it is
        // logged at info level instead of as an error.
        val tofuFailure = TlsClientFactory.findMatchingCause(e)
        if (tofuFailure == null) {
            Log.e("MainActivity", "autoPair exception for $serverUrl", e)
        } else {
            Log.i("MainActivity", "autoPair awaiting TOFU confirmation for $serverUrl")
        }
        withContext(Dispatchers.Main) {
            if (tofuFailure == null) {
                activity.log("✗ Auto-pairing failed: ${e.message}")
                Toast.makeText(activity, "${activity.getString(R.string.appConnect_already_paired)} ${activity.getString(R.string.appPair_message_failed, e.message.orEmpty())}", Toast.LENGTH_LONG).show()
            } else {
                // Trusting the certificate relaunches the whole pairing through
                // activity.launchCoroutine with the same PIN.
                activity.handleTofuFailure(
                    baseUrl = serverUrl,
                    failure = tofuFailure,
                    operation = "auto_pair",
                    onTrusted = {
                        activity.launchCoroutine {
                            autoPairCoroutine(serverUrl, activity, pin)
                        }
                    },
                )
            }
        }
    }
}
