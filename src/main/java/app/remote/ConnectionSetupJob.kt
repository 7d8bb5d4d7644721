package app.remote

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog as ActionButton
import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// Loads the host info with the session credentials, then updates the
// host view on the main thread.
class ConnectionSetupJob(
    private val activity: MainActivity,
    private val host: String,
    private val profile: ActionButton,
    private val startedAt: Long,
    private val layout: LinearLayout,
    private val target: CloudHostSummary
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Fetched first, so the view is only updated once the result, whatever its type, is in.
        val result = activity.runWithSession(AwaitActivityCall(activity, host))
        // Views must be touched on the main thread.
        withContext(Dispatchers.Main, HostViewLoader(profile, activity, host, startedAt, layout, result, target))
    }
}
