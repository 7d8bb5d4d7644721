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
 * Un intento de `/stream`: abre el socket y emite cada frame binario. Termina normal tras un
 * cierre voluntario y con StreamCloseException cuando el host o la red lo cortan.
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
            // 401: credencial desconocida para el host; reintentar no sirve.
            if (e.code == 401) throw e
            throw StreamCloseException(e.message, e.code, e.detail)
        }
    }
}
