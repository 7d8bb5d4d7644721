/*
 * Wakes the host through WakeHostCall inside activity.runWithSession, then hands the response to
 * wakeResultHandler on the main thread.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartupRoutine(
    private val activity: MainActivity,
    private val host: CloudHostSummary,
) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
    // getOrThrow turns a failed wake into an exception, so the handler sees only a successful
    // response.
    val response = activity.runWithSession { WakeHostCall(activity, host)(it).getOrThrow() }
    withContext(Dispatchers.Main) {
        wakeResultHandler(response, activity, host)
    }
} }
