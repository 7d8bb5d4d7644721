/*
 * Keeps a panel event stream open for a session, reopening it 1.5 seconds after each end and
 * switching to a refreshed session when the stream fails with "Invalid token". While a stream
 * runs, its call is stored in activity.activeCall; it is cleared after every end.
 */
package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun authRefreshRoutine(
    initialSession: AuthSession,
    activity: MainActivity,
) {
    var session = initialSession
    val context = currentCoroutineContext()
    while (true) {
        val result = ApiClient.streamPanelEvents(
            session,
            { call ->
                activity.activeCall = call
                // Stopped while the ticket was asked for: the stream is not opened.
                if (!context.isActive) call?.cancel()
            },
            { activity.lifecycleScope.launch(Dispatchers.Main) { RefreshActivityLambda(activity, null).invokeSuspend(Unit) } },
        )
        activity.activeCall = null
        val exception = result.exceptionOrNull()
        // Rethrowing cancellation ends the loop instead of retrying.
        if (exception is CancellationException) throw exception
        if (exception?.message == "Invalid token") {
            // If refreshOnce gives null, the routine returns and the stream is not reopened.
            val refreshed = refreshOnce(activity.authSessionStore, session) ?: return
            session = refreshed
        }
        delay(1500)
    }
}
