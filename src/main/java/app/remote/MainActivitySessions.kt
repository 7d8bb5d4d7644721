/*
 * Coroutine helpers let MainActivity reach the panel with the signed-in session. runWithSession is
 * the shared entry point: it moves work to the IO dispatcher, runs it once, and on a refused-token
 * message swaps in a session from refreshOnce and runs it again, all wrapped in a Result.
 * fetchNodeInfo combines the /policies answer with the node loaders through parsePoliciesSnapshot.
 * registerTokenForHost and loadDashboard launch on the lifecycle scope, go through runWithSession
 * and hand the outcome back to UI code. Refreshes hold a lock on the SessionStore class, so
 * expiries that happen at the same time share one refresh.
 */
package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// MainActivity's steps that run in coroutines: the signed-in session, the nodes and the dashboard.

/** Starts a coroutine on the activity's lifecycle scope (main thread). */
fun MainActivity.launchCoroutine(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(block = block)

/**
 * Runs block off the main thread with the signed-in session. Without a session it fails with
 * "no_session". When the panel refuses the access token, the session is refreshed once, saved, and
 * block runs again with the new one.
 */
suspend fun <T> MainActivity.runWithSession(block: suspend (AuthSession) -> T): Result<T> = withContext(Dispatchers.IO) {
    val store = getAuthSessionStore()
    // A missing session fails at once, before block is ever called.
    val session = store.currentSession() ?: return@withContext Result.failure(IllegalStateException("no_session"))
    // CancellationException is rethrown here and below so that cancelling the scope stops the work
    // instead of being folded into a failure Result.
    val first = try {
        Result.success(block(session))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
    // A success, or a failure with no message, is returned as it is.
    val message = first.exceptionOrNull()?.message ?: return@withContext first
    // Only these three exact messages count as a refused token. For example, "unauthorized" leads
    // to a refresh, while "HTTP 500" or "Unauthorized" returns the first failure unchanged.
    if (message != "Invalid token" && message != "unauthorized" && message != "invalid_token") return@withContext first
    // With no replacement session the caller gets the original token failure, not a refresh error.
    val refreshed = refreshOnce(store, session) ?: return@withContext first
    // The second attempt is the last one, so a token failure here is returned without another
    // refresh.
    try {
        Result.success(block(refreshed))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
}

/**
 * The session that replaces the expired one: the stored session when another path (another screen,
 * an event stream) has already refreshed it, else a refreshed one, saved. One refresh at a time, so
 * an expiry costs one refresh of its single-use refresh token. Null when the refresh fails.
 */
fun refreshOnce(store: SessionStore, expired: AuthSession): AuthSession? = synchronized(SessionStore::class.java) {
    // Read anew: another screen's store may have saved the session since this one cached it.
    store.sessionLoaded = false
    // Null here means the session was cleared in the meantime, so nothing is refreshed.
    val stored = store.currentSession() ?: return null
    // A different access token means another caller already refreshed while this one waited on the
    // lock, so its session is reused and the refresh token is not spent twice.
    if (stored.accessToken != expired.accessToken) return stored
    // The new session is saved before the lock is released, so the next waiter finds a changed
    // token and takes the stored session.
    ApiClient.refreshSession(stored).getOrNull()?.also { store.save(it) }
}

/**
 * The policy snapshot of one node: its consumers and their summary from /policies, its links, link
 * requests, activity and emitter controls through the node loaders. Any failed request fails it.
 */
suspend fun MainActivity.fetchNodeInfo(credentials: AuthSession, nodeId: String): CloudNodePoliciesSnapshot =
    withContext(Dispatchers.IO) {
        // The node id is URL-encoded so reserved characters such as / stay inside one path
        // segment.
        val policies = panelCall(credentials, "/api/v1/nodes/${URLEncoder.encode(nodeId, "UTF-8")}/policies", "GET", null, "policies_failed")
        // The loaders are evaluated one after another in argument order, and each getOrThrow turns
        // a loader failure into an exception, so no partial snapshot is built.
        parsePoliciesSnapshot(
            nodeId, policies, NodeLinksLoader(credentials, nodeId).load().getOrThrow(),
            LinkRequestsLoader(this@fetchNodeInfo, credentials, nodeId).load().getOrThrow(),
            nodeActivityFetch(this@fetchNodeInfo, credentials, nodeId).getOrThrow(),
            nodeEmitterControlsFetch(this@fetchNodeInfo, credentials, nodeId).getOrThrow()
        )
    }

/** fetchNodeInfo for the named node with the given session, as a Result. */
suspend fun MainActivity.fetchNode(session: AuthSession, name: String): Result<CloudNodePoliciesSnapshot> =
    try {
        // Any exception from the policies call, a loader or parsing becomes the failure of this
        // Result.
        Result.success(fetchNodeInfo(session, name))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }

/** The node as the panel lists it now; null when it is no longer listed. */
@Suppress("UNCHECKED_CAST")
suspend fun MainActivity.refreshCloudNodeStatus(session: AuthSession, node: CloudHostSummary): CloudHostSummary? {
    // getOrThrow makes a failed status fetch throw out of this function. Null is returned only
    // when the list loads but nothing in it matches.
    val nodes = FetchRemoteStatus(session).run().getOrThrow() as List<CloudHostSummary>
    // The filter is built from the given node's display name, and the first listed node it accepts
    // is returned.
    return nodes.firstOrNull(MainPeerMatchFilter(0, this, MainActivity.hostDisplayName(node)) as (CloudHostSummary) -> Boolean)
}

/** Reads GET /api/v1/nodes/{id}/policies, with what the node loaders read, into the snapshot the host detail panel shows. */
fun parsePoliciesSnapshot(
    nodeId: String, json: JSONObject, links: CloudNodeLinkSnapshot, requests: LinkRequestSnapshot,
    activity: List<CloudNodeActivityEvent>, emitterControls: EmitterControls
): CloudNodePoliciesSnapshot {
    val consumers = buildList {
        val array = json.optJSONArray("consumers")
        // A missing consumers array gives an empty list, and entries that are not objects are
        // skipped.
        for (i in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(i) ?: continue
            // A missing legacyActions object reads as an empty one, so both ids come out null and
            // both flags false.
            val legacy = item.optJSONObject("legacyActions") ?: JSONObject()
            // consumerKind defaults to "credential", the consumer id falls back to credentialId,
            // and the effective policy falls back to the desired one. For example,
            // {desiredPolicy:"allow"} gives an effective policy of "allow".
            add(
                CloudNodePolicyConsumer(
                    item.optString("consumerKey"),
                    item.optString("consumerKind", "credential"),
                    ApiClient.stringOrNull(item.opt("consumerId")) ?: ApiClient.stringOrNull(item.opt("credentialId")),
                    ApiClient.stringOrNull(item.opt("name")),
                    ApiClient.stringOrNull(item.opt("platform")),
                    ApiClient.stringOrNull(item.opt("trustState")),
                    ApiClient.stringOrNull(item.opt("requestStatus")),
                    ApiClient.stringOrNull(item.opt("desiredPolicy")),
                    ApiClient.stringOrNull(item.opt("effectivePolicy")) ?: ApiClient.stringOrNull(item.opt("desiredPolicy")),
                    ApiClient.stringOrNull(item.opt("policySource")),
                    item.optBoolean("connected", false),
                    CloudNodePolicyLegacyActions(
                        ApiClient.stringOrNull(legacy.opt("credentialId")),
                        ApiClient.stringOrNull(legacy.opt("requestId")),
                        legacy.optBoolean("canRevokeTrustedDevice", false),
                        legacy.optBoolean("canReviewPendingRequest", false)
                    )
                )
            )
        }
    }
    // Without a summary object every count is 0, except totalConsumers, which falls back to the
    // number of consumers parsed above.
    val summary = json.optJSONObject("summary") ?: JSONObject()
    // A blank nodeId in the body is replaced by the id that was requested.
    return CloudNodePoliciesSnapshot(
        json.optString("nodeId").ifBlank { nodeId },
        consumers,
        CloudNodePolicySummary(
            summary.optInt("activeConsumers"), summary.optInt("trustedConsumers"), summary.optInt("sessionConsumers"),
            summary.optInt("pendingConsumers"), summary.optInt("pendingRequests"), summary.optInt("storedOverrides"),
            summary.optInt("totalConsumers", consumers.size)
        ),
        links.links,
        links.summary,
        requests.items,
        requests.incoming,
        requests.outgoing,
        requests.summary,
        activity,
        emitterControls
    )
}

/**
 * MainActivity.registerTokenForHost: the credential this phone got from a host is registered with the
 * signed-in account (POST /api/v1/hosts/tokens), then "token saved" or why not is shown. Signed out,
 * nothing is sent.
 */
fun registerTokenForHost(activity: MainActivity, serverUrl: String, credential: String, hostId: String?, hostName: String?) {
    // Checked before launching so nothing starts when signed out. runWithSession would otherwise
    // fail with no_session.
    if (activity.getAuthSessionStore().currentSession() == null) return
    activity.lifecycleScope.launch {
        val result = activity.runWithSession { session ->
            val body = JSONObject().put("server_url", serverUrl).put("credential", credential)
                .put("host_id", hostId).put("host_name", hostName).toString()
            val request = Request.Builder()
                .url(ApiClient.normalizeBaseUrl(session.backendUrl) + "/api/v1/hosts/tokens")
                .header("Authorization", "Bearer " + session.accessToken)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // The message is the body's error field when the body is JSON and has one.
                    // Otherwise, or when that field is empty, it is the status, for example "HTTP
                    // 409".
                    throw IllegalStateException(runCatching { JSONObject(response.body!!.string()).optString("error") }.getOrNull().orEmpty().ifEmpty { "HTTP " + response.code })
                }
            }
            // The success value carried in the Result is the host name, or the server URL when no
            // name was given.
            hostName ?: serverUrl
        }
        // Success and failure alike are passed to ConnectResultJob, still on the lifecycle scope's
        // main thread.
        ConnectResultJob(activity, result.handlerValue(), null).invoke(this, null)
    }
}

/**
 * The account's dashboard (its node count and plan) from the panel, with the session refreshed when its
 * token expired; then the home numbers and the settings' account card and plan line again.
 */
fun loadDashboard(activity: MainActivity) {
    activity.lifecycleScope.launch {
        // Any failure, including having no session, returns early and leaves the previous count
        // and plan untouched.
        val summary = activity.runWithSession { ApiClient.fetchDashboard(it).getOrThrow() }.getOrNull() ?: return@launch
        // Both fields are set before the home view and the settings view are redrawn.
        activity.cloudNodeCount = summary.hosts
        activity.subscription = summary.subscription
        with(RemoteHostUi) { activity.updateDashboard(activity.getProfileManager().getProfiles()) }
        BillingSettings.renderSettings(activity)
    }
}
