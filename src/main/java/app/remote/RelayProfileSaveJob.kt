/*
 * Runs as a coroutine body that first asks the activity to recover a relay link for the host,
 * relay and device ids. Only when that returns false does it build a relay profile, store it,
 * refresh the list and connect.
 */
package app.remote

import app.remote.RemoteHostUi.Companion.connectProfile
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.CoroutineScope

// Tries to recover an existing relay connection; otherwise saves a new
// relay profile and connects with it.
class RelayProfileSaveJob(
    private val activity: MainActivity,
    private val hostId: String,
    private val relayId: String,
    private val deviceId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val recovered = activity.recoverRelayConnection(hostId, relayId, deviceId, null, null)
        if (!recovered) {
            // Trailing slashes are trimmed first, so "s/" with ids r and d gives "s/relay/r/d".
            val relayUrl = "${hostId.trimEnd('/')}/relay/$relayId/$deviceId"
            val profile = ConnectionProfile(name = activity.getString(R.string.relay_connection_name), serverUrl = relayUrl, mac = deviceId, quality = "auto", isRelayProfile = true, relayRoomId = relayId, relayServerUrl = hostId)
            activity.getProfileManager().upsertProfile(profile)
            activity.refreshProfiles(true)
            activity.connectProfile(profile)
        }
    }
}
