/*
 * Wakes a server and opens a remote desktop once it answers. ServerProbeCoroutine wraps
 * probeServer as a suspend lambda, so it can be launched as a coroutine block with its stored
 * arguments. probeServer sends Wake-on-LAN, waits, checks the profile's server URL once, and then
 * either starts the connection activity or explains the outcome. Every UI call switches to the
 * main thread.
 */
package app.remote

import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** probeServer as the coroutine block HostActionHandler launches. */
internal class ServerProbeCoroutine(private val activity: MainActivity, private val mac: String, private val profile: ConnectionProfile, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; mac is passed in as the reachability host.
     */
    override suspend fun invoke(scope: CoroutineScope) = probeServer(activity, mac, profile)
}

/** Sends a wake signal, waits, then checks whether the server answers. */
internal suspend fun probeServer(
    activity: MainActivity,
    serverReachabilityHost: String,
    pendingProfile: ConnectionProfile,
) {
    try {
        val sent = WakeOnLan.sendWakeOnLan(activity, serverReachabilityHost)
        // A false result is reported as a missing MAC address, and the probe stops there.
        if (!sent) {
            withContext(Dispatchers.Main) {
                activity.showMessage("Wake failed", "No saved MAC address for this server.")
            }
            return
        }
        withContext(Dispatchers.Main) {
            activity.showStatus("Sent wake signal", "Checking server reachability...")
        }
        // A fixed wait gives the machine time to boot before the single check.
        delay(10000)
        // There is no retry, so a server that comes up later gets the "did not respond yet"
        // message.
        val reachable = ServerReachability.isReachable(3000, pendingProfile.serverUrl)
        withContext(Dispatchers.Main) {
            if (reachable) {
                activity.showStatus("Connecting", "Server responded. Opening remote desktop now...")
                activity.startActivity(ConnectionIntentFactory.buildConnectionIntent(activity, pendingProfile))
            } else {
                activity.showMessage(
                    "Wake-on-LAN sent",
                    "Wake signal sent to the server, but it did not respond at ${pendingProfile.serverUrl} yet.",
                )
            }
        }
    } catch (error: Exception) {
        // An exception from the wake, the wait or the check is shown as a message instead of
        // propagating.
        withContext(Dispatchers.Main) {
            activity.showMessage("Wake server failed", error.message ?: error.toString())
        }
    }
}
