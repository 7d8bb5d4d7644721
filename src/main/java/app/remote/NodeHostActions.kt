/*
 * Starts the host sheet's actions from MainActivity's lifecycleScope. Each action gets a session
 * through runWithSession, makes its request, and hands the outcome on: either to a Java handler
 * object as the raw value that handlerValue builds, or straight to toasts and dialogs. Handlers
 * are started at once with the launching coroutine's scope, so their work stays tied to the
 * activity's lifecycle. Node ids come from MainActivity.hostDisplayName, with an empty string when
 * it gives null. The MainActivity extensions cover forgetting a host and showing token details,
 * and launchRenderHost fetches a snapshot that drawHostDetail turns into the cards of the policy
 * sheet.
 */
package app.remote

import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Actions launched from the host sheet: the request off the main thread and the
// result on it, through the app's handler that shows it ----

/** The raw form of a Result that the app's Java result handlers read: the value, or Result.Failure. */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal fun <T> Result<T>.handlerValue(): Any? = fold({ it }, { createFailure(it) })

/** A consumer of a host as the pairing and policy requests take it. */
fun agentConsumer(host: CloudHostSummary, consumer: CloudNodePolicyConsumer): CloudAgentConsumer = CloudAgentConsumer(
    MainActivity.hostDisplayName(host) ?: "", host.title ?: "", consumer.consumerKey, consumer.name, consumer.platform, consumer.trustState,
    consumer.requestStatus, consumer.desiredPolicy, consumer.legacyActions.credentialId ?: consumer.consumerId, consumer.legacyActions.requestId,
)

/**
 * Sends a new policy for one consumer; NodeSelectionHandler then redraws container, and the dialog
 * when one is given, from the outcome.
 */
fun launchPolicyUpdate(activity: MainActivity, host: CloudHostSummary, consumer: CloudNodePolicyConsumer, key: String, policy: String, container: LinearLayout, dialog: AlertDialog?) {
    activity.lifecycleScope.launch {
        // The agent has the same fields as agentConsumer gives, except the third, the consumer
        // key, which becomes key.
        val agent = agentConsumer(host, consumer).let { CloudAgentConsumer(it.nodeId, it.nodeLabel, key, it.name, it.platform, it.trustState, it.requestStatus, it.desiredPolicy, it.credentialId, it.requestId) }
        // getOrThrow unwraps the request's own Result inside the session block, so its failure is
        // raised there instead of one Result nesting in another.
        val result = activity.runWithSession { UpdateNodePolicy(it, agent, policy).run().getOrThrow() }
        NodeSelectionHandler(result.handlerValue(), activity, policy, consumer, host, container, dialog, null).invoke(this, null)
    }
}

fun launchPolicyChoice(activity: MainActivity, consumer: CloudAgentConsumer, policy: String) {
    activity.lifecycleScope.launch {
        // runWithSession { it } only yields the session; without one the action ends quietly, with
        // no message.
        val session = activity.runWithSession { it }.getOrNull() ?: return@launch
        PolicyUpdateFlow(session, consumer, policy, activity).run()
    }
}

fun launchDisconnect(activity: MainActivity, host: CloudHostSummary, consumer: CloudNodePolicyConsumer, key: String, container: LinearLayout, dialog: AlertDialog?) {
    activity.lifecycleScope.launch {
        val nodeId = MainActivity.hostDisplayName(host) ?: ""
        val result = activity.runWithSession {
            // The disconnect comes first and the node is read again second, so the block's value,
            // which the handler draws, is node info fetched after the disconnect request; the
            // disconnect's own return value is dropped.
            disconnectConsumer(it, nodeId, key)
            activity.fetchNodeInfo(it, nodeId)
        }
        LayoutRestoreContinuation(result.handlerValue(), activity, consumer, host, container, dialog, null).invoke(this, null)
    }
}

fun launchUnlink(activity: MainActivity, host: CloudHostSummary, link: CloudNodeLinkSummary2, container: LinearLayout, dialog: AlertDialog?, onConfirm: Function0<*>?) {
    activity.lifecycleScope.launch {
        // connectAndRefresh gets the link id and the unlink title; wrapping onConfirm in a lambda
        // turns a null callback into a no-op.
        connectAndRefresh(activity, host, link.id, activity.getString(R.string.unlink_title), { onConfirm?.invoke() }, container, dialog)
    }
}

