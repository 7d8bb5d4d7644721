package app.remote

import android.util.Log
import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Over the relay: tries to upgrade the session to direct UDP in the background. */
class PaneScaffold(
    private val activity: RemoteDesktopActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = activity.session ?: return
        session.p2pEventListener = { event -> Log.i("RemoteDesktopActivity", "P2P: $event") }
        session.p2pDataListener = { _, data -> activity.runOnUiThread { activity.onFrameReceived(data) } }
        session.p2pAnswerListener = ConnectCallback(activity, 1)
        session.startP2p()
        activity.peerTransport = session.p2pSession
    }
}
