/*
 * Runs a stream connection with retries. It resets the owner's reconnect counters and collects one
 * ConnectionAttemptFlow into the caller's collector. After each StreamCloseException it waits a
 * backoff, calls connectInput and collects a fresh attempt. The loop ends when the owner is
 * disconnecting or no longer connected.
 */
package app.remote

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class StreamReconnector(val owner: RemoteDesktopClient) {
    suspend fun run(collector: FlowCollector<Any?>) {
        owner.disconnecting = false
        owner.connected = true
        owner.reconnectCount = 0
        owner._reconnectAttempts.value = 0
        var lastCloseError: StreamCloseException? = null

        if (!owner.connected || owner.disconnecting) return
        try {
            ConnectionAttemptFlow(owner).collect(collector)
            // A flow that simply completes is treated as a close unless a disconnect was
            // requested.
            if (!owner.disconnecting) throw StreamCloseException("Stream flow ended without intent", null, null)
            return
        } catch (error: StreamCloseException) {
            lastCloseError = error
        }

        while (true) {
            if (owner.disconnecting || !owner.connected) return
            val previousCloseCode = lastCloseError?.closeCode
            owner.reconnectCount = owner.reconnectCount + 1
            // The attempt count is published, and the state set to RECONNECTING, before the wait.
            owner._reconnectAttempts.value = owner.reconnectCount
            owner.connectionState.value = ConnectionState.RECONNECTING
            // A 1013 close without detail or caused by video lag gets a short backoff
            val delayMs: Long = if (owner.reconnectCount > owner.maxReconnects) {
                // Once the count passes maxReconnects, every retry waits maxBackoffMs.
                owner.maxBackoffMs
            } else if (previousCloseCode != 1013 ||
                lastCloseError?.detail?.startsWith("Video lagging", ignoreCase = true) == false
            ) {
                // The wait doubles per attempt from baseBackoffMs, up to 32x from attempt 6, then
                // is capped at backoffCapMs.
                minOf(owner.baseBackoffMs * (1L shl minOf(owner.reconnectCount - 1, 5)), owner.backoffCapMs)
            } else {
                // Attempts 1 to 4 wait 250, 500, 1000 and 2000 ms, and later attempts stay at 2000
                // ms.
                minOf(250L * (1L shl minOf(owner.reconnectCount - 1, 3)), 2_000L)
            }
            delay(delayMs)
            owner.connectInput(null)
            if (!owner.connected || owner.disconnecting) return
            try {
                ConnectionAttemptFlow(owner).collect(collector)
                if (!owner.disconnecting) throw StreamCloseException("Stream flow ended without intent", null, null)
                return
            } catch (error: StreamCloseException) {
                lastCloseError = error
            }
        }
    }
}