/** The decision goes to the host as an action (linkNode); then the node's link requests again for DecisionResultHandler. */
fun launchDecision(activity: MainActivity, host: CloudHostSummary, request: NodeLinkRequestItem, decision: String, container: LinearLayout, dialog: AlertDialog?, onDone: Function0<*>?) {
    activity.lifecycleScope.launch {
        val session = activity.runWithSession { it }.getOrNull() ?: return@launch
        // The link action runs on the IO dispatcher; a decision d is sent as the action string
        // "link.d", naming the request by its id.
        withContext(Dispatchers.IO) {
            linkNode(activity, session, host, "link.$decision", request.requestId, activity.getString(R.string.link_requests_title)) {
                // The callback launches a new coroutine on lifecycleScope instead of staying on
                // IO, so the reload of the requests and DecisionResultHandler's redraw run in the
                // activity's scope.
                activity.lifecycleScope.launch {
                    val result = activity.runWithSession { LinkRequestsLoader(activity, it, MainActivity.hostDisplayName(host) ?: "").load().getOrThrow() }
                    DecisionResultHandler(result.handlerValue(), decision, activity, request, onDone, host, container, dialog, null).invoke(this, null)
                }
            }
        }
    }
}

/** A link request from the map: one node dragged onto another. */
fun launchLinkRequest(activity: MainActivity, from: CloudHostSummary, to: CloudHostSummary) {
    activity.lifecycleScope.launch {
        // The link goes from the dragged node to the node it was dropped on;
        // CreateNodeLinkCoroutine receives that target for its reply.
        val result = activity.runWithSession { createLinkRequest(it, MainActivity.hostDisplayName(from) ?: "", MainActivity.hostDisplayName(to) ?: "") }
        CreateNodeLinkCoroutine(result.handlerValue(), activity, to, null).invoke(this, null)
    }
}

/** The link chip: the other hosts of the account, one of which gets the link request. */
fun showLinkTargets(activity: MainActivity, host: CloudHostSummary, cloud: CloudNodePoliciesSnapshot, layout: LinearLayout) {
    // These are the ids of peers this host already links to; every entry of cloud.links is taken
    // to be a CloudNodeLinkSummary2.
    val linked = cloud.links.map { (it as CloudNodeLinkSummary2).peerNodeId }.toSet()
    // Candidates are the account's other hosts that are not yet linked, compared by display name.
    // For example, hosts A, B and C, with host A linked to B, leave only C.
    val targets = activity.hostList.filter { MainActivity.hostDisplayName(it) != MainActivity.hostDisplayName(host) && MainActivity.hostDisplayName(it) !in linked }
    // With no candidate, a toast says so and no dialog opens.
    if (targets.isEmpty()) {
        Toast.makeText(activity, R.string.no_link_targets, Toast.LENGTH_SHORT).show()
        return
    }
    // Item labels are built from targets in order, using the title first and the display name when
    // the title is null, so the clicked index which picks the same host back out of targets.
    MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.link_title)
        .setItems(targets.map { it.title ?: MainActivity.hostDisplayName(it) }.toTypedArray()) { _, which ->
            val target = targets[which]
            activity.lifecycleScope.launch {
                val result = activity.runWithSession { createLinkRequest(it, MainActivity.hostDisplayName(host) ?: "", MainActivity.hostDisplayName(target) ?: "") }
                // LayoutUpdateContinuation gets the chosen target and the source host, and redraws
                // layout from the request's outcome.
                LayoutUpdateContinuation(result.handlerValue(), activity, target, null, host, layout, null).invoke(this, null)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun launchEmitterUpdate(activity: MainActivity, host: CloudHostSummary, layout: LinearLayout, key: String, value: Any) {
    activity.lifecycleScope.launch {
        // Sets one emitter control of the host; value goes through untyped as
        // updateEmitterControls takes it, and ConnectResultHandler3 redraws layout.
        val result = activity.runWithSession { updateEmitterControls(it, MainActivity.hostDisplayName(host) ?: "", key, value) }
        ConnectResultHandler3(result.handlerValue(), activity, host, layout, null).invoke(this, null)
    }
}

fun launchRename(activity: MainActivity, host: CloudHostSummary, label: String) {
    activity.lifecycleScope.launch {
        val session = activity.runWithSession { it }.getOrNull() ?: return@launch
        // The rename runs on IO with the session; with no session, nothing is sent.
        withContext(Dispatchers.IO) { hostUpdateCoroutine(session, activity, host, label) }
    }
}

fun launchReboot(activity: MainActivity, host: CloudHostSummary, entry: NodeBootEntry) {
    activity.lifecycleScope.launch {
        val result = activity.runWithSession { rebootHost(activity, host, entry, it).getOrThrow() }
        result.onSuccess {
            // Only a dispatched reboot with no message counts as plain success and gets a short
            // toast. Any message, or another state, opens a dialog; for example, state
            // "reboot_dispatched" with a message shows that message.
            if (it.message == null && it.state == "reboot_dispatched") {
                Toast.makeText(activity, activity.getString(R.string.reboot_sent, host.title), Toast.LENGTH_SHORT).show()
            } else {
                activity.showMessage(activity.getString(R.string.reboot_title), it.message ?: it.state)
            }
        }.onFailure {
            // Failures show their message, or the exception's text when it has none.
            activity.showMessage(activity.getString(R.string.reboot_title), it.message ?: it.toString())
        }
    }
}

fun launchResetIdentity(activity: MainActivity, host: CloudHostSummary, container: LinearLayout) {
    activity.lifecycleScope.launch {
        val result = activity.runWithSession { resetNodeIdentity(it, MainActivity.hostDisplayName(host) ?: "") }
        ResetHostIdentityJob(result.handlerValue(), activity, host, container, null).invoke(this, null)
    }
}

/**
 * Takes an existing session instead of asking runWithSession; the call runs on IO and its Result
 * is read back in the launching scope.
 */
fun launchRevokeTrustedDevice(activity: MainActivity, session: AuthSession, nodeId: String, credentialId: String) {
    activity.lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) { ApiClient.revokeTrustedDevice(session, nodeId, credentialId) }
        result.onSuccess {
            Toast.makeText(activity, R.string.device_revoked, Toast.LENGTH_SHORT).show()
            // The node list reloads only after a successful revoke, forcing a fresh read through
            // NodePanels.
            NodePanels.reloadNodes(activity)
        }.onFailure {
            Toast.makeText(activity, activity.getString(R.string.action_failed, it.message ?: it.toString()), Toast.LENGTH_LONG).show()
        }
    }
}

