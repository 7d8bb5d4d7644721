package app.remote

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the relay whether a room's host is connected: GET {relay}/status?room=<roomId> -> {online}. */
object RelayHostInfoPoller {
    @JvmStatic
    fun hasInstalledBuiltins(relayUrl: String, roomId: String): Boolean = try {
        val base = relayUrl.trimEnd('/').replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
            .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")
        val conn = URL("$base/status?room=${URLEncoder.encode(roomId, "UTF-8")}").openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        try {
            conn.responseCode == 200 && JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optBoolean("online")
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        false
    }
}
