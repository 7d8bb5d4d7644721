package app.remote

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**
 * One `/stream` attempt: opens the socket and emits each binary frame. Ends normally after a
 * voluntary close and with StreamCloseException when the host or the network cuts it.
 */
internal class ConnectionAttemptFlow(private val owner: RemoteDesktopClient) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val frames = callbackFlow<Any?> {
            val probeHolder = Ref.ObjectRef<Any?>()
            val received = Ref.BooleanRef()
            val watchdogHolder = Ref.ObjectRef<Any?>()
            val codeHolder = Ref.ObjectRef<Int?>()
            val reasonHolder = Ref.ObjectRef<String?>()
            if (owner.connectionState.value != ConnectionState.RECONNECTING) {
                owner.connectionState.value = ConnectionState.CONNECTING
            }
            val request = owner.buildSocketRequest("/stream")
            Log.i("BrivaZaClient", "connectStream -> ${request.url.newBuilder().query(null).build()}")
            val socket = owner.streamClient.newWebSocket(
                request,
                StreamWebSocketListener(probeHolder, owner, received, this, watchdogHolder, codeHolder, reasonHolder)
            )
            owner.mainSocket = socket
            awaitClose {
                StreamSocketEvents.cancelPendingCallbacks(probeHolder, watchdogHolder, owner)
                if (owner.mainSocket === socket) owner.mainSocket = null
                socket.cancel()
            }
        }.buffer(Channel.UNLIMITED)
        try {
            frames.collect(collector)
        } catch (e: RequestException) {
            // 401: credential unknown to the host; retrying does not help.
            if (e.code == 401) throw e
            throw StreamCloseException(e.message, e.code, e.detail)
        }
    }
}
