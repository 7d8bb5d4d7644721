/*
 * Coroutine steps that get this phone a credential from a host and open the remote desktop with
 * it. Direct and relay routes end in the same loop: POST /api/recover with the phone's
 * fingerprint, retried each second until a deadline. On an answer the host is saved as a profile
 * and connected through ConnectionSaveJob. A relay route first polls
 * RelayHostInfoPoller.hasInstalledBuiltins until it returns true. Pairing by PIN or join code
 * posts the same device description to /api/pair. A relay PIN pairing that fails on a first-use
 * certificate asks the user, then retries the whole call.
 */
package app.remote

import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.host.server.HostServer
import kotlin.jvm.internal.Ref
import androidx.lifecycle.lifecycleScope
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// The steps of MainActivity's local connections that run as coroutines.

private fun pairingBody(activity: MainActivity): JSONObject = JSONObject()
    .put("deviceName", Build.MODEL)
    .put("platform", "Android ${Build.VERSION.RELEASE}")
    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    .put("deviceFingerprint", activity.getClientId())

/**
 * One timeout serves both connect and read; client(4_000) waits up to 4 s for each. Write keeps
 * OkHttp's default.
 */
private fun client(timeoutMs: Long): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
    .build()

/** client(timeoutMs); for an https address with the certificate the user accepted on first use, as the relay calls take it. */
internal fun trustedClient(context: Context, base: String, timeoutMs: Long): OkHttpClient =
    if (base.startsWith("https://", true)) TlsClientFactory.createTrustedClient(context, URL(base).host, client(timeoutMs).newBuilder()) else client(timeoutMs)

/** http(s) form of a relay address (wss:// -> https://, ws:// -> http://), without a trailing slash. */
internal fun relayHttpBase(relay: String): String = relay.trim().trimEnd('/')
    .replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
    .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")

/** Step 1 of an owned-host connect: this phone is authorised as an owned device with the signed-in session. */
internal suspend fun loadNodes(activity: MainActivity, host: CloudHostSummary): Result<Unit> =
    activity.runWithSession { session -> OwnedDeviceAuthorizer(activity, host).invoke(session).getOrThrow() }

/**
 * The exception's message is shown when there is one. A successful result, or an error without a
 * message, shows the recover_timeout text.
 */
internal fun showErrorToast(activity: MainActivity, result: Result<*>) {
    val error = result.exceptionOrNull()
    Toast.makeText(activity, error?.message ?: activity.getString(R.string.recover_timeout), Toast.LENGTH_LONG).show()
}

/** The LAN route failed while the relay worked: a VPN is the likely cause. */
internal fun showDefaultToast(activity: MainActivity) {
    Toast.makeText(activity, R.string.vpn_blocks_lan, Toast.LENGTH_LONG).show()
}

/**
 * POST {base}/api/recover with this phone's fingerprint. The host answers with a credential when it already trusts
 * the device (paired before, or authorised as an owned device); null on any other answer or error.
 */
private fun recoverCredential(activity: MainActivity, base: String, timeoutMs: Long): JSONObject? = try {
    // The body carries only the fingerprint from getClientId; the host decides from that alone.
    val body = JSONObject().put("deviceFingerprint", activity.getClientId()).toString()
        .toRequestBody("application/json".toMediaType())
    val request = MainActivity.newRequestBuilder().url("${base.trimEnd('/')}/api/recover").post(body).build()
    // use closes the response on every path, and a non-2xx answer is logged with its status.
    trustedClient(activity, base, timeoutMs).newCall(request).execute().use { response ->
        if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else {
            Log.w("MainActivity", "[recover] ${response.code} from $base")
            null
        }
    }
} catch (e: Exception) {
    // Every failure, whether network, timeout, TLS or JSON, ends as null, so callers only learn
    // "no credential".
    Log.w("MainActivity", "[recover] $base failed: ${e.message}")
    null
}

/** Saves the host that answered base with a credential as a profile, then opens the remote desktop with it (ConnectionSaveJob). */
private fun saveAndConnect(activity: MainActivity, base: String, json: JSONObject, directTarget: String?, relayHint: String?) {
    // ConnectionSaveJob takes its name and host id as Ref.ObjectRef holders; this wraps a plain
    // value in one.
    fun ref(value: String?) = Ref.ObjectRef<String?>().apply { element = value }
    // A blank hostname or hostId becomes null. getString throws JSONException when the answer has
    // no credential, and nothing here catches it.
    ConnectionSaveJob(base, ref(json.optString("hostname").ifEmpty { null }), activity, json.getString("credential"), directTarget, relayHint,
        ref(null), ref(json.optString("hostId").ifEmpty { null }), null).invokeSuspend(Unit)
}

