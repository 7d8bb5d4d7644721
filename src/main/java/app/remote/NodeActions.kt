/*
 * Parsers and request helpers cover the panel's node endpoints. The parsers read camelCase keys,
 * fall back to snake_case ones, and fill in defaults, so missing fields never make them throw.
 * panelCall builds every authenticated request, throws with the answer's error code when the
 * status is not 2xx, and returns the parsed body. The small wrappers only choose the path, method,
 * body and default error code, and nodePath URL-encodes the node id. The calls block on the
 * network, so callers run them off the main thread, as fetchNodeInfo does on the IO dispatcher.
 */
package app.remote

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Readers of the panel's answers for nodes (link requests, activity, emitter).

/** GET /api/v1/nodes/{id}/link-requests. */
fun parseRequestSnapshot(nodeId: String, json: JSONObject): LinkRequestSnapshot {
    // Items come from "requests", or from "items" when that key is absent. When neither is present
    // the list is empty.
    val items = parseLinkRequests(json.optJSONArray("requests") ?: json.optJSONArray("items"))
    // Without the split lists, the direction of each item decides where it goes.
    val incoming = json.optJSONArray("incoming")?.let { parseLinkRequests(it) } ?: items.filter { it.oppositeDirection() == "incoming" }
    // An explicit outgoing array is used as given, even when empty, and is not rebuilt by
    // filtering items.
    val outgoing = json.optJSONArray("outgoing")?.let { parseLinkRequests(it) } ?: items.filter { it.oppositeDirection() == "outgoing" }
    val summary = json.optJSONObject("summary")
    return LinkRequestSnapshot(
        json.optString("nodeId").ifBlank { nodeId },
        items,
        incoming,
        outgoing,
        if (summary == null) {
            // Without a summary, the counts come from each item's normalizedState. Items in any
            // other state add to the total only.
            NodeLinkRequestSummary(items.size, items.count { it.normalizedState() == "pending" }, items.count { it.normalizedState() == "accepted" },
                items.count { it.normalizedState() == "rejected" }, items.count { it.normalizedState() == "blocked" })
        } else {
            // With a summary, missing counts read as 0, except total, which falls back to the
            // number of items.
            NodeLinkRequestSummary(summary.optInt("total", items.size), summary.optInt("pending"), summary.optInt("accepted"),
                summary.optInt("rejected"), summary.optInt("blocked"))
        },
    )
}

private fun parseLinkRequests(array: JSONArray?): List<NodeLinkRequestItem> = buildList {
    // A null array adds nothing, and entries that are not objects are skipped.
    for (i in 0 until (array?.length() ?: 0)) {
        array?.optJSONObject(i)?.let { add(parseLinkRequest(it)) }
    }
}

/** One link request; every key also read in snake_case. */
fun parseLinkRequest(item: JSONObject): NodeLinkRequestItem {
    // text gives "" when neither key yields a value through stringOrNull. optText keeps null, so
    // optional fields stay absent.
    fun text(key: String, snake: String): String = ApiClient.stringOrNull(item.opt(key)) ?: ApiClient.stringOrNull(item.opt(snake)) ?: ""
    fun optText(key: String, snake: String): String? = ApiClient.stringOrNull(item.opt(key)) ?: ApiClient.stringOrNull(item.opt(snake))
    val media = LinkedHashMap<String, Boolean>()
    (item.optJSONObject("requestedMedia") ?: item.optJSONObject("requested_media"))?.let { json ->
        json.keys().forEach { key -> media[key] = json.optBoolean(key, false) }
    }
    val channels = buildList {
        val array = item.optJSONArray("requestedChannels") ?: item.optJSONArray("requested_channels")
        // Entries that stringOrNull maps to null are left out of the channel list.
        for (i in 0 until (array?.length() ?: 0)) ApiClient.stringOrNull(array?.opt(i))?.let { add(it) }
    }
    // The id comes from requestId or request_id, and from id only when both are blank. The state
    // is read from "state" and then "status".
    return NodeLinkRequestItem(
        text("requestId", "request_id").ifBlank { text("id", "id") },
        text("requesterNodeId", "requester_node_id"),
        text("requesterNodeName", "requester_node_name"),
        text("targetNodeId", "target_node_id"),
        text("targetNodeName", "target_node_name"),
        text("peerNodeId", "peer_node_id"),
        text("peerNodeName", "peer_node_name"),
        text("requestedByNodeId", "requested_by_node_id"),
        text("focusedNodeId", "focused_node_id"),
        text("focusedRole", "focused_role"),
        text("direction", "direction"),
        text("state", "status"),
        text("tone", "tone"),
        media,
        channels,
        item.optBoolean("canAccept", item.optBoolean("can_accept", false)),
        item.optBoolean("canReject", item.optBoolean("can_reject", false)),
        item.optBoolean("canBlock", item.optBoolean("can_block", false)),
        optText("resolutionTitle", "resolution_title"),
        optText("resolutionCopy", "resolution_copy"),
        optText("createdAt", "created_at"),
        optText("updatedAt", "updated_at"),
        optText("resolvedAt", "resolved_at"),
    )
}

