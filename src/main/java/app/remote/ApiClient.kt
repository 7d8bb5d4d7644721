/*
 * Turns a backend's REST and event-stream responses into the app's host, alert, dashboard, session
 * and action models. Every network method builds an OkHttp request from the session's trimmed
 * backend URL, adds a bearer token from the same session, and runs it synchronously, so callers
 * must stay off the main thread. Non-2xx replies become a failed Result carrying the body's
 * "error" text, and so does any thrown exception. Most parsers funnel values through cleanValue
 * and take the first non-empty field across camelCase, snake_case and nested spellings of the same
 * key. parseHosts also ranks rows with hostType, so ordering depends on the isOnline, isReady and
 * isWaiting checks below.
 */
package app.remote

import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Another name for the same singleton, so code using either name shares one client and its
 * settings.
 */
typealias PanelApi = ApiClient

/**
 * Stateless apart from the shared client; every method takes the session it needs as an argument,
 * so one instance serves any number of accounts.
 */
object ApiClient {
    /**
     * Shared by every request here; openEventsCall derives its long-lived client from this one
     * with newBuilder, so both share its connection pool while keeping separate timeouts.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    fun normalizeBaseUrl(value: String): String {
        return value.trim().trimEnd('/')
    }

    /**
     * Adds the host id and secret headers only when both are non-blank; a single one is dropped
     * silently. The bearer header is always set from the session's access token.
     */
    fun addAuthHeaders(builder: Request.Builder, session: AuthSession, hostId: String?, hostSecret: String?) {
        if (!hostId.isNullOrBlank() && !hostSecret.isNullOrBlank()) {
            builder.header("X-Host-Id", hostId)
            builder.header("X-Host-Secret", hostSecret)
        }
        builder.header("Authorization", "Bearer ${session.accessToken}")
    }

    // Trimmed text of a JSON value; null for missing, empty, "null" or "undefined".
    private fun cleanValue(value: Any?): String? {
        if (value == null || value == JSONObject.NULL) return null
        // Non-string JSON values keep their text form, so a number 42 yields "42" and a boolean
        // true yields "true".
        val raw = value.toString().trim()
        if (raw.isEmpty()) return null
        if (raw.equals("null", ignoreCase = true)) return null
        if (raw.equals("undefined", ignoreCase = true)) return null
        return raw
    }

    /**
     * Public entry point to the same cleaning rules.
     */
    fun stringOrNull(value: Any?): String? = cleanValue(value)

    /**
     * Missing fields fall back to a free, inactive plan with zero limits. Only currentPeriodEnd is
     * cleaned, so a literal "null" there becomes null while other string fields are kept as sent.
     */
    fun parseSubscription(it: JSONObject): CloudSubscription = CloudSubscription(
        it.optString("plan", "free"),
        it.optString("status", "inactive"),
        it.optInt("nodeLimit", 0),
        it.optInt("usedNodes", 0),
        it.optBoolean("atLimit", false),
        cleanValue(it.opt("currentPeriodEnd")),
        it.optBoolean("cancelAtPeriodEnd", false)
    )

