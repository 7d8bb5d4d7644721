package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.RemoteDesktopActivity
import kotlinx.coroutines.launch

/**
 * Callbacks del audio y del P2P: invoke(bytes) recibe un bloque PCM del socket de audio;
 * invoke(ip, port, salt) recibe la p2p_answer del host y empieza el hole punch.
 */
class ConnectCallback(
    @JvmField val activity: RemoteDesktopActivity,
    @JvmField val kind: Int,
) : (ByteArray) -> Unit, (String, Int, String) -> Unit {
    override fun invoke(data: ByteArray) {
        activity.audioPlayer?.enqueue(data)
    }

    override fun invoke(ip: String, port: Int, salt: String) {
        val session = activity.session ?: return
        activity.lifecycleScope.launch { session.onP2pAnswer(ip, port, salt) }
    }
}
