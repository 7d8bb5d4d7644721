/*
 * Sends an authenticated PATCH that sets one consumer's desired policy on one node, with
 * consumerKind fixed to "credential". Any exception or non-2xx status becomes a failed Result.
 */
package app.remote

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class UpdateNodePolicy(
    private val session: AuthSession,
    private val node: CloudAgentConsumer,
    private val policy: String
) {
    suspend fun run(): Result<Unit> = runCatching {
        val nodeId = node.nodeId
        val consumerKey = node.consumerKey
        val policyBody = JSONObject()
        policyBody.put("desiredPolicy", policy)
        policyBody.put("consumerKind", "credential")
        val policyRequest = Request.Builder()
            .url(ApiClient.normalizeBaseUrl(session.backendUrl) + "/api/v1/nodes/${URLEncoder.encode(nodeId, "UTF-8")}/policies/${URLEncoder.encode(consumerKey, "UTF-8")}")
            .header("Authorization", "Bearer ${session.accessToken}")
            .patch(policyBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // execute() blocks the calling thread, so this belongs off the main thread;
        // PolicyUpdateFlow runs it on Dispatchers.IO.
        val response = ApiClient.client.newCall(policyRequest).execute()
        val text = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            // The message is the body's "error" field, or "node_policy_update_failed" when that
            // field is absent; a body that isn't JSON throws from JSONObject and still ends as a
            // failure.
            error(JSONObject(text).optString("error", "node_policy_update_failed"))
        }
    }
}