/** Recovers a credential at base, then saves the host's profile and opens the remote desktop with it. */
private suspend fun recoverAndConnect(activity: MainActivity, base: String, timeoutMs: Long, directTarget: String?, relayHint: String?): Boolean {
    // The request runs on IO; a null result ends the attempt with false before anything is saved.
    val info = withContext(Dispatchers.IO) { recoverCredential(activity, base, timeoutMs) } ?: return false
    // Saving and connecting run on the main dispatcher, and true means that step was started.
    withContext(Dispatchers.Main) { saveAndConnect(activity, base, info, directTarget, relayHint) }
    return true
}

/** recoverAndConnect, tried again each second until timeoutMs is over: the host takes an owned device's authorisation on its next check of the panel. */
private suspend fun recoverWithin(activity: MainActivity, base: String, timeoutMs: Long, directTarget: String?, relayHint: String?): Boolean {
    // With timeoutMs 4_000 and attempts that fail at once, tries come at 0, 1, 2, 3 and 4 s. After
    // the last, 5 s exceeds the deadline and the loop returns false.
    val deadline = System.currentTimeMillis() + timeoutMs
    // The deadline is checked only after an attempt, and each attempt may itself take up to
    // timeoutMs, so a hung attempt can end well past the deadline.
    while (!recoverAndConnect(activity, base, timeoutMs, directTarget, relayHint)) {
        if (System.currentTimeMillis() + 1_000L > deadline) return false
        delay(1_000L)
    }
    return true
}

/** Direct route: the host at address; a quick attempt (4 s) when a relay fallback exists, else 15 s. */
suspend fun tryDirectConnect(activity: MainActivity, address: String?, preferredBase: String?, relayHint: String?, quick: Boolean): Boolean {
    // A null or blank address fails at once without a request.
    if (address.isNullOrBlank()) return false
    // The direct target saved with the profile is preferredBase when given, else the address that
    // answered.
    return recoverWithin(activity, address, if (quick) 4_000L else 15_000L, preferredBase ?: address, relayHint)
}

/** Relay route: waits until the room's host is online on the relay, then recovers through the relay. */
suspend fun waitForRelayReady(
    activity: MainActivity,
    directUrl: String?,
    target: ConnectionTarget?,
    preferredBase: String?,
    relayHint: String?,
    pollMs: Long,
    timeoutMs: Long,
): Boolean {
    // Without a relay target there is nothing to poll.
    if (target == null) return false
    val deadline = System.currentTimeMillis() + timeoutMs
    // The check runs on IO, every pollMs, with the same deadline rule as recoverWithin.
    while (!withContext(Dispatchers.IO) { RelayHostInfoPoller.hasInstalledBuiltins(activity, target.baseUrl, target.roomId) }) {
        if (System.currentTimeMillis() + pollMs > deadline) return false
        delay(pollMs)
    }
    // The recover base is <relay base>/relay/<room>/<token>, so /api/recover goes through the
    // relay to the host.
    val base = "${target.baseUrl}/relay/${target.roomId}/${target.token}"
    // recoverWithin starts its own deadline, so polling and recovery together may take up to about
    // twice timeoutMs.
    return recoverWithin(activity, base, timeoutMs, preferredBase ?: directUrl, relayHint)
}

/** Connects an owned host by the direct URL or, given a relay target, through the relay. */
suspend fun fetchWithDefaults(
    activity: MainActivity,
    directUrl: String?,
    relayTarget: ConnectionTarget? = null,
    preferredBase: String?,
    relayHint: String?,
    timeoutMs: Long = 15_000L,
): Boolean = if (relayTarget != null) {
    // The relay is polled once a second.
    waitForRelayReady(activity, directUrl, relayTarget, preferredBase, relayHint, 1_000L, timeoutMs)
} else {
    // Only the choice of quick depends on timeoutMs: the default 15_000 gives a 15 s direct
    // attempt, 10_000 gives a 4 s one.
    tryDirectConnect(activity, directUrl, preferredBase, relayHint, timeoutMs < 15_000L)
}

/** Recovers the credential of a relay room this phone paired with before and connects; false when the host declines. */
suspend fun MainActivity.recoverRelayConnection(relayBase: String, roomId: String, secret: String, code: String?, label: String?): Boolean {
    val relay = relayHttpBase(relayBase)
    // The log carries only the first four characters of the room id and whether a code was given.
    Log.i("MainActivity", "[recover] relay room=${roomId.take(4)} code=${code != null} label=$label")
    // This is a single 10 s attempt, not a retry loop, and it saves no direct target or relay
    // hint.
    return recoverAndConnect(this, "$relay/relay/$roomId/$secret", 10_000L, null, null)
}

