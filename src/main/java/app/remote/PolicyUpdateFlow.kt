/*
 * Runs UpdateNodePolicy on Dispatchers.IO, then, back on the caller's dispatcher, shows a short
 * success toast and reloads the node panels, or shows a long failure toast.
 */
package app.remote

import android.widget.Toast
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PolicyUpdateFlow(
    private val session: AuthSession,
    private val node: CloudAgentConsumer,
    private val policy: String,
    private val activity: MainActivity
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            UpdateNodePolicy(session, node, policy).run()
        }
        result.onSuccess {
            Toast.makeText(activity, R.string.node_policy_updated, Toast.LENGTH_SHORT).show()
            // The reload happens only after a successful update.
            NodePanels.reloadNodes(activity)
        }
        result.onFailure {
            Toast.makeText(activity, R.string.node_policy_update_failed, Toast.LENGTH_LONG).show()
        }
    }
}
