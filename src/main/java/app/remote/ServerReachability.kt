/*
 * Checks whether a server answers by sending a HEAD request to its root path, using the same
 * timeout for connecting and reading. Any HTTP response, whatever its status, gives true; any
 * exception gives false. HTTPS URLs go through a client from
 * TlsClientFactory.createInsecureClient, and HTTP URLs use HttpURLConnection.
 */
package app.remote

import java.net.HttpURLConnection
import java.net.URL

object ServerReachability {
    @JvmStatic
    fun isReachable(timeoutMs: Int, serverUrl: String): Boolean {
        return try {
            if (serverUrl.startsWith("https://")) {
                val client = TlsClientFactory.createInsecureClient(
                    okhttp3.OkHttpClient.Builder()
                        .connectTimeout(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS),
                )
                val response = client.newCall(
                    okhttp3.Request.Builder().url("$serverUrl/").head().build(),
                ).execute()
                // The response is closed at once because only its arrival matters.
                response.close()
            } else {
                val conn = (URL("$serverUrl/").openConnection() as HttpURLConnection)
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.requestMethod = "HEAD"
                // Reading responseCode sends the request and waits for the status line; a 404 or
                // 500 still counts as reachable.
                conn.responseCode
                conn.disconnect()
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