    /**
     * Cleans each element, drops those cleanValue rejects and removes duplicates, keeping the
     * first occurrence's order: ["a", " ", "b", "a"] becomes ["a", "b"].
     */
    private fun parseStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val items = mutableListOf<String>()
        for (i in 0 until array.length()) {
            cleanValue(array.opt(i))?.let { items += it }
        }
        return items.distinct()
    }

    /**
     * getString throws when either token is missing, which the calling try turns into a failed
     * Result. A missing "user" object becomes an empty one, so id and email come back as "" and a
     * blank display name becomes null.
     */
    fun parseSession(backendUrl: String, json: JSONObject): AuthSession {
        val user = json.optJSONObject("user") ?: JSONObject()
        return AuthSession(
            backendUrl,
            json.getString("accessToken"),
            json.getString("refreshToken"),
            user.optString("id"),
            user.optString("email"),
            user.optString("displayName").ifEmpty { null }
        )
    }

    private fun parseAlerts(body: String): List<CloudAlertSummary> {
        // An empty body is read as an empty list instead of failing in the JSON parser.
        val raw = body.trim().ifEmpty { "[]" }
        // Accepts either a bare array or an object holding "alerts"; an object without that array
        // yields no alerts.
        val array = when {
            raw.startsWith("[") -> JSONArray(raw)
            else -> JSONObject(raw).optJSONArray("alerts") ?: JSONArray()
        }
        val items = mutableListOf<CloudAlertSummary>()
        for (i in 0 until array.length()) {
            // Elements that are not objects are skipped, but the index keeps counting, so
            // generated ids like "alert-3" follow the element's position in the array.
            val item = array.optJSONObject(i) ?: continue
            val target = item.optJSONObject("target")
            items += CloudAlertSummary(
                cleanValue(item.opt("id")) ?: "alert-$i",
                cleanValue(item.opt("kind")),
                cleanValue(item.opt("tone")),
                cleanValue(item.opt("title")) ?: "Alerta del nodo",
                cleanValue(item.opt("meta")) ?: "Actividad reciente",
                cleanValue(item.opt("nodeId")),
                cleanValue(item.opt("nodeName")),
                cleanValue(item.opt("peerNodeId")),
                cleanValue(item.opt("peerNodeName")),
                cleanValue(item.opt("requestId")),
                cleanValue(item.opt("eventId")),
                cleanValue(item.opt("eventType")),
                cleanValue(item.opt("state")),
                cleanValue(item.opt("direction")),
                item.optBoolean("unread", false),
                toIsoInstant(item.opt("occurredAt") ?: item.opt("createdAt")),
                target?.let {
                    // Built only when the alert has a "target" object; otherwise the target is
                    // null.
                    CloudAlertTargetSummary(
                        cleanValue(it.opt("surface")),
                        cleanValue(it.opt("nodeId")),
                        cleanValue(it.opt("tab")),
                        cleanValue(it.opt("requestId")),
                        cleanValue(it.opt("eventId")),
                        cleanValue(it.opt("action"))
                    )
                }
            )
        }
        return items
    }

    /**
     * Accepts a bare array, or an object holding the list under key; "nodes" falls back to
     * "hosts", and any other key falls back to "nodes". Any other body shape yields an empty list.
     */
    private fun parseHosts(body: String, key: String): List<CloudHostSummary> {
        val raw = body.trim()
        val array = when {
            raw.startsWith("[") -> JSONArray(raw)
            raw.startsWith("{") -> {
                val json = JSONObject(raw)
                // opt returns null only for a missing key, so a present but non-array value does
                // not trigger the fallback; it ends up as an empty list below.
                val value = json.opt(key) ?: json.opt(if (key == "nodes") "hosts" else "nodes")
                value as? JSONArray ?: JSONArray()
            }
            else -> JSONArray()
        }

        val rows = mutableListOf<CloudHostSummary>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val nodeId = cleanValue(item.opt("nodeId"))
                ?: cleanValue(item.opt("node_id"))

            // Resolves in order: host_public_id, legacyHostId, then the node id, so a row with
            // only "nodeId" uses that for both ids.
            val legacyHostId = cleanValue(item.opt("host_public_id"))
                ?: cleanValue(item.opt("legacyHostId"))
                ?: nodeId

            // "host-$i" uses the array position, including any skipped non-object elements.
            val id = legacyHostId
                ?: cleanValue(item.opt("id"))
                ?: cleanValue(item.opt("hostId"))
                ?: "host-$i"
            val machineName = cleanValue(item.opt("hostname"))
            val label = cleanValue(item.opt("label"))
                ?: cleanValue(item.opt("name"))
                ?: machineName
                ?: legacyHostId
                ?: "Host ${i + 1}"
            // Joins hostname and legacy id with " · " and drops duplicates: hostname "pc" and id
            // "pc" give "pc", while two different values give "pc · ABC". Null when neither
            // exists.
            val title = listOfNotNull(machineName, legacyHostId).distinct().joinToString(" · ").ifBlank { null }

            val presence = item.optJSONObject("presence")
            val network = item.optJSONObject("network")
            val routes = item.optJSONObject("routes")
            val direct = routes?.optJSONObject("direct")
            val relay = routes?.optJSONObject("relay")
            val linkSummary = item.optJSONObject("linkSummary") ?: item.optJSONObject("link_summary")
            val status = cleanValue(item.opt("status"))
                ?: cleanValue(presence?.opt("status"))
            val localAddress = cleanValue(item.opt("localAddress"))
                ?: cleanValue(item.opt("local_address"))
                ?: cleanValue(network?.opt("localAddress"))
                ?: cleanValue(direct?.opt("target"))
            val publicIp = cleanValue(item.opt("publicIp"))
                ?: cleanValue(item.opt("public_ip"))
                ?: cleanValue(network?.opt("publicIp"))
            val relayUrl = cleanValue(item.opt("relay_url")) ?: cleanValue(relay?.opt("url"))
            val lanIps = parseStringList(network?.optJSONArray("lanIps"))
                .ifEmpty { parseStringList(item.optJSONArray("lan_ips")) }
            val availability = cleanValue(item.opt("availability"))
                ?: cleanValue(presence?.opt("availability"))
            // An explicit "zombie" boolean wins; otherwise a status or availability of "zombie",
            // matched ignoring case, sets it.
            val zombie = item.optBoolean(
                "zombie",
                status.equals("zombie", true) || availability.equals("zombie", true)
            )
            val directRouteTarget = cleanValue(direct?.opt("target"))
            val rawConnectTarget = cleanValue(item.opt("connect_target"))
                ?: cleanValue(item.opt("connectTarget"))
            val pairingCode = cleanValue(item.opt("pairing_code"))
                ?: cleanValue(relay?.opt("pairingCode"))
            // When no protocol is sent, it is taken from the direct route's scheme, then from an
            // https localAddress, and otherwise defaults to "http".
            val protocol = cleanValue(item.opt("protocol"))
                ?: cleanValue(network?.opt("protocol"))
                ?: when {
                    directRouteTarget?.startsWith("https://") == true -> "https"
                    directRouteTarget?.startsWith("http://") == true -> "http"
                    localAddress?.startsWith("https://") == true -> "https"
                    else -> "http"
                }
            // Accepts a number or numeric string; anything else, including "8080a", leaves the
            // port null.
            val port = item.opt("port")?.toString()?.toIntOrNull()
            val directTarget = when {
                !directRouteTarget.isNullOrBlank() ->
                    if (directRouteTarget.startsWith("http://") || directRouteTarget.startsWith("https://")) directRouteTarget
                    else "$protocol://$directRouteTarget"
                !localAddress.isNullOrBlank() ->
                    if (localAddress.startsWith("http://") || localAddress.startsWith("https://")) localAddress
                    else "$protocol://$localAddress"
                !publicIp.isNullOrBlank() && port != null -> "$protocol://$publicIp:$port"
                // Without a port the public IP is returned bare, with no scheme added.
                !publicIp.isNullOrBlank() -> publicIp
                else -> null
            }
            // A pairing code is taken as is; connect_target and the relay's target count only if
            // isConnectTarget accepts them.
            val relayTarget = pairingCode
                ?: rawConnectTarget?.takeIf { isConnectTarget(it) }
                ?: cleanValue(relay?.opt("target"))?.takeIf { isConnectTarget(it) }
            // A raw connect_target wins even when isConnectTarget rejected it, so connectTarget
            // can be set while relayTarget is null.
            val connectTarget = rawConnectTarget ?: directRouteTarget ?: relayTarget ?: directTarget
            val presenceStatus = cleanValue(presence?.opt("status"))
                ?: cleanValue(item.opt("presence"))
            val claimCode = cleanValue(item.opt("claimCode"))
                ?: cleanValue(item.opt("claim_code"))

            val normalizedAvailability = availability?.trim()?.lowercase().orEmpty()
            val normalizedStatus = status?.trim()?.lowercase()
            // Availability decides first; only when it is missing or unrecognised does status (or,
            // if that is blank, presence status) decide. For example, no availability and status
            // "registered" give "waiting", and no availability, no status and a claim code give
            // "new".
            val type = when {
                zombie || normalizedAvailability == "zombie" -> "zombie"
                normalizedStatus == "zombie" -> "zombie"
                normalizedAvailability == "ready_relay" || normalizedAvailability == "ready_direct" -> "online"
                normalizedAvailability == "waiting" -> "waiting"
                normalizedAvailability == "new" -> "new"
                normalizedAvailability == "offline" -> "offline"
                else -> {
                    val rawStatus = normalizedStatus.orEmpty()
                        .ifBlank { presenceStatus?.trim()?.lowercase().orEmpty() }
                    when {
                        rawStatus == "online" -> "online"
                        rawStatus in setOf("awaiting_session", "registered", "configured") -> "waiting"
                        rawStatus == "bootstrapped" || !claimCode.isNullOrBlank() -> "new"
                        else -> "offline"
                    }
                }
            }
            // A sent availability is kept in lowercase; when none is sent it is derived from type.
            // An online host with a relay URL becomes "ready_relay"; one with only a connect
            // target becomes "ready_direct"; an online host with neither falls through to
            // "offline".
            val hostAvailability = when {
                zombie || type == "zombie" || normalizedAvailability == "zombie" -> "zombie"
                normalizedAvailability.isBlank() -> when {
                    type == "online" && !relayUrl.isNullOrBlank() -> "ready_relay"
                    type == "online" && !connectTarget.isNullOrBlank() -> "ready_direct"
                    type == "waiting" -> "waiting"
                    type == "new" -> "new"
                    else -> "offline"
                }
                else -> normalizedAvailability
            }

            // Later sources override earlier ones: link_count, then linkSummary.total, then
            // linkCount. With link_count 2, a summary total of 5 and no linkCount the result is 5.
            var linkCount = item.optInt("link_count", 0)
            if (linkSummary != null) {
                linkCount = linkSummary.optInt("total", linkCount)
            }
            linkCount = item.optInt("linkCount", linkCount)

            val relationships = mutableListOf<CloudLiveRelationshipSummary>()
            val relationshipArray = item.optJSONArray("relationships")
            for (j in 0 until (relationshipArray?.length() ?: 0)) {
                val relationship = relationshipArray?.optJSONObject(j) ?: continue
                // Falls back from id to edgeId to "from:to". With from "a" and to "b" it gives
                // "a:b"; with neither the joined text is blank, so it becomes "relationship-$j".
                val relationshipId = (cleanValue(relationship.opt("id"))
                    ?: cleanValue(relationship.opt("edgeId"))
                    ?: listOfNotNull(
                        cleanValue(relationship.opt("from")),
                        cleanValue(relationship.opt("to"))
                    ).joinToString(":")).ifBlank { "relationship-$j" }
                relationships += CloudLiveRelationshipSummary(
                    relationshipId,
                    cleanValue(relationship.opt("from")) ?: cleanValue(relationship.opt("nodeId")),
                    cleanValue(relationship.opt("to"))
                        ?: cleanValue(relationship.opt("consumerNodeId"))
                        ?: cleanValue(relationship.opt("consumer_node_id")),
                    cleanValue(relationship.opt("consumerId")),
                    cleanValue(relationship.opt("consumerNodeId"))
                        ?: cleanValue(relationship.opt("consumer_node_id"))
                        ?: cleanValue(relationship.opt("to")),
                    cleanValue(relationship.opt("consumerName")),
                    cleanValue(relationship.opt("deviceFingerprint"))
                        ?: cleanValue(relationship.opt("device_fingerprint")),
                    cleanValue(relationship.opt("state")),
                    cleanValue(relationship.opt("tone")),
                    cleanValue(relationship.opt("direction"))
                )
            }

            val route = cleanValue(item.opt("route"))
            // Ready availabilities map straight to "relay" or "local". Otherwise route and
            // protocol are searched for "relay" or "wss", and the local address decides between
            // "cloud" and "local". For example, availability "offline", protocol "https", no route
            // and no local address give "cloud".
            val connectivity = when (hostAvailability.trim().lowercase()) {
                "ready_relay" -> "relay"
                "ready_direct" -> "local"
                else -> {
                    val routeHint = listOfNotNull(route, protocol).joinToString(" ").lowercase()
                    when {
                        routeHint.contains("relay") || routeHint.contains("wss") -> "relay"
                        localAddress.isNullOrBlank() -> "cloud"
                        else -> "local"
                    }
                }
            }

            val bootEntriesArray = item.optJSONArray("bootEntries") ?: item.optJSONArray("boot_entries")
            val bootEntries: List<NodeBootEntry> = if (bootEntriesArray == null) {
                emptyList()
            } else {
                buildList {
                    for (row in 0 until bootEntriesArray.length()) {
                        val entry = bootEntriesArray.optJSONObject(row) ?: continue
                        // Entries without an id or a title are dropped, not defaulted.
                        val entryId = cleanValue(entry.opt("id")) ?: continue
                        val entryTitle = cleanValue(entry.opt("title")) ?: continue
                        add(
                            NodeBootEntry(
                                id = entryId,
                                title = entryTitle,
                                submenu = cleanValue(entry.opt("submenu"))
                            )
                        )
                    }
                }
            }

            // Arguments are positional, so their order must match the CloudHostSummary
            // constructor.
            rows += CloudHostSummary(
                id,
                legacyHostId ?: id,
                label,
                title,
                type,
                hostAvailability,
                zombie,
                cleanValue(item.opt("fingerprint")) ?: cleanValue(item.opt("deviceFingerprint")),
                protocol,
                port,
                lanIps,
                connectivity,
                localAddress ?: publicIp,
                connectTarget,
                directTarget,
                relayTarget,
                directTarget,
                item.optBoolean(
                    "wakeCapable",
                    item.optBoolean("wake_capable", network?.optBoolean("wakeCapable", false) ?: false)
                ),
                item.optBoolean("needsRelink", item.optBoolean("needs_relink", false)),
                bootEntries,
                cleanValue(item.opt("mac")) ?: cleanValue(network?.opt("mac")),
                toIsoInstant(
                    item.opt("lastSeenAt")
                        ?: item.opt("last_seen_at")
                        ?: item.opt("updatedAt")
                        ?: item.opt("updated_at")
                        ?: item.opt("claimedAt")
                        ?: item.opt("claimed_at")
                ),
                item.optInt("connected_devices_count", presence?.optInt("connectedConsumersCount", presence.optInt("connectedConsumers", 0)) ?: 0).coerceAtLeast(0),
                item.optInt("pending_pair_requests_count", presence?.optInt("pendingRequestsCount", 0) ?: 0).coerceAtLeast(0),
                item.optInt("blocked_consumers_count", presence?.optInt("blockedConsumersCount", 0) ?: 0).coerceAtLeast(0),
                item.optInt("limited_consumers_count", presence?.optInt("limitedConsumersCount", 0) ?: 0).coerceAtLeast(0),
                linkCount.coerceAtLeast(0),
                item.optInt("incomingRelationshipsCount", item.optInt("incoming_relationships_count", 0)).coerceAtLeast(0),
                relationships
            )
        }

        // Higher rank comes first. sortedByDescending is stable, so hosts with equal ranks keep
        // the order the server sent.
        return rows.sortedByDescending { hostType(it) }
    }

    /**
     * Missing string fields become "" for ids and names. State, tone and timestamps become null
     * when blank, since optString returns "" for missing keys.
     */
    fun parseHostDetail(nodeId: String, json: JSONObject): CloudNodeLinkSnapshot {
        val links = json.optJSONArray("links")
        val parsedLinks = buildList {
            for (index in 0 until (links?.length() ?: 0)) {
                val item = links?.optJSONObject(index) ?: continue
                val id = item.optString("id", item.optString("linkId", ""))
                val nodeAId = item.optString("nodeAId", item.optString("node_a_id", ""))
                val nodeAName = item.optString("nodeAName", item.optString("node_a_name", ""))
                val nodeBId = item.optString("nodeBId", item.optString("node_b_id", ""))
                val nodeBName = item.optString("nodeBName", item.optString("node_b_name", ""))
                val peerNodeId = item.optString("peerNodeId", item.optString("peer_node_id", ""))
                val peerNodeName = item.optString("peerNodeName", item.optString("peer_node_name", ""))
                val state = item.optString("state")
                val tone = item.optString("tone")
                val createdAt = item.optString("createdAt", item.optString("created_at", ""))
                val updatedAt = item.optString("updatedAt", item.optString("updated_at", ""))
                add(
                    CloudNodeLinkSummary2(
                        id,
                        nodeAId,
                        nodeAName,
                        nodeBId,
                        nodeBName,
                        peerNodeId,
                        peerNodeName,
                        if (state.isBlank()) null else state,
                        if (tone.isBlank()) null else tone,
                        if (createdAt.isBlank()) null else createdAt,
                        if (updatedAt.isBlank()) null else updatedAt
                    )
                )
            }
        }
        // The response's nodeId wins over the argument unless blank. The summary total defaults to
        // the number of parsed links, both when "summary" is absent and when it lacks "total".
        return CloudNodeLinkSnapshot(
            nodeId = json.optString("nodeId").ifBlank { nodeId },
            links = parsedLinks,
            summary = json.optJSONObject("summary")?.let {
                CloudNodeLinkSummary(
                    total = it.optInt("total", parsedLinks.size)
                )
            } ?: CloudNodeLinkSummary(total = parsedLinks.size)
        )
    }

    /**
     * Accepts exactly eight characters from the pattern's alphabet, ignoring case, or any value
     * that looks like a relay path or a ws, wss or relay URL. Blank input is rejected.
     */
    private fun isConnectTarget(value: String): Boolean {
        val raw = value.trim()
        if (raw.isEmpty()) return false
        val canonicalPattern = Pattern.compile(
            "^[0-9A-HJ-KMNP-TV-Z]{8}$",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        return canonicalPattern.matcher(raw).matches() ||
            raw.contains("/relay/", ignoreCase = true) ||
            raw.startsWith("wss://", ignoreCase = true) ||
            raw.startsWith("ws://", ignoreCase = true) ||
            raw.startsWith("relay://", ignoreCase = true)
    }

    /**
     * Requires status "online" plus some sign of reachability: ready availability, any target, a
     * connected consumer or a link.
     */
    private fun isOnline(device: CloudHostSummary): Boolean {
        return device.status == "online" && (
            isReady(device) ||
            device.connectTarget?.isNotBlank() == true ||
            device.directTarget?.isNotBlank() == true ||
            device.relayTarget?.isNotBlank() == true ||
            device.connectedDevicesCount > 0 ||
            device.linkCount > 0
        )
    }

    /**
     * Any blocked, pending or limited consumer counts as waiting, even when the host is otherwise
     * online. That also makes isReady false for such hosts.
     */
    private fun isWaiting(device: CloudHostSummary): Boolean {
        return device.blockedConsumersCount > 0 || device.status == "blocked" || device.pendingPairRequestsCount > 0 || device.limitedConsumersCount > 0 || device.availability == "waiting" || device.availability == "new" || device.status == "waiting" || device.status == "new"
    }

    /**
     * Ready means a ready_relay or ready_direct availability with no zombie flag anywhere and
     * nothing waiting.
     */
    private fun isReady(device: CloudHostSummary): Boolean {
        return !device.zombie && device.availability != "zombie" && device.status != "zombie" && !isWaiting(device) && (device.availability == "ready_relay" || device.availability == "ready_direct")
    }

    // Ranks a host for ordering; higher values are more reachable.
    fun hostType(device: CloudHostSummary): Int {
        // Rank 5 example: status "online", availability "ready_relay", no waiting counters and a
        // connect target. isReady is true, so isOnline is true, and a target exists, so the method
        // returns 5.
        if (isOnline(device) && (
                !device.directTarget.isNullOrBlank() ||
                !device.relayTarget.isNullOrBlank() ||
                !device.connectTarget.isNullOrBlank()
            )
        ) {
            return 5
        }
        return when {
            isOnline(device) -> 4
            isReady(device) -> 3
            isWaiting(device) -> 2
            // Rank 1 also covers hosts that only have a connect target, so they sort above hosts
            // with nothing usable.
            device.zombie || device.availability == "zombie" || device.status == "zombie" || !device.connectTarget.isNullOrBlank() -> 1
            else -> 0
        }
    }

    /**
     * Numbers and numeric strings are read as epoch seconds when below 10_000_000_000, and as
     * milliseconds otherwise. So 1_700_000_000 is multiplied by 1000, while 1_700_000_000_000 is
     * used as is. Other strings must parse as an ISO instant or the result is null. Every result
     * is re-emitted in Instant's ISO form.
     */
    fun toIsoInstant(value: Any?): String? {
        if (value == null) return null
        return when (value) {
            is Number -> {
                val ts = value.toLong()
                val millis = when {
                    ts < 10_000_000_000L -> ts * 1000
                    else -> ts
                }
                Instant.ofEpochMilli(millis).toString()
            }
            is String -> {
                val raw = value.trim()
                if (raw.isEmpty()) null else {
                    val numeric = raw.toLongOrNull()
                    when {
                        numeric != null -> {
                            val millis = when {
                                numeric < 10_000_000_000L -> numeric * 1000
                                else -> numeric
                            }
                            Instant.ofEpochMilli(millis).toString()
                        }
                        else -> try {
                            Instant.parse(raw).toString()
                        } catch (_: Exception) {
                            null
                        }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Opens the event stream and blocks, reading lines until the body is exhausted or the call
     * fails. The call is handed to configureCall before execute, so the caller holds it while this
     * thread is blocked.
     */
    fun streamPanelEvents(
        session: AuthSession,
        configureCall: (Call?) -> Unit,
        onInvalidate: () -> Unit
    ): Result<Unit> {
        return try {
            val call = openEventsCall(session)
            configureCall(call)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // A 401 becomes the message "Invalid token"; any other non-2xx becomes
                    // "panel_events_" followed by the code.
                    error(if (response.code == 401) "Invalid token" else "panel_events_${response.code}")
                }
                val source = response.body?.source() ?: return Result.success(Unit)
                // Server-sent-event style: an "event:" line sets the pending name and a blank line
                // dispatches it. onInvalidate fires only for "panel.invalidate", and the name is
                // cleared after every blank line. Data and other lines are ignored.
                var currentEvent = ""
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.startsWith("event:") -> currentEvent = line.substringAfter("event:").trim()
                        line.isBlank() -> {
                            if (currentEvent == "panel.invalidate") onInvalidate()
                            currentEvent = ""
                        }
                    }
                }
            }
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Sends only the refresh token, with no Authorization header. The new session stores the
     * trimmed base URL, not the raw one.
     */
    fun refreshSession(session: AuthSession): Result<AuthSession> {
        return try {
            val refreshToken = session.refreshToken
            val baseUrl = normalizeBaseUrl(session.backendUrl)
            val json = JSONObject()
            json.put("refreshToken", refreshToken)
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/api/v1/auth/refresh")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                // Uses the body's "error" text when present. A non-JSON error body makes
                // JSONObject throw instead, and that exception becomes the failure.
                error(JSONObject(responseText).optString("error", "refresh_failed"))
            }
            Result.success(parseSession(baseUrl, JSONObject(responseText)))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    fun fetchDashboard(session: AuthSession): Result<CloudDashboardSummary2> {
        return try {
            val baseUrl = normalizeBaseUrl(session.backendUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/dashboard")
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                error(JSONObject(responseText).optString("error", "dashboard_failed"))
            }
            val json = JSONObject(responseText)
            // "hosts" may be a list, counted by its length, or a plain number; any other shape
            // counts as 0.
            val hostsValue = json.opt("hosts")
            Result.success(
                CloudDashboardSummary2(
                    when (hostsValue) {
                        is JSONArray -> hostsValue.length()
                        is Number -> hostsValue.toInt()
                        else -> 0
                    },
                    json.optInt("onlineHosts", 0),
                    json.optInt("waitingHosts", 0),
                    json.optInt("pendingPairRequests", 0),
                    (json.optJSONObject("nodalSummary") ?: JSONObject()).let {
                        // A missing nodal summary yields all zeros and a 24-hour window.
                        CloudDashboardNodalSummary(
                            activeRelationships = it.optInt("activeRelationships", 0),
                            trustedConsumers = it.optInt("trustedConsumers", 0),
                            storedOverrides = it.optInt("storedOverrides", 0),
                            blockedConsumers = it.optInt("blockedConsumers", 0),
                            limitedConsumers = it.optInt("limitedConsumers", 0),
                            audioOnlyConsumers = it.optInt("audioOnlyConsumers", 0),
                            videoOffConsumers = it.optInt("videoOffConsumers", 0),
                            recentActivity = it.optInt("recentActivity", 0),
                            recentSessionEvents = it.optInt("recentSessionEvents", 0),
                            recentDecisions = it.optInt("recentDecisions", 0),
                            windowHours = it.optInt("windowHours", 24)
                        )
                    },
                    json.optJSONObject("subscription")?.let { parseSubscription(it) }
                )
            )
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    fun fetchAlerts(session: AuthSession): Result<List<CloudAlertSummary>> {
        return try {
            val baseUrl = normalizeBaseUrl(session.backendUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/alerts?limit=25")
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "[]"
            if (!response.isSuccessful) {
                error(JSONObject(responseText).optString("error", "alerts_failed"))
            }
            Result.success(parseAlerts(responseText))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    @JvmName("fetchNodes")
    suspend fun fetchNodes(session: AuthSession): Result<List<CloudHostSummary>> {
        // Tries the nodes endpoint first and keeps its result whenever it is non-empty.
        val parsed = try {
            val baseUrl = normalizeBaseUrl(session.backendUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/nodes")
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "[]"
            if (!response.isSuccessful) {
                error(JSONObject(responseText).optString("error", "nodes_failed"))
            }
            Result.success(parseHosts(responseText, "nodes"))
        } catch (error: Throwable) {
            Result.failure(error)
        }
        return when {
            // Any failure from the nodes endpoint, including a parse error, is replaced entirely
            // by the hosts endpoint's result, whether that succeeds or fails.
            parsed.isFailure -> fetchHosts(session)
            parsed.getOrNull().orEmpty().isNotEmpty() -> parsed
            else -> {
                val fallback = fetchHosts(session)
                // An empty nodes list is swapped for the hosts list only when that list is
                // non-empty. Otherwise the original empty success is returned, even if the hosts
                // call failed.
                if (fallback.getOrNull().orEmpty().isNotEmpty()) fallback else parsed
            }
        }
    }

    fun fetchHosts(session: AuthSession): Result<List<CloudHostSummary>> {
        return try {
            val baseUrl = normalizeBaseUrl(session.backendUrl)
            val request = Request.Builder()
                .url("$baseUrl/api/v1/hosts")
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "[]"
            if (!response.isSuccessful) {
                error(JSONObject(responseText).optString("error", "hosts_failed"))
            }
            Result.success(parseHosts(responseText, "hosts"))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    fun revokeTrustedDevice(
        session: AuthSession,
        hostId: String,
        deviceId: String
    ): Result<Unit> {
        return try {
            // URLEncoder form-encodes both ids, so a space becomes "+" in the path.
            val request = Request.Builder()
                .url(
                    "${normalizeBaseUrl(session.backendUrl)}/api/v1/hosts/${URLEncoder.encode(hostId, "UTF-8")}/trusted-devices/${URLEncoder.encode(deviceId, "UTF-8")}"
                )
                .header("Authorization", "Bearer ${session.accessToken}")
                .delete()
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                error(JSONObject(responseBody).optString("error", "revoke_trusted_device_failed"))
            }
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    fun sendHostAction(
        session: AuthSession,
        nodeId: String,
        actionType: String,
        payload: JSONObject
    ): Result<AuthorizeResponse> {
        // Wraps actionType and payload in one JSON object. A 2xx reply without an "action" object
        // still succeeds, parsed from an empty object.
        return try {
            val json = JSONObject()
            json.put("actionType", actionType)
            json.put("payload", payload)
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${normalizeBaseUrl(session.backendUrl)}/api/v1/hosts/${URLEncoder.encode(nodeId, "UTF-8")}/actions")
                .header("Authorization", "Bearer ${session.accessToken}")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                error(JSONObject(responseBody).optString("error", "host_action_failed"))
            }
            val actionResponse = JSONObject(responseBody)
            Result.success(parseHostAction(actionResponse.optJSONObject("action") ?: JSONObject()))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Reads action_type before actionType. A missing status defaults to "pending", and resolution
     * stays null unless it is a JSON object.
     */
    fun parseHostAction(json: JSONObject): AuthorizeResponse {
        return AuthorizeResponse(
            id = json.optString("id", ""),
            actionType = json.optString("action_type", json.optString("actionType", "")),
            status = json.optString("status", "pending"),
            resolution = json.optJSONObject("resolution")
        )
    }

    fun claimHost(
        session: AuthSession,
        claimCode: String,
        label: String?
    ): Result<CloudHostClaimResult> {
        return try {
            val json = JSONObject()
            // The claim code is sent trimmed and upper-cased, so " ab12 " is sent as "AB12". The
            // label is sent only when non-blank.
            json.put("claimCode", claimCode.trim().uppercase())
            if (!label.isNullOrBlank()) json.put("label", label.trim())
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${normalizeBaseUrl(session.backendUrl)}/api/v1/hosts/claim")
                .header("Authorization", "Bearer ${session.accessToken}")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                error(JSONObject(responseText).optString("error", "claim_failed"))
            }
            val claimResponse = JSONObject(responseText)
            val host = claimResponse.optJSONObject("host") ?: JSONObject()
            Result.success(
                CloudHostClaimResult(
                    hostId = cleanValue(host.opt("host_public_id")) ?: cleanValue(host.opt("hostId")) ?: "",
                    label = cleanValue(host.opt("label"))
                        ?: cleanValue(host.opt("hostname"))
                        ?: cleanValue(host.opt("host_public_id"))
                        ?: "Host"
                )
            )
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    fun postSessionMetrics(session: AuthSession, payload: JSONObject) {
        try {
            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${normalizeBaseUrl(session.backendUrl)}/api/v1/session-metrics")
                .header("Authorization", "Bearer ${session.accessToken}")
                .post(body)
                .build()
            // The empty use block only closes the response so its connection returns to the pool.
            // The body is never read.
            client.newCall(request).execute().use { }
        } catch (_: Exception) {
            // Metrics are best-effort; ignore delivery failures.
        }
    }

    /**
     * Makes two calls in order. First a short ticket request on the normal client, then the stream
     * call on a copy whose read timeout is 0, which OkHttp treats as no timeout so idle gaps do
     * not end the stream.
     */
    private fun openEventsCall(session: AuthSession): Call {
        val baseUrl = session.backendUrl
        val longClient = client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        // Any failure or non-2xx reply, or an empty "ticket" field, leaves the ticket null. The
        // stream is then requested with an empty ticket parameter, and that failure surfaces in
        // streamPanelEvents.
        val ticket = try {
            client.newCall(
                Request.Builder()
                    .url("${normalizeBaseUrl(baseUrl)}/api/v1/panel/events-ticket")
                    .header("Authorization", "Bearer ${session.accessToken}")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) null
                else JSONObject(response.body?.string() ?: "{}").optString("ticket").ifEmpty { null }
            }
        } catch (_: Exception) {
            null
        }
        // The stream request carries only the ticket, not the bearer token. Setting
        // Accept-Encoding to identity stops OkHttp from adding gzip on its own, so lines are read
        // from the raw body as they arrive.
        return longClient.newCall(
            Request.Builder()
                .url("${normalizeBaseUrl(baseUrl)}/api/v1/panel/events?ticket=${URLEncoder.encode(ticket.orEmpty(), "UTF-8")}")
                .header("Accept-Encoding", "identity")
                .get()
                .build()
        )
    }
}
