/*
 * Holds one remote-desktop session made of three parts: an `/input` WebSocket with its own backoff
 * reconnect, a PCM audio WebSocket with its own retry, and a `/stream` loop run by
 * StreamReconnector in the activity's lifecycleScope. In relay mode it can also move to a direct
 * encrypted UDP path through P2pClient. Every socket URL comes from buildSocketRequest, which
 * picks either the relay form or the direct server form. Retries are Runnables posted on a
 * main-looper Handler. Each open of input or audio bumps a generation counter that is handed to
 * that socket's listener. disconnect raises the disconnecting and closed flags, then tears
 * everything down and shuts the OkHttp executors.
 */
package app.remote

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ui.AppHelpers
import com.brivaza.app.InputEvent
import com.brivaza.app.RemoteDesktopActivity
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

class RemoteDesktopClient(
    @JvmField val activity: RemoteDesktopActivity,
    val serverUrl: String,
    @JvmField val token: String
) {
    /**
     * Any server URL containing "/relay/" selects relay mode, and init then parses room, secret
     * and base from it.
     */
    @JvmField val relayMode = serverUrl.contains("/relay/")
    val secure = serverUrl.startsWith("https://") || serverUrl.startsWith("wss://")
    val host: String = serverUrl
        .removePrefix("https://").removePrefix("http://")
        .removePrefix("wss://").removePrefix("ws://")
        .split("/").firstOrNull()
        ?.split(":")?.firstOrNull()
        .orEmpty()
    // Dos clientes separados: uno para entrada/control/audio y otro para el stream.
    val wsClient = createHttpClient()
    /**
     * Both clients are built while the constructor runs, and createHttpClient reads secure and
     * host, so those two must stay declared above them.
     */
    val streamClient = createHttpClient()
    /**
     * Starts DISCONNECTED; forceStreamReconnect moves it to RECONNECTING and disconnect moves it
     * back to DISCONNECTED, and outsiders read it through connectionStateView.
     */
    @JvmField val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    @JvmField val connectionStateView: StateFlow<ConnectionState> = connectionState.asStateFlow()
    /**
     * Reuses a stored non-blank id; otherwise a dashless 32-character UUID is generated and saved
     * with apply(), which writes asynchronously. The value goes into every relay URL as `device`.
     */
    @JvmField val deviceId = SecurePrefs.mergePrefs(activity.applicationContext, "archdesk_client", "brivaza_client")
        .let { prefs ->
            prefs.getString("stable_device_id", null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().replace("-", "")
                    .also { prefs.edit().putString("stable_device_id", it).apply() }
        }
    /**
     * Both backoffs use exponential steps for their first maxReconnects attempts and maxBackoffMs
     * (60 s) after that; disconnect also copies maxReconnects into reconnectCount.
     */
    val maxReconnects = 10
    val baseBackoffMs = 1000L
    val backoffCapMs = 30000L
    val maxBackoffMs = 60000L
    val shortDelayMs = 4000L
    /**
     * Every reconnect, retry and afterReady callback is posted here, so they run on the main
     * thread and can be cancelled with removeCallbacks on this same handler.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every access shown locks on the list itself, and closeInput empties it, which drops any
     * callbacks still waiting.
     */
    val pendingInputs = ArrayList<() -> Unit>() // acciones aplazadas hasta que `/input` esté listo
    val audioConnectionState = MutableStateFlow(0)
    val audioConnectionStateView: StateFlow<Int> = audioConnectionState.asStateFlow()

    /**
     * Set only in init, from the URL in relay mode and to null otherwise; buildSocketRequest needs
     * all three to build a relay URL.
     */
    val relayRoom: String?
    val relaySecret: String?
    val relayBaseUrl: String?

    init {
        if (relayMode) {
            val parts = serverUrl.split("/relay/").getOrNull(1)?.split("/")
            relayRoom = parts?.getOrNull(0)
            relaySecret = parts?.getOrNull(1)
            val baseUrlRaw = serverUrl.split("/relay/").first().trimEnd('/')
            relayBaseUrl = when {
                baseUrlRaw.startsWith("https://") -> "wss://" + baseUrlRaw.removePrefix("https://")
                baseUrlRaw.startsWith("http://") -> "ws://" + baseUrlRaw.removePrefix("http://")
                else -> "wss://$baseUrlRaw"
            }
        } else {
            relayRoom = null
            relaySecret = null
            relayBaseUrl = null
        }
    }

    @JvmField var deviceModel = ""

    // Reconexión del camino `/input`, independiente del stream.
    var reconnectTask: Runnable? = null
    // Reintento programado del audio.
    var streamRetryTask: Runnable? = null
    /**
     * Raised by disconnect and never lowered here; scheduleReconnect, scheduleStreamRetry and
     * forceStreamReconnect all return early while it is set. It is volatile because socket
     * callbacks may read it off the main thread.
     */
    @JvmField @Volatile var disconnecting = false

    // Audio de alta fidelidad: cuando está armado, connectAudio abre
    // `/audio-pcm-hifi` (48 kHz estéreo), salvo por relay.
    @JvmField @Volatile var hifiAudio: Boolean = false

    @JvmField var statusListener: RemoteDesktopCallback? = null
    /**
     * connectAudio passes the sample rate and channel count: 48000 and 2 for hifi, 16000 and 1
     * otherwise.
     */
    @JvmField var audioFormatListener: ((Any?, Any?) -> Unit)? = null
    var p2pDataListener: ((Int, ByteArray) -> Unit)? = null
    @JvmField var monitorRestoredListener: RemoteDesktopCallback? = null
    @JvmField var videoWidth = 0
    @JvmField var videoHeight = 0
    @JvmField var densityDpi = 0
    @JvmField var linkEffectiveType: String? = null
    @JvmField var linkNetworkType: String? = null
    @JvmField var latencyMs: Double? = null
    @JvmField var qualityIntentListener: RemoteDesktopCallback? = null
    var closeListener: (() -> Unit)? = null
    /**
     * Receives "p2p_offer", "p2p_failed", "p2p_fallback" or "p2p_established" as the P2P upgrade
     * progresses.
     */
    var p2pEventListener: ((String) -> Unit)? = null
    @JvmField var statsSink: RemoteActivityRef? = null
    @JvmField var latencyListener: RemoteDesktopCallback? = null
    @JvmField var monitorsUpdatedListener: RemoteDesktopCallback? = null
    var errorListener: ((String) -> Unit)? = null
    var messageListener: ((String) -> Unit)? = null
    var videoDataListener: ((Int, ByteArray) -> Unit)? = null
    @JvmField var controlDeniedListener: RemoteEventAction? = null
    @JvmField var hifiOfferListener: RemoteEventAction? = null
    @JvmField var qualityLabelListener: RemoteDesktopCallback? = null
    @JvmField var p2pAnswerListener: ConnectCallback? = null
    @JvmField var layoutInfoHandler: HostActionDispatcher? = null
    @JvmField val probeTimeoutMs = 5000L
    @JvmField val _reconnectAttempts = MutableStateFlow(0)
    // The stream loop (StreamReconnector) and its pending retry.
    @JvmField var connection: Job? = null
    @JvmField var pendingTask: Runnable? = null
    @JvmField @Volatile var closed = false

    // P2P
    var p2pSession: P2pClient? = null

    @JvmField var mainSocket: WebSocket? = null
    @JvmField var inputSocket: WebSocket? = null
    var controlSocket: WebSocket? = null
    @JvmField var audioSocket: WebSocket? = null
    var reconnectCount = 0
    /**
     * Counter for the input reconnects, used to pick the backoff step; closeInput resets it to 0.
     */
    @JvmField var reconnectAttempt = 0
    @JvmField var streamRetryCount = 0
    @JvmField var sessionId: String? = null
    @JvmField @Volatile var connected = false
    /**
     * Bumped on every new `/input` socket and on closeInput; SessionSocketListener receives the
     * value current at open time.
     */
    @JvmField @Volatile var inputGeneration = 0L
    /**
     * Stays false until a freshly opened `/input` socket is ready, and while it is false
     * connectInput queues afterReady instead of posting it.
     */
    @JvmField @Volatile var inputReady = false
    @JvmField @Volatile var inputWanted = false
    @JvmField @Volatile var audioGeneration = 0L
    @JvmField @Volatile var streaming = false

    fun scheduleReconnect() {
        // Schedules only when input is wanted and the previous socket has already been cleared to
        // null, and keeps at most one task pending.
        if (disconnecting || !inputWanted || inputSocket != null) return
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        reconnectAttempt += 1
        // Attempts 1 to 5 wait 1000, 2000, 4000, 8000 and 15000 ms (16000 capped), attempts 6 to
        // 10 stay at 15000, and from the 11th on each attempt waits 60000.
        val delay = if (reconnectAttempt <= maxReconnects) {
            val step = 1L shl minOf(reconnectAttempt - 1, 4)
            minOf(baseBackoffMs * step, 15000L)
        } else {
            maxBackoffMs
        }
        // When it runs, connectInput cancels and clears reconnectTask itself and keeps inputWanted
        // true.
        val task = Runnable { connectInput(null) }
        reconnectTask = task
        mainHandler.postDelayed(task, delay)
    }

    suspend fun startP2p() {
        if (!relayMode) return
        try {
            val session = P2pClient()
            // discoverPublicEndpoint blocks, so it runs on IO; the returned pair holds the public
            // ip and port.
            val endpoint = withContext(Dispatchers.IO) { session.discoverPublicEndpoint() }
            val port = endpoint.second
            Log.i("P2P", "Discovered public endpoint: ${endpoint.first}:$port")
            val offer = JSONObject()
            offer.put("type", "p2p_offer")
            offer.put("ip", endpoint.first)
            offer.put("port", port)
            // The offer travels over the `/input` socket, and the session is kept so onP2pAnswer
            // can continue with it; on any failure p2pSession stays unset and a later answer is
            // ignored.
            inputSocket?.send(offer.toString())
            p2pSession = session
            p2pEventListener?.invoke("p2p_offer")
            Log.i("P2P", "Sent p2p_offer, waiting for p2p_answer from server")
        } catch (e: Exception) {
            Log.e("P2P", "P2P discovery failed, staying on relay: " + e.message)
            p2pEventListener?.invoke("p2p_failed")
        }
    }

    fun buildSocketRequest(path: String): Request {
        val base = relayBaseUrl
        val room = relayRoom
        val secret = relaySecret
        // All three relay parts must be present; otherwise even a relay URL is dialled directly,
        // with its "/relay/..." path kept in the base.
        return if (relayMode && base != null && room != null && secret != null) {
            val credential = token
            val hostIdentity = AppHelpers.getHostIdentity(activity.applicationContext)
            // Huella del dispositivo: el installId, o el hostId si aquél está vacío.
            val fallbackFp = hostIdentity.installId.trim().removePrefix("install_")
                .ifBlank { hostIdentity.hostId.trim().removePrefix("host_") }
            // Example: installId "install_ab12" gives "android-ab12", and a blank installId with
            // hostId "host_cd34" gives "android-cd34".
            val fingerprint = "android-$fallbackFp"
            // The relay secret is sent in the x-relay-secret header, while room, path, device,
            // fingerprint and credential go in the query.
            Request.Builder()
                .url("$base/client?room=$room&path=$path&device=$deviceId&fingerprint=${URLEncoder.encode(fingerprint, "UTF-8")}&cred=$credential")
                .header("x-relay-secret", secret)
                .build()
        } else {
            val baseUrl = serverUrl.trimEnd('/')
                .let {
                    when {
                        it.startsWith("https://") -> "wss://" + it.removePrefix("https://")
                        it.startsWith("http://") -> "ws://" + it.removePrefix("http://")
                        it.startsWith("wss://") || it.startsWith("ws://") -> it
                        else -> "ws://" + it
                    }
                }
            val credential = token
            Request.Builder().url("$baseUrl$path?cred=$credential").build()
        }
    }

    fun cancelStreamRetry() {
        streamRetryTask?.let { mainHandler.removeCallbacks(it) }
        streamRetryTask = null
    }

    fun connectAudio(callbacks: ConnectCallback) {
        // streaming is set before the early return, so a call made while a socket is already open
        // still cancels any pending retry and keeps retries enabled.
        streaming = true
        cancelStreamRetry()
        if (audioSocket != null) return
        // Relay sessions always use the 16 kHz mono path, whatever hifiAudio says.
        val hifi = hifiAudio && !relayMode
        val audioPath = if (hifi) "/audio-pcm-hifi" else "/audio-pcm"
        // Formato ANTES del handshake.
        audioFormatListener?.invoke(if (hifi) 48000 else 16000, if (hifi) 2 else 1)
        val request = buildSocketRequest(audioPath)

        audioGeneration += 1
        val generation = audioGeneration
        // query(null) drops the query string, so the logged URL leaves out the cred parameter.
        Log.i("BrivaZaClient", "connectAudio -> ${request.url.newBuilder().query(null).build()}")
        audioSocket = wsClient.newWebSocket(request, AudioSocketListener(generation, this, callbacks))
    }

    fun connectInput(afterReady: (() -> Unit)?) {
        // (Re)abre el camino `/input` con reconexión propia. Marca el motivo ANTES
        // del early-return y cancela una reconexión pendiente.
        inputWanted = true
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        // An existing socket is reused: when it is ready the callback is posted to the main
        // thread, otherwise the callback joins pendingInputs.
        inputSocket?.let {
            if (inputReady) {
                afterReady?.let { cb -> mainHandler.post(cb) }
            } else {
                afterReady?.let { synchronized(pendingInputs) { pendingInputs.add(it) } }
            }
            return
        }
        // The callback is queued before newWebSocket is called, so it is already waiting whenever
        // the new socket's listener starts.
        afterReady?.let { synchronized(pendingInputs) { pendingInputs.add(it) } }
        val request = buildSocketRequest("/input")
        inputGeneration += 1
        val generation = inputGeneration
        inputReady = false
        inputSocket = wsClient.newWebSocket(request, SessionSocketListener(generation, this))
    }

    fun disconnect() {
        // Cierre voluntario: apaga cualquier reintento programado.
        disconnecting = true
        // The flags are set before anything is cancelled, so socket callbacks fired by the cancels
        // below see disconnecting and closed and schedule no retries.
        connectionState.value = ConnectionState.DISCONNECTED
        reconnectCount = maxReconnects // impide reconexiones automaticas
        connected = false
        closed = true
        connection?.cancel()
        connection = null
        p2pSession?.close()
        p2pSession = null
        mainSocket?.cancel()
        mainSocket = null
        closeInput()
        controlSocket?.cancel()
        controlSocket = null
        streaming = false
        // Audio gets a normal close with code 1000, while the other sockets are cancelled
        // outright.
        audioSocket?.close(1000, "User disconnected")
        audioSocket = null
        cancelStreamRetry()
        // Apaga los ejecutores de ambos clientes.
        streamClient.dispatcher.executorService.shutdown()
        val executor = wsClient.dispatcher.executorService
        // wsClient's executor is shut down only when it is a different object, so a shared
        // executor is not shut down twice; afterwards neither dispatcher accepts new work.
        if (executor !== streamClient.dispatcher.executorService) {
            executor.shutdown()
        }
    }

    fun closeInput() {
        // Cierra y deja el camino `/input` en un estado limpio, sin marcarlo como
        // queremos-reconectar.
        inputWanted = false
        // Because inputWanted is already false, a scheduleReconnect triggered by the cancel below
        // does nothing, and any pending task is removed here.
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        synchronized(pendingInputs) { pendingInputs.clear() }
        reconnectAttempt = 0
        inputGeneration += 1
        inputReady = false
        inputSocket?.cancel()
        inputSocket = null
    }

    fun forceStreamReconnect(reason: String) {
        // Acts only on a live session that is not disconnecting; it cancels mainSocket and opens
        // nothing itself.
        if (!disconnecting && connected) {
            Log.w("BrivaZaClient", "forceStreamReconnect: $reason")
            connectionState.value = ConnectionState.RECONNECTING
            mainSocket?.cancel()
        }
    }

    suspend fun onP2pAnswer(ip: String, port: Int, saltHex: String) {
        val session = p2pSession ?: return
        Log.i("P2P", "Received p2p_answer: $ip:$port, starting hole punch")
        val secret = relaySecret
        // An empty salt or secret would leave the direct channel unencrypted, so the session is
        // closed and the relay is kept.
        if (saltHex.isEmpty() || secret == null || secret.isEmpty()) {
            Log.w("P2P", "p2p_answer sin salt/secreto: P2P no se cifra -> se mantiene relay")
            p2pEventListener?.invoke("p2p_fallback")
            p2pSession?.close()
            p2pSession = null
            return
        }
        try {
            // The secret and salt are hex strings. The key comes from both plus the fixed
            // "brivaza-p2p-v1" label.
            val secretBytes = P2pClient.hexToBytes(secret)
            val saltBytes = P2pClient.hexToBytes(saltHex)
            val info = "brivaza-p2p-v1".toByteArray(Charsets.UTF_8)
            val sessionKey = P2pClient.deriveKey(secretBytes, saltBytes, info)
            session.sessionKey = SecretKeySpec(sessionKey, "AES")
            Log.i("P2PClient", "AEAD encryption enabled (P2P cifrado)")
        } catch (e: Exception) {
            session.sessionKey = null
            Log.e("P2PClient", "enableEncryption failed: " + e.message)
            // Without a session key the direct channel would be unencrypted, so the relay is kept.
            p2pEventListener?.invoke("p2p_fallback")
            p2pSession?.close()
            p2pSession = null
            return
        }
        // The lambda reads p2pDataListener on each packet, so replacing that listener later still
        // takes effect; it is wired before hole punching starts.
        session.onPacket = { type, data -> p2pDataListener?.invoke(type, data) }
        // holePunch blocks, so it runs on IO; on failure the session is closed and the relay stays
        // in use.
        val punched = withContext(Dispatchers.IO) { session.holePunch(ip, port) }
        if (punched) {
            Log.i("P2P", "P2P hole punch successful! Upgraded to direct UDP connection")
            p2pEventListener?.invoke("p2p_established")
        } else {
            Log.w("P2P", "P2P hole punch failed, continuing on relay")
            p2pSession?.close()
            p2pSession = null
            p2pEventListener?.invoke("p2p_fallback")
        }
    }

    fun createHttpClient(): OkHttpClient {
        // Sin timeout de lectura ni ping: el stream puede quedar en silencio.
        val builder = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
        // Secure URLs get their client from TlsClientFactory with the parsed host, while others
        // use the builder's plain settings, which keep the 10 s connect timeout.
        return when {
            secure -> TlsClientFactory.createTrustedClient(activity, host, builder)
            else -> builder.build()
        }
    }

    fun scheduleStreamRetry(callbacks: ConnectCallback, code: Int?, reason: String?) {
        // Retries only while audio is wanted, no audio socket exists and no disconnect is under
        // way; a stale pending retry is removed first.
        if (disconnecting || !streaming || audioSocket != null) return
        cancelStreamRetry()
        streamRetryCount += 1
        val delay = if (streamRetryCount <= maxReconnects) {
            // 1013 is the WebSocket try-again-later close code; with a null reason or one
            // mentioning "Audio lagging", the short backoff applies and stays at 2000 ms through
            // attempt 10.
            val overloaded = code == 1013 && (reason == null || reason.contains("Audio lagging", ignoreCase = true))
            if (overloaded) {
                // Audio 1013 por carga: backoff corto 250→500→1000→2000 ms.
                val step = 1L shl minOf(streamRetryCount - 1, 3)
                minOf(250L * step, 2_000L)
            } else {
                // Other closes wait 1000, 2000, 4000 and 8000 ms, then 15000 (16000 capped)
                // through attempt 10; from attempt 11 on the delay is 60000 whatever the close
                // code.
                val step = 1L shl minOf(streamRetryCount - 1, 5)
                minOf(baseBackoffMs * step, 15_000L)
            }
        } else {
            maxBackoffMs
        }
        val task = Runnable { connectAudio(callbacks) }
        streamRetryTask = task
        mainHandler.postDelayed(task, delay)
    }

    /** Starts the `/stream` loop (attempt and reconnections) and hands the frames to the collector. */
    fun startConnection(collector: FlowCollector<Any?>?) {
        // A finished job does not block a restart, but a running loop or a closed client does.
        if (closed || connection?.isActive == true) return
        // Without a collector, frames go to a RemoteFrameHandler built for this activity.
        val sink = collector ?: RemoteFrameHandler(activity, 1)
        // The job belongs to the activity's lifecycleScope, so it is cancelled when that lifecycle
        // is destroyed; exceptions other than RequestException are not caught here.
        connection = activity.lifecycleScope.launch {
            try {
                StreamReconnector(this@RemoteDesktopClient).run(sink)
            } catch (e: RequestException) {
                // The host refused the credential: the error shows and the session closes.
                ErrorToastTask(activity, e, null).invokeSuspend(Unit)
            } finally {
                // Clearing connection lets a later startConnection launch a new loop.
                connection = null
            }
        }
    }

    fun sendInput(message: InputEvent) {
        // Sends nothing when `/input` is not open, and the result of send is ignored.
        inputSocket?.send(message.toJson())
    }

    fun sendNavigation(action: String) {
        inputSocket?.send(JSONObject().apply {
            put("type", "navigation")
            put("action", action)
        }.toString())
    }

    companion object {
        @JvmStatic
        fun buildQualityMessage(quality: String?): String {
            // Example: " Ultra " becomes {"type":"set_quality","quality":"high"}.
            val normalized = normalizeQuality(quality)
            return JSONObject().apply {
                put("type", "set_quality")
                put("quality", normalized)
            }.toString()
        }

        // Maps a quality name to high, medium, low or auto; ultra becomes high and
        // anything else, including null, falls back to auto.
        @JvmStatic
        fun normalizeQuality(quality: String?): String {
            // The name is trimmed and lowercased first, so " MEDIUM " still maps to medium.
            return when (quality?.trim()?.lowercase()) {
                "high", "ultra" -> "high"
                "medium" -> "medium"
                "low" -> "low"
                else -> "auto"
            }
        }
    }
}