/** Label and public id of the cloud host a pairing answered for, when it is one of the account's hosts. */
suspend fun MainActivity.resolvePairedHost(host: String?, label: String?): Pair<String, String?> {
    // The first account host whose title, identity or display name equals host wins.
    val match = hostList.firstOrNull { it.title == host || it.identity == host || MainActivity.hostDisplayName(it) == host }
    // The label is the matched title, else the given label, else host. With no match the public id
    // is null.
    return Pair(match?.title ?: label ?: host.orEmpty(), match?.hostPublicId)
}

/** First-use certificate: asks the user, stores the fingerprint when allowed, then runs onTrusted. */
fun MainActivity.handleTofuFailure(baseUrl: String, failure: FirstUseCertificateException, operation: String, onTrusted: () -> Unit) {
    // The coroutine below suspends while the dialog is open and is cancelled with the activity's
    // lifecycle.
    Log.i("MainActivity", "TOFU $operation: confirmation for ${failure.host} ($baseUrl)")
    lifecycleScope.launch {
        // The coroutine resumes through CertTrustClickListener on the positive button,
        // DialogDismissListener on the negative one, or CancelListener when the dialog is
        // cancelled.
        val trusted = suspendCancellableCoroutine<Boolean> { cont ->
            MaterialAlertDialogBuilder(this@handleTofuFailure)
                .setTitle(2131820643)
                .setMessage(getString(2131820642, failure.host, failure.detail))
                .setPositiveButton(2131820644, CertTrustClickListener(this@handleTofuFailure, failure, cont, 0))
                .setNegativeButton(2131820641, DialogDismissListener(cont, 0))
                .setOnCancelListener(CancelListener(cont))
                .show()
        }
        // onTrusted runs only on acceptance; declining or cancelling ends here with nothing more
        // done.
        if (trusted) onTrusted()
    }
}

/** Pairing by PIN with a host on the LAN. */
fun startAutoPair(activity: MainActivity, serverUrl: String, pin: String) {
    // The trailing slash is trimmed before autoPairCoroutine runs on IO.
    activity.lifecycleScope.launch(Dispatchers.IO) { autoPairCoroutine(serverUrl.trimEnd('/'), activity, pin) }
}

