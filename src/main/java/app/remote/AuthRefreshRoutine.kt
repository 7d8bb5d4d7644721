package app.remote

import com.brivaza.app.RemoteDesktopActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun authRefreshRoutine(
    initialSession: AuthSession,
    activity: RemoteDesktopActivity,
) {
    var session = initialSession
    while (true) {
        val result = ApiClient.streamPanelEvents(
            session,
            RemoteDesktopCallback(activity),
            RemoteEventAction(activity),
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