fun launchRevokeAgentToken(activity: MainActivity, session: AuthSession, token: AgentAccountToken) {
    activity.lifecycleScope.launch {
        // runCatching turns an exception from revokeAgentToken into a failure, so the failure
        // toast covers it; a success reloads nothing.
        val result = withContext(Dispatchers.IO) { runCatching { revokeAgentToken(session, token.id) } }
        result.onSuccess {
            Toast.makeText(activity, R.string.agent_token_revoked, Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, activity.getString(R.string.action_failed, it.message ?: it.toString()), Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * The answer to a wake request, on the main thread: already online, or sent and then
 * watched until the host is online (WaitForOnlineJob), or why it could not be woken.
 */
internal fun wakeResultHandler(response: Result<CloudWakeResult>, activity: MainActivity, host: CloudHostSummary) {
    // An unknown state falls to the else branch and shows the server's message, or the state
    // itself when there is no message.
    response.onSuccess { result ->
        when (result.state) {
            "already_online" -> Toast.makeText(activity, activity.getString(R.string.host_online, host.title), Toast.LENGTH_SHORT).show()
            "wake_dispatched" -> {
                Toast.makeText(activity, activity.getString(R.string.wake_sent, host.title), Toast.LENGTH_SHORT).show()
                // Waiting for the host runs on IO and is not awaited; because it is on
                // lifecycleScope, it is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(Dispatchers.IO) { WaitForOnlineJob(activity, host, MainActivity.hostDisplayName(host) ?: "").run() }
            }
            else -> activity.showMessage(activity.getString(R.string.wake_title), result.message ?: result.state)
        }
    }.onFailure {
        activity.showMessage(activity.getString(R.string.wake_title), it.message ?: it.toString())
    }
}

// ---- MainActivity members that only the Kotlin files call ----

/** The request behind forgetting a host (SyncNodesTask). */
fun MainActivity.connectToCloudHost(cloudHostId: String, session: AuthSession) = forgetNode(session, cloudHostId)

/** The host left the account, or why not. */
@Suppress("UNCHECKED_CAST")
fun MainActivity.handleCloudHostConnect(host: CloudHostSummary, result: Result<Unit>) {
    result.onSuccess {
        // Drops the selection when the forgotten host is the selected one; with nothing selected,
        // the elvis compares host with itself and simply leaves selectedHost null.
        if (MainActivity.hostDisplayName(host) == MainActivity.hostDisplayName(selectedHost ?: host)) selectedHost = null
        Toast.makeText(this, getString(R.string.host_forgotten, host.title), Toast.LENGTH_SHORT).show()
        // Out of the held list at once: a refresh of the held list (panel events) would keep its old record
        hostList = hostList.filterNot(MainPeerMatchFilter(1, this, MainActivity.hostDisplayName(host)) as (CloudHostSummary) -> Boolean)
        // After the local removal, a forced reload asks for the fresh list.
        reloadHosts(true, true)
    }.onFailure {
        showMessage(getString(R.string.forget_title), it.message ?: it.toString())
    }
}

/** After a host change: the host list (and the open detail) again from the panel. */
fun MainActivity.refreshHosts(force: Boolean) = reloadHosts(force, true)

/** After the links changed: the node list and map read the new links. */
fun MainActivity.refreshCloudUi() = reloadHosts(false, true)

/** One agent token, with its dates and the revoke button. */
fun MainActivity.showAgentTokenDetails(token: AgentAccountToken) {
    // A blank label falls back to the generic token title, and missing created or last-used dates
    // show as a dash.
    MaterialAlertDialogBuilder(this)
        .setTitle(token.label.ifBlank { getString(R.string.remote_agent_token) })
        .setMessage(getString(R.string.agent_token_details, token.id, token.createdAt ?: "—", token.lastUsedAt ?: "—"))
        .setPositiveButton(R.string.agent_token_revoke) { _, _ ->
            lifecycleScope.launch {
                // The session is fetched only when Revoke is pressed; without one, the dialog
                // closes and nothing is revoked.
                val session = runWithSession { it }.getOrNull() ?: return@launch
                launchRevokeAgentToken(this@showAgentTokenDetails, session, token)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

// ---- A host's policy sheet (MainActivity.renderHost) ----

fun launchRenderHost(activity: MainActivity, host: CloudHostSummary, container: LinearLayout, dialog: AlertDialog?) {
    activity.lifecycleScope.launch {
        val result = activity.runWithSession { activity.fetchNodeInfo(it, MainActivity.hostDisplayName(host) ?: "") }
        // On success the snapshot becomes activeDetail before the cards are drawn from it; on
        // failure the container keeps only a hint with the error.
        result.onSuccess { snapshot ->
            activity.activeDetail = snapshot
            drawHostDetail(activity, host, snapshot, container, dialog)
        }.onFailure {
            container.removeAllViews()
            container.addView(activity.createHint(it.message ?: it.toString()))
        }
    }
}

/**
 * Lambdas and card builder objects both come in as untyped Function1 and are cast to the
 * LinearLayout-to-Unit body that createCard expects.
 */
@Suppress("UNCHECKED_CAST")
private fun card(activity: MainActivity, title: Int, body: Function1<*, *>) =
    activity.createCard(activity.getString(title), null, body as Function1<LinearLayout, Unit>)

/** Consumers with their policy and actions, emitter controls, links, link requests and activity. */
fun drawHostDetail(activity: MainActivity, host: CloudHostSummary, snapshot: CloudNodePoliciesSnapshot, container: LinearLayout, dialog: AlertDialog?) {
    // The container is cleared first, so drawing again replaces the cards instead of adding a
    // second set.
    container.removeAllViews()
    container.addView(card(activity, R.string.consumers_title, { body: LinearLayout ->
        for (item in snapshot.consumers) {
            val consumer = item as CloudNodePolicyConsumer
            body.addView(activity.createHintView(activity.hostTitle(consumer) + " · " + activity.describeRestriction(consumer.desiredPolicy)))
            val row = LinearLayout(activity)
            // A consumer counts as pending when either its request or its trust is pending;
            // CardBuilder then fills the row with kind 0, and otherwise with kind 1.
            val pending = consumer.requestStatus == "pending" || consumer.trustState == "pending"
            CardBuilder(if (pending) 0 else 1, container, activity, host, consumer, dialog).invoke(row)
            body.addView(row)
        }
    }))
    // Two emitter cards come from builder kinds 0 and 5, then two link cards, the second from the
    // constructor that takes the snapshot first.
    container.addView(card(activity, R.string.emitter_title, CloudDetailCardBuilder2(0, container, activity, host, snapshot)))
    container.addView(card(activity, R.string.emitter_title, CloudDetailCardBuilder2(5, container, activity, host, snapshot)))
    container.addView(card(activity, R.string.links_title, CloudDetailCardBuilder2(2, container, activity, host, snapshot)))
    container.addView(card(activity, R.string.links_title, CloudDetailCardBuilder2(snapshot, activity, host, container)))
    container.addView(card(activity, R.string.requests_title, { body: LinearLayout ->
        for (request in snapshot.linkRequests) body.addView(activity.requestCard(request as NodeLinkRequestItem, host, container, dialog, null))
    }))
    container.addView(card(activity, R.string.activity_title, { body: LinearLayout ->
        for (item in snapshot.activity) {
            val event = item as CloudNodeActivityEvent
            // Null parts are dropped before joining; for example, an event with a type and a time
            // but no consumer name yields two parts with one separator.
            body.addView(activity.createHintView(listOfNotNull(event.eventType, event.consumerName, event.createdAt?.let { activity.formatRelativeTime(it) }).joinToString(" · ")))
        }
    }))
}