/** Pairing by PIN through the relay: POST {relay}/relay/<room>/<secret>/api/pair. */
fun startRelayAutoPair(activity: MainActivity, baseUrl: String, room: String, secret: String, pin: String) {
    // The client is keyed to relayUrl, the relay's own host, and the room and secret live only in
    // the path.
    val relayUrl = relayHttpBase(baseUrl)
    val base = "$relayUrl/relay/$room/$secret"
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // An https relay goes through the first-use certificate check, as the host connection does.
        val client = trustedClient(activity, relayUrl, 10_000L)
        try {
            val request = MainActivity.newRequestBuilder().url("$base/api/pair")
                .post(pairingBody(activity).put("pin", pin).toString().toRequestBody("application/json".toMediaType())).build()
            // The body is read on IO before the switch to Main, and relayAutoPairCoroutine gets
            // both the response and the text.
            val response = client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            withContext(Dispatchers.Main) { relayAutoPairCoroutine(response, body, relayUrl, room, activity, base, client) }
        } catch (e: Exception) {
            // A first-use certificate failure may be wrapped; findMatchingCause looks for it in
            // the exception's cause chain.
            val tofu = TlsClientFactory.findMatchingCause(e)
            Log.w("MainActivity", "autoPairRelay exception for $relayUrl", e)
            withContext(Dispatchers.Main) {
                // After the user accepts the certificate, the whole pairing reruns with the same
                // arguments, and its client then uses the stored fingerprint.
                if (tofu != null) return@withContext activity.handleTofuFailure(relayUrl, tofu, "auto_pair_relay") { startRelayAutoPair(activity, baseUrl, room, secret, pin) }
                Toast.makeText(activity, activity.getString(R.string.relay_autopair_error, e.message.orEmpty()), Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Joins a host with its join code; the host answers with a credential, or 202 while it asks its user. */
fun connectToServer(activity: MainActivity, baseUrl: String, join: String, deviceName: String) {
    val base = baseUrl.trimEnd('/')
    activity.lifecycleScope.launch(Dispatchers.IO) {
        val result = runCatching {
            // The later put replaces pairingBody's deviceName (the model) with the name the user
            // gave.
            val body = pairingBody(activity).put("knock", true).put("join", join).put("deviceName", deviceName)
            val request = MainActivity.newRequestBuilder().url("$base/api/pair")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            // The client is plain, not trustedClient, with a 10 s timeout, and use closes the
            // response after its code and body are read.
            client(10_000L).newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        }
        withContext(Dispatchers.Main) {
            // A network failure shows join_failed with the exception's message and stops.
            val (code, text) = result.getOrElse { e ->
                Toast.makeText(activity, activity.getString(R.string.join_failed, e.message.orEmpty()), Toast.LENGTH_LONG).show()
                return@withContext
            }
            when (code) {
                // 200 carries the credential JSON, saved with no direct target or relay hint; a
                // non-JSON body throws here on Main.
                200 -> saveAndConnect(activity, base, JSONObject(text), null, null)
                // 202 means the host is still asking its user, and nothing is saved.
                202 -> Toast.makeText(activity, R.string.join_pending, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(activity, activity.getString(R.string.join_failed, "HTTP $code"), Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Shows the pairing-code dialog for a saved relay profile: its relay, room and secret (the end of its relay URL); it shows no code of its own. */
fun showPairingCodeDialog(activity: MainActivity, profileId: String) {
    // An unknown profile id does nothing.
    val profile = activity.getProfileManager().getProfileMap()[profileId] ?: return
    // Without relayServerUrl the relay is the server URL before "/relay/":
    // <relay>/relay/<room>/<secret> gives <relay>. With no such part the whole URL stays.
    val relay = profile.relayServerUrl ?: profile.serverUrl.substringBefore("/relay/")
    activity.lifecycleScope.launch {
        // The secret is the server URL's last path segment.
        PairingCodeDialog(activity, relay, profile.relayRoomId.orEmpty(), profile.serverUrl.substringAfterLast('/'), "").show()
    }
}

/** Saves a host found on the LAN as a direct profile. */
fun saveHost(activity: MainActivity, host: DiscoveredHost) {
    // The first address from addresses is preferred; host.address is used only when that list is
    // empty.
    val address = host.addresses.firstOrNull()?.toString() ?: host.address
    // The server URL is always http, using the chosen address and the host's port.
    val profile = ConnectionProfile(
        name = host.hostname, serverUrl = "http://$address:${host.port}", directTarget = address,
        mac = host.mac, hostName = host.hostname,
    )
    activity.getProfileManager().upsertProfile(profile)
    // The profile list is refreshed right after the upsert, so the new host shows at once.
    activity.refreshProfiles(true)
    Toast.makeText(activity, activity.getString(R.string.host_saved, host.hostname), Toast.LENGTH_SHORT).show()
}

/** Asks this phone's host for a local agent token (AgentTokenFetcher), applies it and shows it; then the agents' permissions. */
fun fetchAgentToken(activity: MainActivity) {
    // The token is fetched on IO; applying it and updating the views happen on Main.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        val res = AgentTokenFetcher(2, null).invokeSuspend(Unit)
        withContext(Dispatchers.Main) {
            AgentTokenApplier(activity, res, null).invokeSuspend(Unit)
            // A failed fetch shows its own text, not the token of an earlier one
            val token = res as? AgentToken
            // A result that is not an AgentToken shows agent_token_failed in place of any earlier
            // token text.
            activity.findViewById<TextView>(R.id.agentTokenText).text = if (token == null) {
                activity.getString(R.string.agent_token_failed)
            } else {
                activity.getString(R.string.agent_token_format, token.token, token.host, token.port, token.transport, token.label)
            }
            // The permission rows are redrawn whether or not the fetch worked.
            showAgentPermissions(activity)
        }
    }
}

/** One row per connected agent of this phone's host, a chip per permission; a tap flips it (ActionClickListener). */
fun showAgentPermissions(activity: MainActivity) {
    val panel = activity.findViewById<LinearLayout>(R.id.agentPanel)
    // The panel is cleared first. With no running HostServer it stays empty.
    panel.removeAllViews()
    val server = HostServer.instance ?: return
    for (agent in server.agentDevices()) {
        // Each agent entry must be a JSONObject, otherwise the cast throws.
        agent as JSONObject
        val credId = agent.optString("credId")
        // An agent without a name is labelled with its credId.
        panel.addView(TextView(activity).apply { text = agent.optString("name", credId) })
        val chips = LinearLayout(activity)
        // Each pair is the permission key and the JSON field holding its current value.
        for ((key, label) in listOf("screen" to "permScreen", "input" to "permInput", "audio" to "permAudio", "clipboard" to "permClipboard")) {
            // The value sits in a BooleanRef, so ActionClickListener can flip the state the chip
            // was drawn with and keep it between taps.
            val enabled = Ref.BooleanRef().apply { element = agent.optBoolean(label) }
            val chip = TextView(activity)
            RemoteHostUi.styleChip(chip, key, activity, enabled.element)
            chip.setOnClickListener(ActionClickListener(enabled, credId, key, chip, key, activity))
            chips.addView(chip)
        }
        // Each agent gets one chip row under its name.
        panel.addView(chips)
    }
}
