package app.remote

import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder
import okhttp3.Request

/** Asks the relay whether a room's host is connected: GET {relay}/status?room=<roomId> -> {online}. */
object RelayHostInfoPoller {
    @JvmStatic
    fun hasInstalledBuiltins(context: Context, relayUrl: String, roomId: String): Boolean = try {
        val base = relayUrl.trimEnd('/').replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
            .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")
        // An https relay is trusted by the certificate the user accepted on first use, as the other relay calls do
        val request = Request.Builder().url("$base/status?room=${URLEncoder.encode(roomId, "UTF-8")}").build()
        trustedClient(context, base, 3000).newCall(request).execute().use { response ->
            response.code == 200 && JSONObject(response.body!!.string()).optBoolean("online")
        }
    } catch (_: Exception) {
        false
    }
}
