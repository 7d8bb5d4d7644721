/*
 * Fetches the panel's queued host actions, runs each against the live HostServer and reports
 * completed or failed, with a JSON resolution, back to the panel. runPendingHostActions owns the
 * loop and the acknowledgements. executeHostAction dispatches on actionType and writes errors or
 * results into the shared resolution object. authorizeOwned either reuses a matching credential or
 * creates a new one.
 */
package app.host.server

import android.util.Log
import app.remote.PanelApi
import app.remote.CloudHostPendingAction
import app.identity.IdentityStore
import com.brivaza.app.host.HostActivity
import org.json.JSONObject

/**
 * Runs on the host the actions the panel queued (approve/reject a knock, authorise an owned
 * device, policy, revoke) and acknowledges each one with its result.
 */
suspend fun runPendingHostActions(activity: HostActivity) {
    // Without a stored session or a cloud host id, nothing is fetched. A missing secret is sent as
    // an empty string.
    val session = activity.authSessionStore.load() ?: return
    val identity = IdentityStore.load(activity)
    val hostId = identity.cloudHostId ?: return
    val secret = identity.secret ?: ""
    // If the fetch fails, the function logs and returns, so no action is acknowledged in that
    // round.
    val actions = PanelApi.fetchPendingActions(session, hostId, secret, 10).getOrElse {
        Log.w("HostActivity", "[actions] fetch failed: ${it.message}")
        return
    }
    for (action in actions) {
        val resolution = JSONObject()
        // Each action is isolated. An exception stores its message, or "error" if there is none,
        // in the resolution and marks only that action failed; the loop then continues.
        val ok = try {
            executeHostAction(activity, action, resolution)
        } catch (e: Exception) {
            resolution.put("error", e.message ?: "error")
            false
        }
        Log.i("HostActivity", "[actions] ${action.actionType} -> ${if (ok) "completed" else "failed"}")
        // Every fetched action is acknowledged, failed ones included, and the acknowledgement's
        // own result is not checked.
        PanelApi.ackHostActionJob(session, hostId, action.id, if (ok) "completed" else "failed", resolution, secret)
    }
}

fun executeHostAction(activity: HostActivity, action: CloudHostPendingAction, resolution: JSONObject): Boolean {
    // Without a running server, every action fails with host_not_running.
    val server = activity.hostServer ?: run { resolution.put("error", "host_not_running"); return false }
    val payload = action.payload ?: JSONObject()
    when (action.actionType) {
        "pair.approve", "pair.reject" -> {
            val requestId = payload.optString("requestId", "")
            // A missing requestId becomes an empty string and fails here as unknown_request, like
            // any id that is not pending.
            if (!server.pendingKnocks.containsKey(requestId)) { resolution.put("error", "unknown_request"); return false }
            // Approve passes fullControl, which is false when absent. Reject only drops the
            // pending knock.
            if (action.actionType == "pair.approve") server.approveKnock(requestId, payload.optBoolean("fullControl", false))
            else server.pendingKnocks.remove(requestId)
            // The knock notification is cancelled on the UI thread.
            activity.runOnUiThread { activity.cancelKnockNotification(requestId) }
            return true
        }
        "trusted_device.authorize_owned" -> {
            val result = authorizeOwned(server, payload)
            resolution.put("credId", result.credId).put("credential", result.credential).put("isNew", result.isNew)
            return true
        }
        "policy.set" -> return server.setPolicy(payload.optString("credId", ""), payload.optString("policy", "")).also {
            if (!it) resolution.put("error", "unknown_device_or_policy")
        }
        "trusted_device.revoke" -> return server.revokeCredential(payload.optString("credId", "")).also {
            if (!it) resolution.put("error", "unknown_device")
        }
        else -> { resolution.put("error", "unsupported_action"); return false }
    }
}

/** Authorises a device of the same owner: full control and recent authorisation. */
private fun authorizeOwned(server: HostServer, payload: JSONObject): OwnedAuthResult {
    val fingerprint = payload.optString("deviceFingerprint", "").trim()
    val now = System.currentTimeMillis()
    // Because of the isNotEmpty check, a payload without a fingerprint never matches and always
    // gets a new credential.
    val existing = server.credentials.entries.firstOrNull { fingerprint.isNotEmpty() && it.value.deviceFingerprint == fingerprint }
    if (existing != null) {
        // Reuse keeps the existing credId and credential string. It rewrites the entry through
        // DeviceCredential.copy with Permissions.DEFAULT and the current time, and reports isNew
        // as false.
        server.credentials[existing.key] = DeviceCredential.copy(existing.value, Permissions.DEFAULT, now, true, 0)
        return OwnedAuthResult(existing.key, existing.value.credential, false)
    }
    val credId = server.randomHex(16)
    val credential = server.randomHex(64)
    // In a new entry, a blank name becomes "Owned device" and names are cut to 128 characters. An
    // empty fingerprint, platform or model is stored as null.
    server.credentials[credId] = DeviceCredential(
        credential, payload.optString("deviceName", "").ifBlank { "Owned device" }.take(128), fingerprint.ifEmpty { null },
        null, payload.optString("platform", "").ifEmpty { null }, payload.optString("model", "").ifEmpty { null },
        "owned", Permissions.DEFAULT, now, now, true
    )
    return OwnedAuthResult(credId, credential, true)
}
