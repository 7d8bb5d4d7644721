package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Por relay: intenta subir la sesión a UDP directo en segundo plano. */
class PaneScaffold(
    private val activity: RemoteDesktopActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = activity.session ?: return
        session.p2pEventListener = { event -> android.util.Log.i("RemoteDesktopActivity", "P2P: $event") }
        session.p2pDataListener = { _, data -> activity.runOnUiThread { activity.onFrameReceived(data) } }
        session.startP2p()
        activity.peerTransport = session.p2pSession
    }
}
