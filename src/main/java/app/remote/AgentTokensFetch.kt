/*
 * Makes a blocking, bearer-authenticated GET for the account's agent tokens and returns them as a
 * `Result`. `runCatching` turns network, JSON and HTTP failures into a failed `Result`, so the
 * caller must run it off the main thread, as `agentTokenPicker` does on `Dispatchers.IO`.
 */
package app.remote

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

fun agentTokensFetch(session: AuthSession): Result<List<AgentAccountToken>> {
    return runCatching {
        val request = Request.Builder()
            .url("${ApiClient.normalizeBaseUrl(session.backendUrl)}/api/v1/agent/tokens")
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()
        ApiClient.client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: "{}"
            val payload = JSONObject(raw)
            if (!response.isSuccessful) {
                // The failure message is the server's "error" string, or "agent_tokens_failed"
                // when the server sends none.
                error(payload.optString("error", "agent_tokens_failed"))
            }
            val tokens = payload.optJSONArray("tokens") ?: JSONArray()
            buildList {
                for (index in 0 until tokens.length()) {
                    // Array entries that are not objects, or that lack a non-blank id, are
                    // skipped, so the list can be shorter than the array.
                    val token = tokens.optJSONObject(index) ?: continue
                    val id = token.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(
                        AgentAccountToken(
                            id,
                            token.optString("label", ""),
                            token.optString("created_at").takeIf { it.isNotBlank() },
                            token.optString("last_used_at").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }
    }
}
