package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun authRefreshRoutine(
    initialSession: AuthSession,
    activity: MainActivity,
) {
    var session = initialSession
    while (true) {
        val result = ApiClient.streamPanelEvents(
            session,
            { call -> activity.activeCall = call },
            { activity.lifecycleScope.launch(Dispatchers.Main) { RefreshActivityLambda(activity, null).invokeSuspend(Unit) } },
        )
        activity.activeCall = null
        val exception = result.exceptionOrNull()
        // Rethrown so cancelling the coroutine ends the loop instead of reconnecting.
        if (exception is CancellationException) throw exception
        // Only this message triggers a refresh; a failed refresh ends the routine.
        if (exception?.message == "Invalid token") {
            val refreshed = ApiClient.refreshSession(session).getOrNull() ?: return
            activity.authSessionStore.save(refreshed)
            session = refreshed
        }
        delay(1500)
    }
}
