/*
 * Suspend callback that ends the host sheet load started by showHostSheet. It re-enables the close
 * button, then redraws the host or replaces the loading text with the error.
 */
package app.remote

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope

// Main-thread end of ConnectionSetupJob: shows the node snapshot that was fetched, or why it failed.
class HostViewLoader(
    private val button: AlertDialog,
    private val activity: MainActivity,
    private val host: String,
    private val startedAt: Long,
    private val layout: LinearLayout,
    private val result: Result<Any?>,
    private val target: CloudHostSummary
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showHostSheet disables the close button while loading; it is turned back on whatever the
        // outcome.
        button.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
        result.onSuccess { snapshot ->
            if (snapshot is CloudNodePoliciesSnapshot && MainActivity.hostDisplayName(target) == host) {
                activity.activeDetail = snapshot
            }
            activity.renderHost(target, layout, button)
        }.onFailure { error ->
            layout.removeAllViews()
            // A failure with no message shows the exception's toString instead.
            layout.addView(activity.createHint(error.message ?: error.toString()))
        }
    }
}
