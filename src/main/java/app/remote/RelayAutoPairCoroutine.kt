/*
 * Finishes relay pairing from a response the caller already executed and whose body it already
 * read. A failed status becomes a toast; a success becomes a saved relay profile that is then
 * connected. When the pair reply lacks a MAC address or host label, the info endpoint at
 * normalizedBaseUrl is queried with the given client to fill them in. Only that lookup switches to
 * IO, and toasts and profile updates run on the caller's dispatcher.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

suspend fun relayAutoPairCoroutine(
    response: Response,
    body: String,
    relayUrl: String,
    roomId: String,
    activity: MainActivity,
    normalizedBaseUrl: String,
    client: OkHttpClient,
) {
    // The raw body is logged together with the status code, relay URL and room id.
    if (!response.isSuccessful) {
        Log.w("MainActivity", "autoPairRelay failed status=${response.code} relayUrl=$relayUrl roomId=$roomId body=$body")
        val msg = when (response.code) {
            401 -> activity.getString(R.string.appConnect_pin_invalid)
            403 -> activity.getString(R.string.appConnect_pin_limit)
            408 -> activity.getString(R.string.appConnect_pin_timeout)
            else -> activity.getString(R.string.relay_autopair_error, response.message.ifEmpty { activity.getString(R.string.appConnect_network) })
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        return
    }
    val json = JSONObject(body)
    // A missing "credential" throws JSONException here. Nothing in this function catches it, so it
    // reaches the caller.
    val credential = json.getString("credential")
    Log.i("MainActivity", "autoPairRelay success relayUrl=$relayUrl roomId=$roomId")
    var mac: String? = json.optString("mac", "").takeIf { it.isNotEmpty() }

    val (hn, hl) = activity.parseHost(roomId, json)

    var hostname: String? = hn
    var hostLabel: String? = hl
    // The info request is made only when the MAC address or the label is still missing. Any
    // exception or non-2xx reply leaves the values from the pair reply unchanged.
    if (mac == null || hostLabel == null) {
        try {
            val infoReq = Request.Builder().url("$normalizedBaseUrl/api/info?cred=$credential").build()
            val infoResp = withContext(Dispatchers.IO) { client.newCall(infoReq).execute() }
            if (infoResp.isSuccessful) {
                val info = JSONObject(infoResp.body?.string() ?: "{}")
                if (mac == null) mac = info.optString("mac", "").takeIf { it.isNotEmpty() }
                // The current hostname is passed to parseHost, and its hostname result always
                // replaces it, while the label is filled only when it is still null.
                val (parsedHostname, parsedLabel) = activity.parseHost(hostname, info)
                hostname = parsedHostname
                if (hostLabel == null) hostLabel = parsedLabel
            }
        } catch (_: Exception) {}
    }

    // Without a label, the name uses the last 8 characters of the room id, e.g. "abcdef0123456789"
    // gives "23456789".
    val displayName = if (hostLabel != null) {
        activity.getString(R.string.relay_host_label_default, hostLabel)
    } else {
        activity.getString(R.string.relay_connect_button, roomId.takeLast(8))
    }
    val hostInfo = activity.resolvePairedHost(hostname, null)
    // When resolvePairedHost gives no second value, the base URL serves as the host id.
    val p = ConnectionProfile(
        name = displayName, serverUrl = normalizedBaseUrl, token = credential,
        hostName = hostInfo.first, hostId = hostInfo.second ?: normalizedBaseUrl,
        quality = "auto", isRelayProfile = true, mac = mac,
        relayRoomId = roomId, relayServerUrl = relayUrl
    )
    activity.profileManager.upsertProfile(p)
    activity.refreshProfiles(true)
    Toast.makeText(activity, activity.getString(R.string.appConnect_already_paired), Toast.LENGTH_SHORT).show()
    Log.i("MainActivity", "Launching remote desktop after autoPairRelay for $relayUrl roomId=$roomId")
    activity.connectProfile(p)
}
