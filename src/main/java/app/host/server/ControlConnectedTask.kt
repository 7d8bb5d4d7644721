/*
 * A suspend function object whose invoke refreshes HostActivity's status, copy button and account
 * UI. The completion argument is accepted but never stored.
 */
package app.host.server

import android.util.Log
import com.brivaza.app.R
import com.brivaza.app.host.HostActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** When the relay's control channel connects: shows the state and the relay's URL. */
class ControlConnectedTask(
    private val activity: HostActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Log.i("HostActivity", "[relay] control connected")
        // Returns early once hosting has stopped, so a late event cannot bring the relay state
        // back.
        if (!activity.isHosting) return
        activity.setStatus(activity.getString(R.string.host_status_relay_connected), true)
        // The copy button is enabled only after a relay URL is known.
        activity.copyRelayUrlButton.isEnabled = activity.relayUrl != null
        activity.updateAccountUi()
    }
}
