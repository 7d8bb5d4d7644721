package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

// Combines two state flows of the session and collects the result
// into the activity.
class RemoteDesktopSyncJob(
    private val session: RemoteDesktopClient,
    private val activity: RemoteDesktopActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // combine emits only after both flows have a value, then again on every change of either.
        // The scope argument is unused.
        combine(
            session.connectionStateView,
            session.audioConnectionStateView,
            PairWithIndex(3, null) as suspend (ConnectionState, Int) -> Any?
        ).collect(RemoteFrameHandler(this.activity, 0))
    }
}
