/*
 * Sends a pairing action on the IO dispatcher, then reports the outcome with a toast. On success
 * it also reloads the node panels; a failure shows one generic long toast.
 */
package app.remote

import android.widget.Toast
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PairResultHandler2(private val requestId: String, private val method: String, private val fullControl: Boolean, private val credentials: AuthSession, private val request: CloudAgentConsumer, private val activity: MainActivity) {
    suspend fun handle() {
        // Only the send runs on Dispatchers.IO; the toasts below run in the caller's context,
        // which must be able to touch the UI.
        val result = withContext(Dispatchers.IO) {
            PairRequestSender(requestId, method, fullControl, credentials, request).send()
        }

        result.onSuccess {
            Toast.makeText(
                activity,
                if (method == "pair.approve") R.string.pairing_approved else R.string.pairing_rejected,
                Toast.LENGTH_SHORT
            ).show()
            NodePanels.reloadNodes(activity)
        }
        
        result.onFailure {
            Toast.makeText(
                activity,
                R.string.pairing_action_failed,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
