/*
 * Builds the explicit intent that starts RemoteDesktopActivity from MainActivity for one saved
 * ConnectionProfile. It copies the profile's id, server URL, token, direct and relay targets, host
 * id, quality and audio flag into extras under fixed string keys, and keeps no state between
 * calls.
 */
package app.remote

import android.content.Intent
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import com.brivaza.app.RemoteDesktopActivity

/** The RemoteDesktopActivity intent for a saved profile, with the extras RemoteHostUi.connectProfile gives it. */
object ConnectionIntentFactory {
    @JvmStatic
    fun buildConnectionIntent(activity: MainActivity, profile: ConnectionProfile): Intent =
        Intent(activity, RemoteDesktopActivity::class.java)
            .putExtra("profile_id", profile.id)
            .putExtra("server_url", profile.serverUrl)
            .putExtra("token", profile.token)
            .putExtra("direct_target", profile.directTarget)
            .putExtra("relay_target", profile.relayTarget)
            .putExtra("host_id", profile.hostId)
            .putExtra("quality", profile.quality)
            .putExtra("audio_enabled", profile.audioEnabled)
}
