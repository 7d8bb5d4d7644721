/*
 * Keeps a UDP socket on discovery.port listening for peers. After one initial discovery send, it
 * loops on receives, and every ten seconds it resends, prunes expired peers and runs
 * QualityOptionsLoader on the main dispatcher. Each new peer goes into discovery.peers under an
 * "address:port" key and triggers QualityOptionsCollector. The socket is stored in
 * discovery.socket, and the finally block closes it and sets it to null on every exit.
 */
package app.remote

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Background receive loop that collects LAN peers from incoming packets
 * and repeats discovery every 10 seconds.
 */
internal class LanScanJob(
    private val discovery: LanDiscovery,
    private val context: ChannelLabelFormatter,
) {
    suspend fun scan() {
        try {
            // The socket is created unbound so that reuseAddress is set before bind, which is when
            // it takes effect.
            discovery.socket = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // Receives wake every two seconds, so the ten-second resend and the stop check
                // still run when no packets arrive.
                soTimeout = 2000
                bind(InetSocketAddress(discovery.port))
            }
            LanDiscovery.sendDiscovery(discovery, discovery.socket!!)
            val recvBuffer = ByteArray(2048)
            var lastDiscoveryAt = System.currentTimeMillis()
            while (true) {
                val now = System.currentTimeMillis()
                // A receive can block for two seconds, so a resend may come about 12 s after the
                // previous one.
                if (now - lastDiscoveryAt > 10_000) {
                    LanDiscovery.sendDiscovery(discovery, discovery.socket!!)
                    LanDiscovery.removeExpired(discovery)
                    withContext(Dispatchers.Main) {
                        QualityOptionsLoader(discovery, context, null).invokeSuspend(Unit)
                    }
                    lastDiscoveryAt = now
                }
                // A stop is noticed only here, so it can lag by up to one receive timeout.
                if (!discovery.running || !coroutineContext.isActive) break
                try {
                    val packet = DatagramPacket(recvBuffer, recvBuffer.size)
                    discovery.socket?.receive(packet)
                    val discovered = LanDiscovery.parsePeer(discovery, packet)
                    if (discovered != null) {
                        val key = "${discovered.address}:${discovered.port}"
                        // A known peer's entry is replaced, but only a new key notifies the
                        // collector.
                        val isNew = !discovery.peers.containsKey(key)
                        discovery.peers[key] = discovered
                        LanDiscovery.removeExpired(discovery)
                        if (isNew) {
                            withContext(Dispatchers.Main) {
                                QualityOptionsCollector(discovery, context, null).invokeSuspend(Unit)
                            }
                        }
                    }
                } catch (_: SocketTimeoutException) {
                    // periodic wakeup
                }
            }
        } catch (e: Exception) {
            // An exception raised after running has become false is dropped without logging.
            if (discovery.running) {
                Log.w("LanDiscovery", "Continuous scan error: ${e.message}")
            }
        } finally {
            discovery.socket?.close()
            discovery.socket = null
        }
    }
}
