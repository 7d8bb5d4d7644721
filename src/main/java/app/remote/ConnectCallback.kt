package app.remote

import androidx.lifecycle.lifecycleScope
import com.brivaza.app.RemoteDesktopActivity
import kotlinx.coroutines.launch

/**
 * Audio and P2P callbacks: invoke(bytes) gets a PCM block from the audio socket;
 * invoke(ip, port, salt) gets the host's p2p_answer and starts the hole punch.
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
