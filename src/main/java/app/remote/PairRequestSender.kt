/*
 * Builds the parameters for a pairing action and passes them to the host-action call for the
 * consumer's node.
 */
package app.remote

import org.json.JSONObject

class PairRequestSender(private val requestId: String, private val method: String, private val fullControl: Boolean, private val credentials: AuthSession, private val request: CloudAgentConsumer) {
    suspend fun send(): Result<AuthorizeResponse> {
        val params = JSONObject().put("requestId", requestId)
        // fullControl is sent only with "pair.approve"; other methods carry just the requestId.
        if(method == "pair.approve") params.put("fullControl", fullControl)
        return ApiClient.sendHostAction(credentials, request.nodeId, method, params)
    }
}
