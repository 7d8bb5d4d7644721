/*
 * Sends the answer to a pairing request from a coroutine on the activity's scope, handing the
 * request id, method, fullControl and session to PairResultHandler2.
 */
package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import kotlinx.coroutines.launch

/** Answers a pairing request of a cloud host: "pair.approve" (with fullControl) or "pair.reject". */
object PairingCardBuilder {
    @JvmStatic
    fun updatePermission(activity: MainActivity, consumer: CloudAgentConsumer, method: String, fullControl: Boolean) {
        // With no requestId, or later no session, nothing is sent and nothing is shown.
        val requestId = consumer.requestId ?: return
        activity.lifecycleScope.launch {
            val session = activity.runWithSession { it }.getOrNull() ?: return@launch
            PairResultHandler2(requestId, method, fullControl, session, consumer, activity).handle()
        }
    }
}
