/*
 * Connects to an owned cloud host, trying a direct route and then a relay route chosen from the
 * host summary, the target and the allow flags. Host nodes are loaded first, and a failure there
 * shows an error toast and stops. Both attempts go through fetchWithDefaults. For the relay
 * attempt, a relay URL is parsed locally or a pairing code is resolved over HTTP. A relay success
 * after a failed direct attempt shows a toast when a VPN network exists, and a total failure shows
 * a toast chosen from the resolve error.
 */
package app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ownedConnectRoutine(
    activity: MainActivity,
    host: CloudHostSummary,
    target: String,
    allowDirect: Boolean,
    allowRelay: Boolean,
) {
    // Nothing is attempted unless the node load succeeds, and its error is shown on the main
    // thread.
    val cloudResult = loadNodes(activity, host)
    if (cloudResult.isFailure) {
        withContext(Dispatchers.Main) {
            showErrorToast(activity, cloudResult)
        }
        return
    }
    // The LAN origin from resolveOrigin wins over host.directTarget; both may be null.
    val lanDirectTarget = activity.resolveOrigin(host) ?: host.directTarget
    val preferredBase = activity.resolveOrigin(host)
    Log.i(
        "MainActivity",
        "[owned-connect] route-debug lanIps=${host.lanIps} directTarget=${host.directTarget} preferLan=$preferredBase target=${target.take(10)} relayTarget=${host.relayTarget?.take(8)}"
    )
    val trimmed = target.trim()
    val targetIsRelay = trimmed.isNotEmpty() && (
        MainActivity.normalizePairingCode(trimmed) != null ||
            trimmed.contains("/relay/", ignoreCase = true) ||
            trimmed.startsWith("wss://", ignoreCase = true) ||
            trimmed.startsWith("ws://", ignoreCase = true) ||
            trimmed.startsWith("relay://", ignoreCase = true)
        )
    // With direct allowed, a LAN or direct target is used first. The raw target is used only when
    // it is not relay-like, so a pairing code never becomes a direct URL.
    val directUrl = if (allowDirect) {
        when {
            lanDirectTarget != null -> lanDirectTarget
            !targetIsRelay -> target
            else -> null
        }
    } else {
        null
    }
    // A relay-like target wins over host.relayTarget, and a blank relayTarget counts as no relay.
    val relayUrl = if (allowRelay) {
        when {
            targetIsRelay -> target
            host.relayTarget.isNullOrBlank() -> null
            else -> host.relayTarget
        }
    } else {
        null
    }

    val directAttempted = directUrl != null
    var directConnected = false
    if (directAttempted) {
        // When a relay fallback exists, direct gets only 4 s so the relay is not held back; as the
        // only route it gets 15 s.
        val timeout = if (relayUrl != null) 4_000L else 15_000L
        directConnected = fetchWithDefaults(
            activity,
            directUrl = directUrl,
            preferredBase = lanDirectTarget ?: directUrl,
            relayHint = host.relayTarget,
            timeoutMs = timeout,
        )
    }
    var success = directConnected
    var relayResolveFailureReason: String? = null
    // The relay is tried only when direct was not attempted or failed. Any exception inside
    // runCatching, from parsing, network or JSON, becomes a failed result.
    if (!directConnected && relayUrl != null) {
        // Relay URLs are parsed locally; pairing codes are resolved by the relay service.
        val prepared = runCatching {
            val pairingCode = MainActivity.normalizePairingCode(relayUrl)
            if (pairingCode == null) {
                val resolved = relayUrl.trim()
                val relayParsed = Pattern.compile(
                    "^(wss?|https?)://([^/]+)/relay/([^/]+)/([^/?#]+)",
                    Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
                )
                    .matcher(resolved)
                // The "^" anchor means find(0) only matches a URL that starts with the scheme.
                if (!relayParsed.find(0)) {
                    throw IllegalStateException("missing_relay_route")
                }
                val proto = relayParsed.group(1).lowercase(Locale.ROOT)
                // WebSocket schemes are mapped to their HTTP forms, so baseUrl always carries an
                // http or https scheme here.
                val httpProto = when (proto) {
                    "wss" -> "https"
                    "ws" -> "http"
                    else -> proto
                }
                ConnectionTarget(
                    baseUrl = "$httpProto://${relayParsed.group(2)}",
                    roomId = relayParsed.group(3),
                    token = relayParsed.group(4),
                )
            } else {
                // A system property can override the resolve endpoint; the normalized code is
                // appended as the query.
                val connection = URL(System.getProperty("brivaza.pairing_resolve_url", "https://wss.pairing-relay.example/resolve") + "?code=" + pairingCode)
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.requestMethod = "GET"
                // Reading responseCode sends the request. The fixed messages for 404 and 429 are
                // the ones matched when the final toast is chosen.
                val responseCode = connection.responseCode
                if (responseCode != 200) {
                    throw IllegalStateException(
                        when (responseCode) {
                            404 -> "pairing_code_expired"
                            429 -> "too_many_attempts"
                            else -> "resolve_error_$responseCode"
                        }
                    )
                }
                val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192)
                    .use { it.readText() }
                // A malformed body throws here. Missing fields become "" through optString and end
                // in invalid_relay_response.
                val resolvePayload = JSONObject(body)
                val relay = resolvePayload.optString("relay", "").trim()
                val room = resolvePayload.optString("room", "").trim()
                val token = resolvePayload.optString("token", "").trim()
                if (relay.isEmpty() || room.isEmpty() || token.isEmpty()) {
                    throw IllegalStateException("invalid_relay_response")
                }
                val httpsRelay = Pattern.compile("^wss://", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    .matcher(relay)
                    .replaceAll("https://")
                val httpRelay = Pattern.compile("^ws://", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    .matcher(httpsRelay)
                    .replaceAll("http://")
                ConnectionTarget(
                    baseUrl = httpRelay,
                    roomId = room,
                    token = token,
                )
            }
        }
        val relayTarget = prepared.getOrNull()
        if (relayTarget == null) {
            val error = prepared.exceptionOrNull()
            // Kept so a failure toast can name an expired code or rate limiting.
            relayResolveFailureReason = error?.message
            // Only the first four characters of the relay string are logged.
            val pairing = relayUrl.take(4)
            val cause = error?.message ?: error?.javaClass?.simpleName ?: "unknown"
            Log.w(
                "MainActivity",
                "[resolve] /resolve falló pairing=${if (pairing.isBlank()) "?" else pairing}… cause=$cause"
            )
        } else {
            // The LAN target is still passed when direct is allowed. The relay hint falls back to
            // relayUrl, and the default timeout applies.
            success = fetchWithDefaults(
                activity,
                directUrl = if (allowDirect) lanDirectTarget else null,
                relayTarget = relayTarget,
                preferredBase = if (allowDirect) lanDirectTarget else null,
                relayHint = host.relayTarget ?: relayUrl,
            )
        }
    }
    if (!success && !directAttempted && directUrl != null) {
        success = fetchWithDefaults(
            activity,
            directUrl = lanDirectTarget,
            preferredBase = lanDirectTarget,
            relayHint = host.relayTarget ?: target,
        )
    }
    // The direct LAN attempt failed but the relay worked: tell the user when a VPN is the likely cause.
    if (directAttempted && !directConnected && success) {
        // A VPN counts as present when any network reports VPN transport; a missing
        // ConnectivityManager counts as no VPN.
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val hasVpn = cm?.let { manager ->
            for (network in manager.allNetworks) {
                val caps = manager.getNetworkCapabilities(network) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@let network
            }
            null
        } != null
        if (hasVpn) {
            Log.i("MainActivity", "[owned-connect] aviso: VPN activa bloquea LAN directa -> usando relay")
            withContext(Dispatchers.Main) {
                showDefaultToast(activity)
            }
        }
    }
    // Only the expired and too-many-attempts resolve errors get their own message. A direct
    // failure, any other resolve error and a failed relay fetch all show recover_timeout.
    if (!success) {
        val messageRes = when (relayResolveFailureReason) {
            "pairing_code_expired" -> R.string.pairing_code_expired
            "too_many_attempts" -> R.string.too_many_attempts
            else -> R.string.recover_timeout
        }
        Log.w(
            "MainActivity",
            "[owned-connect] abort reason=recover_timeout resolveError=${relayResolveFailureReason ?: "none"} relay=${relayUrl != null} direct=${directUrl != null}"
        )
        withContext(Dispatchers.Main) {
            activity.showResourceToast(messageRes)
        }
    }
}
