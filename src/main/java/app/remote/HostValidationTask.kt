package app.remote

import com.brivaza.app.RemoteDesktopActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tras un cambio de red: comprueba que el host responde y reabre la sesión por la misma ruta;
 * si no responde, muestra el aviso de host inalcanzable.
 */
class HostValidationTask(
    private val activity: RemoteDesktopActivity,
    private val reason: String,
    private val host: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.refreshAuthEndpoints()
        withContext(Dispatchers.Main) {
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            if (activity.isServerReachable) {
                activity.closeConnection(reason)
                activity.connect(false)
            } else {
                RemoteUiTask(activity, 22).run()
            }
        }
    }
}