/** GET /api/v1/nodes/{id}/activity: {events:[...]}, newest first as the panel sends them. */
fun parseActivityEvents(json: JSONObject): List<CloudNodeActivityEvent> = buildList {
    // Events come from "events", else "activity". Entries that are not objects are skipped, and a
    // missing id becomes "".
    val events = json.optJSONArray("events") ?: json.optJSONArray("activity")
    for (i in 0 until (events?.length() ?: 0)) {
        val event = events?.optJSONObject(i) ?: continue
        val payload = LinkedHashMap<String, Any?>()
        // The payload's entries are copied as the raw values JSONObject.opt returns.
        event.optJSONObject("payload")?.let { json -> json.keys().forEach { key -> payload[key] = json.opt(key) } }
        add(
            CloudNodeActivityEvent(
                ApiClient.stringOrNull(event.opt("id")) ?: "",
                ApiClient.stringOrNull(event.opt("eventType")) ?: ApiClient.stringOrNull(event.opt("event_type")),
                ApiClient.stringOrNull(event.opt("consumerKind")) ?: ApiClient.stringOrNull(event.opt("consumer_kind")),
                ApiClient.stringOrNull(event.opt("consumerKey")) ?: ApiClient.stringOrNull(event.opt("consumer_key")),
                ApiClient.stringOrNull(event.opt("consumerName")) ?: ApiClient.stringOrNull(event.opt("consumer_name")),
                ApiClient.stringOrNull(event.opt("desiredPolicy")) ?: ApiClient.stringOrNull(event.opt("desired_policy")),
                CloudPayload(payload),
                ApiClient.stringOrNull(event.opt("createdAt")) ?: ApiClient.stringOrNull(event.opt("created_at")),
            )
        )
    }
}

/** GET|PATCH /api/v1/nodes/{id}/emitter-controls. Missing switches count as on, the quality as "auto". */
fun parseEmitterControls(json: JSONObject): EmitterControls = EmitterControls(
    ApiClient.stringOrNull(json.opt("qualityIntent")) ?: ApiClient.stringOrNull(json.opt("quality_intent")) ?: "auto",
    json.optBoolean("audioEnabled", json.optBoolean("audio_enabled", true)),
    json.optBoolean("videoEnabled", json.optBoolean("video_enabled", true)),
    json.optBoolean("remoteControlEnabled", json.optBoolean("remote_control_enabled", true)),
)

// ---- Panel requests for nodes, made like ApiClient's ----

private fun nodePath(nodeId: String, rest: String = ""): String =
    "/api/v1/nodes/${URLEncoder.encode(nodeId, "UTF-8")}$rest"

// A request to the panel at path with the session's bearer token; a non-2xx answer fails with the
// body's "error" code, or with defaultError.
internal fun panelCall(session: AuthSession, path: String, method: String, body: JSONObject?, defaultError: String): JSONObject {
    // A null body becomes no request body, which GET and DELETE require.
    val request = Request.Builder()
        .url("${ApiClient.normalizeBaseUrl(session.backendUrl)}$path")
        .header("Authorization", "Bearer ${session.accessToken}")
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        .build()
    ApiClient.client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty().ifBlank { "{}" }
        // The thrown message is the body's error field, or defaultError when that field is absent.
        // For example, a 400 with body {} fails with defaultError.
        if (!response.isSuccessful) error(JSONObject(text).optString("error", defaultError))
        return JSONObject(text)
    }
}

/** POST /api/v1/nodes/{id}/link-requests {targetNodeId}: asks another node of the account to link. */
fun createLinkRequest(session: AuthSession, nodeId: String, targetNodeId: String): NodeLinkRequestItem {
    val json = panelCall(session, nodePath(nodeId, "/link-requests"), "POST",
        JSONObject().put("targetNodeId", targetNodeId), "node_link_request_create_failed")
    // The created request is read from a "request" wrapper when present, else from the top-level
    // body.
    return parseLinkRequest(json.optJSONObject("request") ?: json)
}

/** PATCH /api/v1/nodes/{id}/emitter-controls with the one changed switch. */
fun updateEmitterControls(session: AuthSession, nodeId: String, key: String, value: Any): EmitterControls =
    parseEmitterControls(panelCall(session, nodePath(nodeId, "/emitter-controls"), "PATCH", JSONObject().put(key, value), "node_emitter_controls_failed"))

/** POST /api/v1/nodes/{id}/consumers/{consumerKey}/disconnect. */
fun disconnectConsumer(session: AuthSession, nodeId: String, consumerKey: String) {
    // The consumer key is encoded on its own so it stays one segment. An empty object is sent
    // because OkHttp rejects a POST without a body.
    panelCall(session, nodePath(nodeId, "/consumers/${URLEncoder.encode(consumerKey, "UTF-8")}/disconnect"), "POST", JSONObject(), "consumer_disconnect_failed")
}

/** DELETE /api/v1/nodes/{id}: the host leaves the account. */
fun forgetNode(session: AuthSession, nodeId: String) {
    // No body is sent, and the parsed answer is discarded, so only a failure is reported.
    panelCall(session, nodePath(nodeId), "DELETE", null, "forget_host_failed")
}

/** POST /api/v1/nodes/{id}/reset-identity: the host gets a new identity, unclaimed. */
fun resetNodeIdentity(session: AuthSession, nodeId: String) {
    // The answer is discarded, so success means only that panelCall did not throw.
    panelCall(session, nodePath(nodeId, "/reset-identity"), "POST", JSONObject(), "reset_identity_failed")
}

/** DELETE /api/v1/agent/tokens/{id}. */
fun revokeAgentToken(session: AuthSession, tokenId: String) {
    // Agent tokens are not under the node path, so the token id is encoded here directly.
    panelCall(session, "/api/v1/agent/tokens/${URLEncoder.encode(tokenId, "UTF-8")}", "DELETE", null, "agent_token_revoke_failed")
}
