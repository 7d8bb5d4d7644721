/*
 * Resolves a pairing code with a GET to a relay resolve endpoint. A 200 reply returns its parsed
 * JSON, and any other status fails with a localized message. Every exception, including timeouts
 * and malformed JSON, is caught into the Result.
 */
package app.remote

import com.brivaza.app.MainActivity
import com.brivaza.app.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class PairingCodeResolver(private val activity: MainActivity, private val code: String) {
    suspend fun resolve(): Result<JSONObject> = try {
        // The system property overrides the default endpoint, and the code is URL-encoded as a
        // query value.
        val url = URL("${System.getProperty("brivaza.relay_resolve_url", "https://wss.relay-host.example/resolve")}?code=${URLEncoder.encode(code, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        // Connecting and reading each time out after 10 seconds.
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"
        Result.success(
                        when (conn.responseCode) {
                            200 -> {
                                val response = conn.inputStream.bufferedReader().use { it.readText() }
                                JSONObject(response)
                            }
                            // 404 and 429 have their own messages; any other status puts its
                            // number into the generic invalid-code message.
                            404 -> throw Exception(activity.getString(R.string.error_code_not_found))
                            429 -> throw Exception(activity.getString(R.string.error_code_rate_limited))
                            else -> throw Exception(activity.getString(R.string.error_code_invalid, conn.responseCode))
                        }
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}
