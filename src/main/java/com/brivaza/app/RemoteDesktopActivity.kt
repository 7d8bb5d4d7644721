/*
 * Runs one remote desktop session: it reads the route and credentials from the launching intent,
 * opens a RemoteDesktopClient, decodes incoming video into a TextureView and turns touches, keys
 * and toolbar actions into JSON input messages. The first binary frame picks the decoder, which
 * can only start once the TextureView's surface exists, so whichever of the two arrives second
 * does the attaching. Route code probes hosts over HTTP, turns pairing codes into relay routes and
 * moves to a fallback route when the client's reconnect count reaches its limit. Two main-thread
 * handlers drive the stats refresh, debounced network updates and control auto-hide. zoomScale and
 * the pan offsets are shared by layout and normalizePoint, which maps view pixels to the 0..1
 * coordinates sent to the host.
 */
package com.brivaza.app

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.host.server.RelayClient
import app.remote.ActionReceiver
import app.remote.AudioPlayer
import app.remote.DeferredActionTask
import app.remote.H264Decoder
import app.remote.InputMode
import app.remote.KeyEventForwarder
import app.remote.KeypadClickListener
import app.remote.MjpegDecoder
import app.remote.MonitorInfo
import app.remote.MonitorStrip
import app.remote.NetworkWatcher
import app.remote.PanelTab
import app.remote.PeerTransport
import app.remote.RemoteActivityRef
import app.remote.RemoteActivityTask
import app.remote.RemoteDelayedTask
import app.remote.RemoteDesktopCallback
import app.remote.RemoteDesktopClient
import app.remote.RemoteToolbarClickListener
import app.remote.RemoteUiTask
import app.remote.RemoteVideoSink
import app.remote.RecoveredRoute
import app.remote.RouteChangeContinuation
import app.remote.RouteRetryJob
import app.remote.routeWait
import app.remote.ServerInfoApplier
import app.remote.SessionStarter
import app.remote.SessionStore
import app.remote.SplitViewController
import app.remote.InputModeRunnable
import app.remote.VideoCodec
import app.remote.relayHttpBase
import app.remote.Vp8Decoder
import app.remote.ConnectCallback
import app.remote.ApiClient
import app.ui.binding.RemoteDesktopViews
import app.ui.input.RemoteTouchListener
import com.google.android.material.button.MaterialButton
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import support.DelayedHandlerTask
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sign

/**
 * Remote desktop session: shows the host's screen (H.264, VP8 or MJPEG over WebSocket),
 * plays its audio and sends keyboard, mouse and touches. Extras: server_url, token, quality,
 * audio_enabled, host_id, direct_target, relay_target.
 */
class RemoteDesktopActivity : AppCompatActivity() {
    /**
     * The current client. connect replaces it and closeConnection nulls it, and restartStream
     * compares against it by identity so that a replaced client is ignored.
     */
    @JvmField var session: RemoteDesktopClient? = null
    lateinit var binding: RemoteDesktopViews
    @JvmField var relayClient: RelayClient? = null
    @JvmField var peerTransport: PeerTransport? = null
    /**
     * Built on first use from the application context, so it does not hold the activity;
     * sendAnalyticsEvent reads it on the IO dispatcher.
     */
    val authSessionStore: SessionStore by lazy { SessionStore(applicationContext) }

    // ---- route and connection
    @JvmField var connectUrl: String? = null
    @JvmField var authToken: String? = null
    @JvmField var authHost: String? = null
    /**
     * Starts as the relay_target extra in onCreate; the reconnect watcher in connect and
     * reconnectTarget both use it as the route to move to.
     */
    @JvmField var fallbackHost: String? = null
    /**
     * When it is not blank, preferredRoute returns it ahead of connectUrl, and scheduleRelayRetry
     * does nothing without it.
     */
    @JvmField var directTarget: String? = null
    @JvmField var relayTarget: String? = null
    @JvmField var pairingCode: String? = null
    @JvmField var errorMessage: String? = null
    @JvmField var requestedQuality: String? = "auto" // normalised when sent
    @JvmField var resolutionText: String? = null
    @JvmField var selectedMonitorId: String? = null
    @JvmField var activeDisplayId: String? = null
    @JvmField var autoReconnect = true
    @JvmField var streamReconnectEnabled = true
    @JvmField var wantsAutoReconnect = true
    /**
     * The reconnect watcher in connect checks this first and then sets it before handing over to
     * RouteRetryJob, so a watcher moves the session at most once while the flag stays set.
     */
    @JvmField var isClosing = false
    @JvmField var connectionErrorShown = false
    @JvmField var routeSwitchPending = false
    /**
     * Written by refreshAuthEndpoints from an HTTP probe; updateOverlayVisibility shows the
     * top-left status panel only while it is false.
     */
    @JvmField var isServerReachable = true
    @JvmField var connectAttempts = 0
    @JvmField var reconnectAttempts = 0
    @JvmField var connectTimeoutMs = 2000L
    @JvmField var retryIntervalMs = 15000L
    @JvmField var maxAttempts = 3
    @JvmField var maxRetries = 3
    @JvmField var pressureReconnects = 0
    @JvmField var lastReconnectAt = 0L
    @JvmField var lastPingTime = 0L
    @JvmField var lastWakeTime = 0L
    @JvmField var lastSyncTime = 0L
    @JvmField var sessionStartedAt = 0L
    @JvmField var disconnectedByPause = false
    @JvmField var controllerBackgrounded = false
    @JvmField var isRunningInBackground = false
    @JvmField var connectivityManager: ConnectivityManager? = null
    @JvmField var activeNetwork: Network? = null
    @JvmField var networkWatcher: NetworkWatcher? = null
    @JvmField val stateLock = Any()
    @JvmField var hostValidationJob: Job? = null
    @JvmField var inputJob: Job? = null
    @JvmField var monitorJob: Job? = null
    /**
     * The coroutine started by connect that waits for the reconnect limit; it is replaced on every
     * connect and cancelled in closeConnection.
     */
    @JvmField var routeRetry: Job? = null
    /**
     * The one pending network-status task; queueStatusUpdate removes it from uiHandler before
     * posting its replacement.
     */
    @JvmField var pendingHostRunnable: Runnable? = null

    // ---- video and stats
    @JvmField var videoDecoder: RemoteVideoSink? = null
    @JvmField var videoCodec: VideoCodec? = null
    @JvmField var surface: Surface? = null
    /**
     * Zero until updateStreamGeometry receives a positive size; until then attachDecoder assumes
     * 1920x1080 and enterPip assumes 16:9.
     */
    @JvmField var streamWidth = 0
    @JvmField var streamHeight = 0
    @JvmField var streamStarted = false
    @JvmField var firstFrameShown = false
    /**
     * Becomes true once the surface draws a frame; stopDecoder clears it, so the next drawn frame
     * runs the first-frame task again.
     */
    @JvmField var hasVideoFrame = false
    @JvmField var stallReported = false
    @JvmField var lastFrameAt = 0L
    @JvmField var lastPressureTime = 0L
    @JvmField var pressureQuietUntil = 0L
    @JvmField var pressureCount = 0
    /**
     * A running total for the session; unlike receivedFrames, updateStatus never resets it.
     */
    @JvmField var receivedBytes = 0L
    /**
     * Frames counted since statsWindowStart; updateStatus divides this by the length of the window
     * to get fps and then sets it back to zero.
     */
    @JvmField var receivedFrames = 0
    @JvmField var statsWindowStart = 0L
    @JvmField var fps = 0
    @JvmField var latencyMs = 0
    /**
     * Reposts itself every second on uiHandler, so the single post in onCreate keeps the status
     * text updating until stopStatsTimer removes it.
     */
    private val statsRunner = object : Runnable {
        override fun run() {
            // Ends the loop if a post still arrives after the activity has been torn down.
            if (isDestroyed) return
            updateStatus()
            uiHandler.postDelayed(this, 1000L)
        }
    }

    // ---- audio
    @JvmField var audioPlayer: AudioPlayer? = null
    @JvmField var audioEnabled = false
    @JvmField var hiFiAudio = false // 48 kHz

    // ---- controls and panels
    @JvmField val uiHandler = Handler(Looper.getMainLooper())
    @JvmField val delayHandler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so that cancelPendingOverlay can remove it from delayHandler by
     * identity.
     */
    @JvmField val delayTask = RemoteUiTask(this, 10)
    @JvmField var delayedTask: RemoteDelayedTask? = null
    @JvmField var hideTask: DelayedHandlerTask? = null
    @JvmField var resumeCheckTask: Runnable? = null
    /**
     * The pending auto-hide task posted by scheduleControlsHide; RemoteToolbarHide sets this back
     * to null when it runs.
     */
    @JvmField var controlsHide: Runnable? = null
    @JvmField var inputMode: InputModeRunnable? = null
    @JvmField var overlayController: MonitorStrip? = null
    @JvmField var splitViewController: SplitViewController? = null
    @JvmField var extraKeysPanel: ExtraKeysPanel? = null
    /**
     * refreshPanels shows the chat panel for INFO and the special keys row for SETTINGS; any tab
     * other than NONE also stops the controls from auto-hiding.
     */
    @JvmField var openPanel = PanelTab.NONE
    @JvmField var controlsShown = true
    @JvmField var autoHideEnabled = true
    @JvmField var extraKeysShown = false
    @JvmField var sessionStartReported = false
    @JvmField var isTapDetected = false
    @JvmField var touchHintShown = false
    @JvmField var controlDialogShown = false
    @JvmField var androidHost = false // no mouse
    @JvmField var isMouseDragging = false
    @JvmField var inputModeChosen = false // input mode already chosen for the platform
    @JvmField var isRemoteCursorVisible = false
    @JvmField var currentInputMode = InputMode.TOUCH
    @JvmField var suspended = false

    // ---- touch, cursor and zoom
    lateinit var gestureDetector: GestureDetector
    /**
     * onCreate replaces the 1f default with the display density.
     */
    @JvmField var touchSlop = 1f
    @JvmField var cursorDeltaY = 0f
    @JvmField var sensitivity = 0f
    @JvmField var scrollSensitivity = 0f
    @JvmField var pinchStartX = 0f
    @JvmField var scrollAccumulator = 0f
    @JvmField var pendingScrollSteps = 0f
    @JvmField var lastTapAction = 0f
    @JvmField var activePointerId = 0f
    /**
     * A normalised 0..1 position, used by trackpad moves in panBy and by the click in
     * handlePointerUp; recenterCursor puts it back to 0.5.
     */
    @JvmField var lastTapX = 0.5f
    @JvmField var lastTapY = 0.5f
    /**
     * The last position sent by sendMouseMove, in the same 0..1 space; sendScroll and
     * handleTouchRelease send their events at this point.
     */
    @JvmField var cursorX = 0.5f
    @JvmField var cursorY = 0.5f
    @JvmField var zoomFocusX = 0f
    @JvmField var pinchStartY = 0f
    @JvmField var panX = 0f
    @JvmField var zoomFocusY = 0f
    /**
     * The pixel offset of the zoomed video; clampPan keeps it within half of the extra width that
     * the zoom adds.
     */
    @JvmField var panOffsetX = 0f
    @JvmField var panOffsetY = 0f
    @JvmField var scrollRemainder = 0f
    @JvmField var cursorDeltaX = 0f
    @JvmField var pinchStartSpan = 1f
    @JvmField var gestureStartX = 0f
    @JvmField var gestureStartY = 0f
    @JvmField var lastTouchX = 0f
    @JvmField var lastTouchY = 0f
    /**
     * The scale at the moment a pinch starts, stored by beginZoom.
     */
    @JvmField var zoomLevel = 1f
    /**
     * The current magnification. The toolbar buttons keep it between 1 and 4, and resetZoom sets
     * it back to 1.
     */
    @JvmField var zoomScale = 1f
    @JvmField var isZoomed = false
    @JvmField var isPinching = false
    @JvmField var dragging = false
    @JvmField var threeFingerTapArmed = false
    @JvmField var twoFingerTapPending = false
    @JvmField var mouseButtonHeld = false // drag
    @JvmField var skipNextTap = false
    @JvmField var pinchMode = 0
    @JvmField var pendingCount = 0
    @JvmField var lastActivityTime = 0L
    @JvmField var lastKeyTime = 0L
    @JvmField var pipReceiver: ActionReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_desktop)
        binding = bindViews()
        // The route extras are read before anything uses them; the check further down finishes the
        // activity if they are unusable.
        connectUrl = intent.getStringExtra("server_url")
        authToken = intent.getStringExtra("token")
        directTarget = intent.getStringExtra("direct_target")
        relayTarget = intent.getStringExtra("relay_target")
        authHost = intent.getStringExtra("host_id")
        // The relay route also serves as the fallback that connect's reconnect watcher moves to.
        fallbackHost = relayTarget
        requestedQuality = intent.getStringExtra("quality") ?: "auto"
        audioEnabled = intent.getBooleanExtra("audio_enabled", false)
        touchSlop = resources.displayMetrics.density
        // Set here and cleared in onDestroy, which still runs when the activity finishes early
        // below.
        sessionActive = true

        gestureDetector = GestureDetector(this, TouchGestureListener(this))
        binding.videoView.setOnTouchListener(RemoteTouchListener(this, 2))
        binding.videoView.surfaceTextureListener = SurfaceListener()
        overlayController = MonitorStrip(binding.overlayFrame, RemoteDesktopCallback(this, 3), RemoteDesktopCallback(this, 10))
        val panel = ExtraKeysPanel(this)
        panel.listener = KeyEventForwarder(this)
        extraKeysPanel = panel
        binding.extraKeysPanel.addView(panel)
        bindToolbar()
        splitViewController = SplitViewController(this, binding.videoFrame, binding.webFrame)

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val watcher = NetworkWatcher(this)
        networkWatcher = watcher
        // A failed registration is only logged; the session still runs, but without network
        // callbacks from this watcher.
        try {
            connectivityManager?.registerDefaultNetworkCallback(watcher)
        } catch (e: Exception) {
            Log.w("RemoteDesktopActivity", "No se pudo vigilar la red: " + e.message)
        }
        val receiver = ActionReceiver(this, 1)
        pipReceiver = receiver
        // The receiver is not exported, so only broadcasts from this app reach it; the PiP action
        // built in enterPip sets the package for that reason.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(ACTION_PIP_TOGGLE_AUDIO), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Posted before the route check, so an early finish depends on onDestroy to remove it.
        uiHandler.postDelayed(statsRunner, 1000L)

        // A relay route may come without a credential (RelayProfileSaveJob's profile): the relay's secret lets it in.
        if (connectUrl.isNullOrBlank() || authToken.isNullOrBlank() && connectUrl?.contains("/relay/") != true) {
            Log.e("RemoteDesktopActivity", "Faltan server_url/token")
            finish()
            return
        }
        // While connecting, the overlay shows only the host, with the scheme, port and path
        // stripped.
        binding.connectionStatusOverlay.text = getString(R.string.remote_connecting, validateHost(connectUrl))
        connect(true)
    }

    /**
     * The positional arguments must follow the order of the RemoteDesktopViews constructor; the
     * views after the call are set as properties instead.
     */
    private fun bindViews(): RemoteDesktopViews {
        val views = RemoteDesktopViews(
            findViewById(R.id.rootFrame), findViewById(R.id.scrollView), findViewById(R.id.keyboardButton),
            findViewById(R.id.mouseButton), findViewById(R.id.zoomInButton), findViewById(R.id.zoomOutButton),
            findViewById(R.id.fullscreenButton), findViewById(R.id.infoText), findViewById(R.id.statusText),
            findViewById(R.id.latencyText), findViewById(R.id.fpsText), findViewById(R.id.menuButton),
            findViewById(R.id.ctrlAltDeleteButton), findViewById(R.id.disconnectButton), findViewById(R.id.sessionText),
            findViewById(R.id.overlayFrame), findViewById(R.id.videoFrame), findViewById(R.id.panButton),
            findViewById(R.id.scaleButton), findViewById(R.id.clipboardButton), findViewById(R.id.fileButton),
            findViewById(R.id.settingsButton), findViewById(R.id.qualityButton), findViewById(R.id.rotateButton),
            findViewById(R.id.muteButton), findViewById(R.id.recordButton), findViewById(R.id.toolbarTop),
            findViewById(R.id.toolbarBottom), findViewById(R.id.zoomResetButton), findViewById(R.id.keyPanelButton),
            findViewById(R.id.keyboardRow), findViewById(R.id.extraKeysRow), findViewById(R.id.fnButton),
            findViewById(R.id.escButton), findViewById(R.id.chatInput), findViewById(R.id.chatLabel), findViewById(R.id.chatHint),
            findViewById(R.id.chatStatusText), findViewById(R.id.chatPanel), findViewById(R.id.clipboardLabel),
            findViewById(R.id.fileLabel), findViewById(R.id.sessionLabel), findViewById(R.id.loadingBar),
            findViewById(R.id.loadingContainer), findViewById(R.id.keyF1), findViewById(R.id.keyF2), findViewById(R.id.keyF3),
            findViewById(R.id.keyF4), findViewById(R.id.keyF5), findViewById(R.id.keyF6), findViewById(R.id.keyF7),
            findViewById(R.id.keyF8), findViewById(R.id.keyF9), findViewById(R.id.keyF10), findViewById(R.id.keyF11),
            findViewById(R.id.keyF12), findViewById(R.id.keyF13), findViewById(R.id.keyF14), findViewById(R.id.keyF15),
            findViewById(R.id.keyF16), findViewById(R.id.specialKeysRow), findViewById(R.id.specialKeyLabel),
            findViewById(R.id.modifierLabel), findViewById(R.id.shortcutLabel), findViewById(R.id.shortcutHint),
            findViewById(R.id.messageText), findViewById(R.id.bottomInfoRow), findViewById(R.id.bottomControlRow),
            findViewById(R.id.zoomControlButton), findViewById(R.id.pointerControlButton), findViewById(R.id.touchpadButton),
            findViewById(R.id.gestureButton), findViewById(R.id.videoView), findViewById(R.id.webFrame),
            findViewById(R.id.webView), findViewById(R.id.webControlsRow), findViewById(R.id.webStatusRow),
            findViewById(R.id.divider)
        )
        views.connectionStatusOverlay = findViewById(R.id.connectionStatusOverlay)
        views.loadingSpinner = findViewById(R.id.loadingSpinner)
        views.overlayController = findViewById(R.id.overlayController)
        views.topLeftStatusPanel = findViewById(R.id.topLeftStatusPanel)
        views.touchCursor = findViewById(R.id.touchCursor)
        views.extraKeysPanel = findViewById(R.id.extraKeysPanel)
        views.extraKeysToggle = findViewById(R.id.extraKeysToggle)
        views.numpadOverlay = findViewById(R.id.numpadOverlay)
        return views
    }

    private fun bindToolbar() {
        val b = binding
        // Each number is the action code that RemoteToolbarClickListener receives for that view,
        // so changing a number changes what the button does.
        val actions = listOf<Pair<View, Int>>(
            b.menuButton to 0, b.extraKeysToggle to 1, b.keyF1 to 2, b.keyF2 to 3, b.keyF3 to 4, b.keyF4 to 5, b.escButton to 6,
            b.keyboardButton to 7, b.fullscreenButton to 8, b.scaleButton to 9, b.keyPanelButton to 10, b.infoText to 11,
            b.settingsButton to 12, b.touchpadButton to 13, b.gestureButton to 14, b.keyF5 to 15, b.keyF6 to 16, b.keyF7 to 17,
            b.keyF8 to 18, b.zoomResetButton to 19, b.rotateButton to 20, b.qualityButton to 21, b.muteButton to 22,
            b.recordButton to 23, b.disconnectButton to 24, b.mouseButton to 25, b.panButton to 26, b.keyF9 to 27,
            b.keyF10 to 28, b.keyF11 to 29
        )
        for ((view, action) in actions) view.setOnClickListener(RemoteToolbarClickListener(this, action))
        // keyF12 to keyF14 use KeypadClickListener with codes 0 to 2, which are separate from the
        // toolbar codes above.
        b.keyF12.setOnClickListener(KeypadClickListener(this, 0))
        b.keyF13.setOnClickListener(KeypadClickListener(this, 1))
        b.keyF14.setOnClickListener(KeypadClickListener(this, 2))
        // Each press multiplies the zoom by 1.25 up to a cap of 4 (1, 1.25, 1.5625, … 3.81, then
        // 4). clampPan then trims the pan for the new size before the layout refresh.
        b.zoomInButton.setOnClickListener { zoomScale = (zoomScale * 1.25f).coerceAtMost(4f); clampPan(); requestLayoutUpdate() }
        // Zooming out divides by 1.25 but never goes below 1, the unzoomed size.
        b.zoomOutButton.setOnClickListener { zoomScale = (zoomScale / 1.25f).coerceAtLeast(1f); RemoteUiTask(this, 13).run() }
    }

    /**
     * Connects the TextureView's surface to the decoder; either of the two may exist first.
     */
    private inner class SurfaceListener : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            surface = Surface(texture)
            // A decoder that an earlier frame created while there was no surface is attached here;
            // without this step it would never start.
            videoDecoder?.let { attachDecoder(it) }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // A size change only runs the deferred task; the decoder keeps its current surface.
            DeferredActionTask(this@RemoteDesktopActivity, false, 0).run()
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // The decoder stops before the surface is released, so it never draws into a released
            // surface.
            stopDecoder()
            surface?.release()
            surface = null
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            // Runs the first-frame task once per decoder, because hasVideoFrame stays true until
            // stopDecoder clears it.
            if (!hasVideoFrame) runOnUiThread(RemoteUiTask(this@RemoteDesktopActivity, 7))
            hasVideoFrame = true
        }
    }

    // ================= connection =================

    /** Creates the client, connects `/input` and starts the stream. */
    fun connect(initial: Boolean) {
        // Both values must be non-null; if either is missing the call does nothing.
        val url = connectUrl ?: return
        val token = authToken ?: return
        val client = RemoteDesktopClient(this, url, token)
        client.statsSink = RemoteActivityRef(this)
        // The screen size in pixels and the density are handed to the client before
        // startConnection.
        client.videoWidth = resources.displayMetrics.widthPixels
        client.videoHeight = resources.displayMetrics.heightPixels
        client.densityDpi = resources.displayMetrics.densityDpi
        client.deviceModel = Build.MODEL ?: "Android"
        // Stored before startConnection, so callbacks from the new client pass the identity check
        // in restartStream.
        session = client
        streamStarted = true
        // Starts a fresh one-second fps window.
        statsWindowStart = SystemClock.elapsedRealtime()
        // The argument is true on every call except the first one from onCreate.
        SessionStarter(!initial, this).invoke()
        client.startConnection(null)
        if (audioEnabled) startAudioPlayer()
        // A direct route that keeps dropping: once the stream's quick retries (maxReconnects) are
        // used up, RouteRetryJob moves the session to the fallback route.
        routeRetry?.cancel()
        // The previous job is cancelled just above, so only one watcher exists per client.
        routeRetry = lifecycleScope.launch {
            // first suspends until the client's counter reaches maxReconnects; if maxReconnects is
            // 3, the values 0, 1 and 2 pass by and 3 resumes the job.
            val count = client._reconnectAttempts.first { it >= client.maxReconnects }
            val fallback = fallbackHost?.takeIf { it.isNotBlank() }
            // No switch happens over the relay, when there is no fallback, or when a switch is
            // already under way.
            if (client.relayMode || fallback == null || isClosing) return@launch
            isClosing = true
            reconnectAttempts = count
            RouteRetryJob(this@RemoteDesktopActivity, fallback, count).run()
        }
    }

    fun restartStream(client: RemoteDesktopClient) {
        // A client that has been replaced or closed, or an activity that is finishing, does not
        // reconnect.
        if (client !== session || isFinishing) return
        client.startConnection(null)
    }

    fun closeConnection(reason: String) {
        Log.i("RemoteDesktopActivity", "Cerrando conexión: $reason")
        // The jobs are cancelled before disconnect, so the reconnect watcher cannot start a route
        // switch for a client that is being dropped.
        inputJob?.cancel()
        inputJob = null
        routeRetry?.cancel()
        routeRetry = null
        session?.disconnect()
        session = null
    }

    fun setActiveRoute(url: String, token: String) {
        connectUrl = url
        authToken = token
    }

    fun isSameHost(url: String?): Boolean {
        // A blank URL never matches, even when connectUrl is also blank.
        if (url.isNullOrBlank()) return false
        return hostOf(url) == hostOf(connectUrl)
    }

    /**
     * Keeps the text between the scheme and the first slash, drops any port and lowercases it, so
     * the same host over ws, wss or https with different ports compares equal. Input without a
     * scheme is read from its start.
     */
    private fun hostOf(url: String?): String =
        (url ?: "").substringAfter("://").substringBefore("/").substringBefore(":").lowercase()

    fun preferredRoute(): String? = directTarget?.takeIf { it.isNotBlank() } ?: connectUrl

    /** Host shown in the overlay while the route is checked. */
    fun resolveHost(): String = validateHost(connectUrl)

    /**
     * Falls back to the raw URL when no host can be extracted, and to an empty string for null.
     */
    fun validateHost(url: String?): String = hostOf(url).ifBlank { url ?: "" }

    /**
     * Leaves isServerReachable unchanged when there is no URL.
     */
    suspend fun refreshAuthEndpoints() {
        val url = connectUrl ?: return
        isServerReachable = probe(url)
    }

    /** Whether the host of that route answers (HTTP below 500). */
    private suspend fun probe(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Builds a new client for each call, with only the connect timeout shortened to three
            // seconds.
            val client = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS).build()
            // WebSocket schemes become their HTTP equivalents and the root path is requested; a
            // 404 counts as reachable, while a 5xx or any exception does not.
            val http = url.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://").trimEnd('/')
            client.newCall(Request.Builder().url("$http/").build()).execute().use { it.code < 500 }
        } catch (e: Exception) {
            false
        }
    }

    /** Moves the session to another route (host) if it answers (RouteChangeContinuation); returns whether it switched. */
    suspend fun resolveHost(host: String?, reason: String? = null): Boolean {
        // A null or blank host, or a pairing code the resolver cannot answer, returns false before
        // any probe is made.
        val target = host?.takeIf { it.isNotBlank() }?.let { pairedRoute(it) } ?: return false
        val url = connectUrl
        val token = authToken ?: return false
        Log.i("RemoteDesktopActivity", "resolveHost $target (${reason ?: "-"})")
        // The target is probed first, so an unreachable route leaves the current session as it is.
        if (!probe(target)) return false
        // The continuation runs on the main thread, and its result is cast to the Boolean this
        // method returns.
        return withContext(Dispatchers.Main) {
            RouteChangeContinuation(this@RemoteDesktopActivity, url, token, target, RecoveredRoute(target, token), reason ?: "route change", null)
                .invokeSuspend(Unit) as Boolean
        }
    }

    /** A relay pairing code (a profile's relay_target) as the relay route the pairing resolver gives for it; any other route as it is. */
    private suspend fun pairedRoute(route: String): String? {
        // If normalizePairingCode returns null, the route is not a code and is returned unchanged.
        val code = MainActivity.normalizePairingCode(route) ?: return route
        return withContext(Dispatchers.IO) {
            try {
                val resolver = System.getProperty("brivaza.pairing_resolve_url", "https://wss.pairing-relay.example/resolve")
                OkHttpClient().newCall(Request.Builder().url("$resolver?code=$code").build()).execute().use {
                    // A non-2xx reply gives null. A missing relay, room or token field makes
                    // getString throw, which ends in the catch and also gives null.
                    if (!it.isSuccessful) return@use null
                    val answer = JSONObject(it.body?.string().orEmpty())
                    "${relayHttpBase(answer.getString("relay"))}/relay/${answer.getString("room")}/${answer.getString("token")}"
                }
            } catch (e: Exception) {
                Log.w("RemoteDesktopActivity", "Pairing code $code not resolved: " + e.message)
                null
            }
        }
    }

    /**
     * Without a target, preferredRoute is tried, which picks directTarget first and then
     * connectUrl.
     */
    suspend fun connectTarget(target: String?): Boolean = resolveHost(target ?: preferredRoute(), "connect")

    /**
     * Without a target, fallbackHost is tried, which is the intent's relay_target unless it has
     * changed since.
     */
    suspend fun reconnectTarget(target: String?): Boolean = resolveHost(target ?: fallbackHost, "reconnect")

    /** No other route: reopens the session on the same one if the host answers; otherwise shows that it cannot be reached. */
    fun showScreenReadyFallback(host: String) {
        lifecycleScope.launch {
            // The probe runs off the main thread and the activity may finish meanwhile, which is
            // why the check follows it.
            refreshAuthEndpoints()
            if (isFinishing || isDestroyed) return@launch
            if (isServerReachable) {
                // The old client is closed before connect(false), so two clients never share
                // session.
                closeConnection("network change ($host)")
                connect(false)
            } else {
                RemoteUiTask(this@RemoteDesktopActivity, 22).run()
            }
        }
    }

    fun queueStatusUpdate(reason: String) {
        Log.i("RemoteDesktopActivity", "Estado de red: $reason")
        // Debounces network events: each call replaces the pending task, so a burst of events
        // within 1.2 s leaves only the last reason to run.
        val previous = pendingHostRunnable
        if (previous != null) uiHandler.removeCallbacks(previous)
        val task = RemoteActivityTask(this, reason, 0)
        pendingHostRunnable = task
        uiHandler.postDelayed(task, 1200L)
    }

    fun openUrl(url: String?, onFailure: SessionStarter?) {
        try {
            // Any failure to start a viewer, including a null URL or no app to handle it, goes to
            // onFailure when one is given.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            onFailure?.invoke()
        }
    }

    /** Session metrics: when signed in they go to the panel, best effort; otherwise only to the log. */
    fun sendAnalyticsEvent(name: String, params: Map<String, Any?>) {
        Log.i("RemoteDesktopActivity", "event $name $params")
        // The event is always logged; it is posted on the IO dispatcher only when a stored account
        // exists.
        lifecycleScope.launch(Dispatchers.IO) {
            val account = authSessionStore.load() ?: return@launch
            ApiClient.postSessionMetrics(account, JSONObject(params).put("event", name))
        }
    }

    // ================= video =================

    /** A binary frame of the stream: the first one picks the decoder. */
    fun onFrameReceived(data: ByteArray) {
        receivedFrames++
        receivedBytes += data.size
        lastFrameAt = SystemClock.elapsedRealtime()
        // The codec is sniffed only when no decoder exists, so after stopDecoder the next frame
        // chooses again. attachDecoder waits without error if the surface is not ready.
        val sink = videoDecoder ?: createDecoder(sniffCodec(data)).also { attachDecoder(it) }
        sink.submitFrame(data)
        // Nothing here clears firstFrameShown, so this task runs once per activity.
        if (!firstFrameShown) {
            firstFrameShown = true
            runOnUiThread(RemoteUiTask(this, 6))
        }
    }

    private fun sniffCodec(data: ByteArray): VideoCodec {
        // Frames starting with FF D8 pick MJPEG, and frames starting with 00 00 01 or 00 00 00 01
        // pick H.264, which needs at least four bytes. Anything else, including very short frames,
        // is treated as VP8.
        if (data.size > 1 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()) return VideoCodec.MJPEG
        if (data.size > 3 && data[0] == 0.toByte() && data[1] == 0.toByte() && (data[2] == 1.toByte() || data[3] == 1.toByte())) return VideoCodec.H264
        return VideoCodec.VP8
    }

    private fun createDecoder(codec: VideoCodec): RemoteVideoSink {
        videoCodec = codec
        val sink: RemoteVideoSink = when (codec) {
            VideoCodec.H264 -> H264Decoder()
            VideoCodec.MJPEG -> MjpegDecoder()
            VideoCodec.VP8 -> Vp8Decoder()
        }
        // The frame, error and resync listeners are attached before the sink is stored, so the
        // first frame already reports through them.
        sink.attachFrameListener(RemoteDesktopCallback(this, 0))
        sink.attachErrorListener(RemoteDesktopCallback(this, 1))
        sink.attachResyncListener(RemoteDesktopCallback(this, 2))
        videoDecoder = sink
        return sink
    }

    private fun attachDecoder(sink: RemoteVideoSink) {
        // With no surface nothing happens yet; onSurfaceTextureAvailable attaches the decoder
        // later.
        val s = surface ?: return
        // Until a size is known, 1920x1080 is assumed.
        sink.onSurfaceChanged(s, if (streamWidth > 0) streamWidth else 1920, if (streamHeight > 0) streamHeight else 1080)
        sink.start()
    }

    /** Stream size announced by server_info or by the chosen monitor. */
    fun updateStreamGeometry(codec: VideoCodec?, width: Int, height: Int) {
        // Zero or negative sizes are ignored completely.
        if (width <= 0 || height <= 0) return
        val changed = width != streamWidth || height != streamHeight
        streamWidth = width
        streamHeight = height
        // The codec from server_info fills in only when no frame has picked one yet.
        if (codec != null && videoCodec == null) videoCodec = codec
        if (changed) {
            val sink = videoDecoder
            // On a real size change the running decoder is stopped and restarted on the same
            // surface with the new size; an unchanged size only stores the codec.
            if (sink != null && surface != null) {
                sink.stopDecoding()
                attachDecoder(sink)
            }
            DeferredActionTask(this, true, 0).run()
        }
    }

    fun stopDecoder() {
        videoDecoder?.stopDecoding()
        // Clearing the reference makes the next frame create a new decoder.
        videoDecoder = null
        hasVideoFrame = false
    }

    fun releaseSurface() {
        stopDecoder()
    }

    fun stopStatsTimer() {
        uiHandler.removeCallbacks(statsRunner)
    }

    /** Fits the TextureView to the stream's aspect ratio. */
    fun updateVideoLayout() {
        val w = streamWidth
        val h = streamHeight
        val frame = binding.videoFrame
        // Does nothing until both the stream size and the frame's layout are known.
        if (w <= 0 || h <= 0 || frame.width == 0 || frame.height == 0) return
        // A letterbox fit: a 1080x2000 frame and a 1920x1080 stream give a scale of min(0.5625,
        // 1.85) = 0.5625, so the view becomes 1080x607.
        val scale = minOf(frame.width / w.toFloat(), frame.height / h.toFloat())
        val params = binding.videoView.layoutParams
        params.width = (w * scale).toInt()
        params.height = (h * scale).toInt()
        binding.videoView.layoutParams = params
    }

    fun parseServerInfo(message: JSONObject) {
        val platform = message.optString("platform", "")
        // A missing monitors array is parsed as an empty list.
        val monitors = parseMonitors(message.optJSONArray("monitors") ?: JSONArray())
        val res = message.optJSONObject("resolution")
        // A resolution without a positive width is dropped.
        val resolution = if (res != null && res.optInt("width") > 0) kotlin.Pair(res.optInt("width"), res.optInt("height")) else null
        // A blank activeMonitor keeps the current activeDisplayId.
        val active = message.optString("activeMonitor", "").ifBlank { activeDisplayId ?: "" }
        // Parsing runs on the calling thread and the result is applied on the UI thread, with
        // H.264 assumed if no frame has set a codec yet.
        runOnUiThread(ServerInfoApplier(this, platform, monitors, resolution, videoCodec ?: VideoCodec.H264, active))
    }

    fun orderByPreference(monitors: List<MonitorInfo>): List<MonitorInfo> {
        // The order is stored per authHost, or under "default", as a comma-separated list of ids.
        val saved = getSharedPreferences("monitor_order", MODE_PRIVATE).getString(authHost ?: "default", null)
            ?.split(",") ?: return monitors
        // sortedBy is stable: saved ids come first in their saved order, and unknown ids keep
        // their relative order at the end. For example, saved "2,1" with monitors 1, 2, 3 gives 2,
        // 1, 3.
        return monitors.sortedBy { m -> saved.indexOf(m.id).let { if (it < 0) Int.MAX_VALUE else it } }
    }

    /**
     * Elements that are not MonitorInfo are stored by their toString, and apply writes in the
     * background.
     */
    fun saveMonitorOrder(order: List<*>) {
        getSharedPreferences("monitor_order", MODE_PRIVATE).edit()
            .putString(authHost ?: "default", order.joinToString(",") { (it as? MonitorInfo)?.id ?: it.toString() }).apply()
    }

    /** Asks the host for the monitor chosen in the strip; null is "all" (__ALL__, as in session_restored). */
    fun selectMonitor(monitorId: String?) {
        // null becomes "__ALL__", for all monitors.
        val id = monitorId ?: "__ALL__"
        activeDisplayId = id
        val message = JSONObject().put("type", "select_monitor").put("monitorId", id).toString()
        session?.sendInput(InputEvent.RawEvent(message))
        // If no monitor in the strip has this id, as with "__ALL__" unless it is listed, the
        // stream geometry stays as it is.
        val monitor = (overlayController?.monitors as? List<*>)?.firstOrNull { (it as MonitorInfo).id == id } as MonitorInfo? ?: return
        updateStreamGeometry(videoCodec, monitor.width, monitor.height)
    }

    fun toggleMonitorsMode() {
        val strip = overlayController ?: return
        // A visible strip is hidden; otherwise it is rebuilt.
        if (strip.rootLayout?.visibility == View.VISIBLE) strip.hide() else strip.rebuildStrip()
    }

    // ================= audio =================

    fun startAudioPlayer() {
        // Needs a live session; the player is created once and reused until stopStreaming drops
        // it.
        val client = session ?: return
        if (audioPlayer == null) audioPlayer = AudioPlayer()
        client.connectAudio(ConnectCallback(this, 0))
    }

    fun stopStreaming() {
        // Closes the audio socket with the normal close code 1000 and stops stream retries; the
        // player is dropped, so startAudioPlayer creates a new one.
        session?.let {
            it.streaming = false
            it.audioSocket?.close(1000, "Audio stopped")
            it.audioSocket = null
            it.cancelStreamRetry()
        }
        audioPlayer?.stop()
        audioPlayer = null
    }

    fun stopAudio() = stopStreaming()

    fun toggleSound(fromToolbar: Boolean) {
        audioEnabled = !audioEnabled
        if (audioEnabled) startAudioPlayer() else stopStreaming()
        // The muted state is shown at half opacity.
        binding.muteButton.alpha = if (audioEnabled) 1f else 0.5f
        if (fromToolbar) performHaptic(1)
    }

    // ================= input =================

    fun isTrackpadMode(): Boolean = currentInputMode == InputMode.TRACKPAD

    fun setInputMode(mode: InputMode) {
        currentInputMode = mode
        binding.touchpadButton.isSelected = mode == InputMode.TRACKPAD
        binding.gestureButton.isSelected = mode == InputMode.TOUCH
        // Trackpad mode centres and shows the cursor and sends a move to the middle; every other
        // mode hides the cursor.
        if (mode == InputMode.TRACKPAD) recenterCursor() else binding.touchCursor.visibility = View.GONE
    }

    /** A point of the view to normalised (0..1) coordinates of the remote desktop, with zoom and pan. */
    fun normalizePoint(x: Float, y: Float): kotlin.Pair<Float, Float> {
        val view = binding.videoView
        // The minimum of 1 avoids dividing by zero before layout.
        val w = view.width.coerceAtLeast(1)
        val h = view.height.coerceAtLeast(1)
        // Undoes the pan and then the zoom around the view centre. With w 1000, zoomScale 2, no
        // pan and x 750: (250/2 + 500) / 1000 = 0.625.
        val nx = ((x - panOffsetX - w / 2f) / zoomScale + w / 2f) / w
        val ny = ((y - panOffsetY - h / 2f) / zoomScale + h / 2f) / h
        return kotlin.Pair(nx.coerceIn(0f, 1f), ny.coerceIn(0f, 1f))
    }

    fun sendMouseMove(x: Float, y: Float) {
        // Stored so that scrolls and releases land where the cursor last went.
        cursorX = x
        cursorY = y
        session?.sendInput(InputEvent.RawEvent(JSONObject().put("type", "mousemove").put("x", x.toDouble()).put("y", y.toDouble()).toString()))
    }

    fun sendMouseClick(x: Float, y: Float, button: Int) {
        // A click is a mousedown and a mouseup sent back to back at the same point; nothing is
        // sent without a session.
        val client = session ?: return
        client.sendInput(InputEvent.MouseClickEvent("mousedown", button, x, y))
        client.sendInput(InputEvent.MouseClickEvent("mouseup", button, x, y))
        lastActivityTime = SystemClock.elapsedRealtime()
    }

    fun sendScroll(delta: Float) {
        // A zero delta is not sent.
        if (delta == 0f) return
        session?.sendInput(InputEvent.RawEvent(JSONObject().put("type", "scroll").put("x", cursorX.toDouble())
            .put("y", cursorY.toDouble()).put("deltaY", delta.toDouble()).toString()))
    }

    fun sendKeyPress(key: String, code: String) {
        val client = session ?: return
        // Always sent without modifiers, as a keydown followed directly by its keyup.
        client.sendInput(InputEvent.KeyEvent("keydown", key, code, false, false, false, false))
        client.sendInput(InputEvent.KeyEvent("keyup", key, code, false, false, false, false))
        lastKeyTime = SystemClock.elapsedRealtime()
    }

    fun sendKeyWithHaptic(view: View, key: String, code: String) {
        // Constant 1 is the platform's virtual-key feedback.
        view.performHapticFeedback(1)
        sendKeyPress(key, code)
    }

    fun performHaptic(kind: Int) {
        // Kind 0 maps to long-press feedback (0); any other kind maps to virtual-key feedback (1).
        binding.rootFrame.performHapticFeedback(if (kind == 0) 0 else 1)
    }

    fun showCursorAt(x: Float, y: Float) {
        val cursor = binding.touchCursor
        // Cancels any running fade, so the new position is shown fully opaque; the translation
        // centres the cursor image on the point.
        cursor.animate().cancel()
        cursor.translationX = x - cursor.width / 2f
        cursor.translationY = y - cursor.height / 2f
        cursor.alpha = 1f
        cursor.visibility = View.VISIBLE
    }

    fun recenterCursor() {
        lastTapX = 0.5f
        lastTapY = 0.5f
        sendMouseMove(0.5f, 0.5f)
        showCursorAt(binding.videoView.width / 2f, binding.videoView.height / 2f)
    }

    /** Hides the touch cursor after a while without gestures. */
    fun scheduleIdleCheck() {
        // Each call restarts the 1.5 s timer, so the cursor hides only after a full quiet
        // interval.
        binding.touchCursor.removeCallbacks(cursorHideTask)
        binding.touchCursor.postDelayed(cursorHideTask, 1500L)
    }

    /**
     * Kept as a property so that scheduleIdleCheck removes the same instance it posted.
     */
    private val cursorHideTask = Runnable { RemoteUiTask(this, 9).run() }

    fun handlePointerUp(remaining: Int) {
        // Only when no pointers remain is button code 2 clicked at the last tap position.
        if (remaining <= 0) sendMouseClick(lastTapX, lastTapY, 2)
    }

    fun handleTouchRelease() {
        // Sends a button 0 mouseup at the cursor with no matching mousedown here.
        session?.sendInput(InputEvent.MouseClickEvent("mouseup", 0, cursorX, cursorY))
    }

    fun panBy(dx: Float, width: Int, height: Int, dy: Float) {
        if (width <= 0 || height <= 0) return
        // Relative movement in view pixels, scaled to 0..1: with width 1000, a dx of 100 moves
        // 0.1, stopping at the edges.
        lastTapX = (lastTapX + dx / width).coerceIn(0f, 1f)
        lastTapY = (lastTapY + dy / height).coerceIn(0f, 1f)
        sendMouseMove(lastTapX, lastTapY)
    }

    fun beginZoom(event: MotionEvent) {
        isPinching = true
        zoomLevel = zoomScale
        // The span is at least 1, so a ratio taken against it stays finite.
        pinchStartSpan = pointerSpan(event).coerceAtLeast(1f)
        val focus = averagePointer(event, 2)
        // The focus is stored in unscaled content coordinates, with the pan removed.
        zoomFocusX = (focus.first - panOffsetX) / zoomScale
        zoomFocusY = (focus.second - panOffsetY) / zoomScale
    }

    fun endZoom() {
        isPinching = false
        // Scales up to 1.01 count as not zoomed, so a pinch that barely changes the size leaves
        // the view unzoomed.
        isZoomed = zoomScale > 1.01f
        RemoteUiTask(this, 13).run()
    }

    fun resetZoom() {
        zoomScale = 1f
        zoomLevel = 1f
        panOffsetX = 0f
        panOffsetY = 0f
        isZoomed = false
        requestLayoutUpdate()
    }

    fun clampPan() {
        val w = binding.videoView.width
        val h = binding.videoView.height
        // At zoom 2 with w 1000 the limit is ±500 px; at zoom 1 it forces the offsets to 0.
        val maxX = w * (zoomScale - 1f) / 2f
        val maxY = h * (zoomScale - 1f) / 2f
        panOffsetX = panOffsetX.coerceIn(-maxX, maxX)
        panOffsetY = panOffsetY.coerceIn(-maxY, maxY)
    }

    fun requestLayoutUpdate() {
        RemoteUiTask(this, 15).run()
    }

    fun toggleKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val input = binding.chatInput
        // chatInput's focus stands for whether the soft keyboard should be open.
        if (input.hasFocus()) {
            hideKeyboard()
        } else {
            input.requestFocus()
            imm.showSoftInput(input, 0)
        }
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard through the root window token and drops focus, so the next
        // toggleKeyboard opens it again.
        imm.hideSoftInputFromWindow(binding.rootFrame.windowToken, 0)
        binding.chatInput.clearFocus()
    }

    // ================= quality, controls and panels =================

    fun setQuality(quality: String) {
        // The value is normalised once and then used for the field, the socket message and the
        // stored default alike.
        val normalized = RemoteDesktopClient.normalizeQuality(quality)
        requestedQuality = normalized
        session?.let {
            it.sessionId = normalized
            // Sent only while the client's input socket exists.
            it.inputSocket?.send(RemoteDesktopClient.buildQualityMessage(normalized))
        }
        // Persisted as the app-wide default quality.
        getSharedPreferences("app_quality_prefs", MODE_PRIVATE).edit().putString("default_quality", normalized).apply()
        refreshQualityButtons()
    }

    fun refreshQualityButtons() {
        val q = requestedQuality ?: "auto"
        // Only auto, low, medium and high check a button; any other value leaves all four
        // unchecked but still appears in sessionLabel.
        binding.keyF5.isChecked = q == "auto"
        binding.keyF6.isChecked = q == "low"
        binding.keyF7.isChecked = q == "medium"
        binding.keyF8.isChecked = q == "high"
        binding.sessionLabel.text = q
    }

    fun setControlsVisible(visible: Boolean) {
        controlsShown = visible
        val v = if (visible) View.VISIBLE else View.GONE
        binding.toolbarTop.visibility = v
        binding.toolbarBottom.visibility = v
        // Showing the controls restarts the 4 s auto-hide timer; hiding them cancels it.
        if (visible) scheduleControlsHide(this) else cancelPendingHide()
    }

    fun showControls(visible: Boolean) = setControlsVisible(visible)

    fun setAutoHideEnabled(enabled: Boolean) {
        autoHideEnabled = enabled
        if (enabled) scheduleControlsHide(this) else cancelPendingHide()
    }

    fun cancelPendingHide() {
        // The two timers are posted on different handlers, so each must be removed from its own.
        controlsHide?.let { uiHandler.removeCallbacks(it) }
        controlsHide = null
        hideTask?.let { delayHandler.removeCallbacks(it) }
        hideTask = null
    }

    fun cancelPendingOverlay() {
        delayHandler.removeCallbacks(delayTask)
    }

    fun resetControls() {
        binding.extraKeysRow.visibility = View.GONE
    }

    fun setSuspended(value: Boolean) {
        suspended = value
        binding.loadingContainer.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun showPanel(tab: PanelTab) {
        openPanel = tab
    }

    fun refreshPanels() {
        binding.chatPanel.visibility = if (openPanel == PanelTab.INFO) View.VISIBLE else View.GONE
        binding.specialKeysRow.visibility = if (openPanel == PanelTab.SETTINGS) View.VISIBLE else View.GONE
    }

    /**
     * RemoteToolbarHide checks this, so an open panel or extra keys row keeps the toolbars up.
     */
    fun hasOverlayOpen(): Boolean = openPanel != PanelTab.NONE || extraKeysShown

    fun updateOverlayVisibility() {
        // Android hosts get no mouse button and no zoom reset button.
        binding.mouseButton.visibility = if (androidHost) View.GONE else View.VISIBLE
        binding.zoomResetButton.visibility = if (androidHost) View.GONE else View.VISIBLE
        binding.topLeftStatusPanel.visibility = if (isServerReachable) View.GONE else View.VISIBLE
    }

    fun refreshSessionState() {
        val client = session
        // Shows DISCONNECTED when there is no client or no state value yet.
        binding.statusText.text = client?.connectionStateView?.value?.name ?: "DISCONNECTED"
    }

    /** Once-a-second status: fps, latency and bytes. */
    fun updateStatus() {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - statsWindowStart
        // With 45 frames over a 1500 ms window, fps becomes 30; a window shorter than a second
        // keeps the previous fps.
        if (elapsed >= 1000L) {
            fps = (receivedFrames * 1000L / elapsed).toInt()
            statsWindowStart = now
            receivedFrames = 0
        }
        binding.fpsText.text = "$fps fps"
        binding.latencyText.text = "$latencyMs ms"
        binding.infoText.text = resolutionText ?: ""
    }

    fun onLatency(ms: Double) {
        // Fractional milliseconds are truncated.
        latencyMs = ms.toInt()
    }

    fun enterPip() {
        // PictureInPictureParams and RemoteAction need API 26, so older devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The explicit package and FLAG_IMMUTABLE make the broadcast reach only this app's
        // receiver.
        val toggle = PendingIntent.getBroadcast(this, 0, Intent(ACTION_PIP_TOGGLE_AUDIO).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        val action = RemoteAction(Icon.createWithResource(this, android.R.drawable.ic_lock_silent_mode_off), getString(R.string.remote_toggle_audio),
            getString(R.string.remote_toggle_audio), toggle)
        val w = if (streamWidth > 0) streamWidth else 16
        val h = if (streamHeight > 0) streamHeight else 9
        // The platform rejects ratios beyond about 2.39:1 either way, so a 3840x1080 stream (ratio
        // 3.56) uses 16:9 instead.
        val params = PictureInPictureParams.Builder().setAspectRatio(Rational(w, h).let {
            if (w.toFloat() / h > 2.39f || w.toFloat() / h < 0.42f) Rational(16, 9) else it
        }).setActions(listOf(action)).build()
        try {
            // A device that refuses PiP only logs the failure.
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            Log.w("RemoteDesktopActivity", "PiP no disponible: " + e.message)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The toolbars are hidden while in PiP and shown again when it ends.
        setControlsVisible(!isInPictureInPictureMode)
    }

    override fun onResume() {
        super.onResume()
        lastWakeTime = SystemClock.elapsedRealtime()
        // Runs only after an onStop outside PiP; the check waits 1.5 s after resuming.
        if (isRunningInBackground) {
            isRunningInBackground = false
            val task = RemoteUiTask(this, 3)
            resumeCheckTask = task
            uiHandler.postDelayed(task, 1500L)
        }
    }

    override fun onStop() {
        super.onStop()
        // In PiP the activity stays visible, so it is not marked as background.
        if (!isInPictureInPictureMode) isRunningInBackground = true
    }

    override fun onDestroy() {
        // Cleared first, so the flag is false before any teardown step.
        sessionActive = false
        stopStatsTimer()
        // The handler queues are emptied before audio, decoder and connection stop, so no queued
        // task runs against released state.
        uiHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
        stopStreaming()
        stopDecoder()
        // The connection is closed after audio and decoder, which cancels its jobs as well.
        closeConnection("activity destroyed")
        // Failures while unregistering are ignored, so teardown always reaches super.onDestroy.
        networkWatcher?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        pipReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        super.onDestroy()
    }

    /**
     * With a density of 2.75, dp(16) is 44 px; dpToPx rounds to the nearest pixel.
     */
    fun dp(value: Int): Float = value * resources.displayMetrics.density

    fun dpToPx(value: Int): Int = Math.round(dp(value))

    /**
     * sessionActive lives here, so it is shared by every instance and readable without one.
     */
    companion object {
        const val ACTION_PIP_TOGGLE_AUDIO = "com.brivaza.app.action.PIP_TOGGLE_AUDIO"

        /** true while a remote desktop session is open. */
        @JvmField var sessionActive = false
        @JvmField var companionFlag = false

        @JvmStatic
        fun averagePointer(event: MotionEvent, count: Int): kotlin.Pair<Float, Float> {
            // The count is limited to the pointers present and is at least 1; asking for 2 with
            // one finger down averages just that finger.
            val n = minOf(count, event.pointerCount).coerceAtLeast(1)
            var x = 0f
            var y = 0f
            for (i in 0 until n) {
                x += event.getX(i)
                y += event.getY(i)
            }
            return kotlin.Pair(x / n, y / n)
        }

        @JvmStatic
        fun pointerSpan(event: MotionEvent): Float {
            // Uses only the first two pointers; with fewer than two it returns 0, which beginZoom
            // raises to 1.
            if (event.pointerCount < 2) return 0f
            return hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
        }

        /** Curve with a dead zone for scrolling: ignores jitter and smooths small steps. */
        @JvmStatic
        fun applyDeadzoneCurve(value: Float): Float {
            val magnitude = abs(value)
            // Values under 1 in magnitude count as jitter and give 0.
            if (magnitude < 1f) return 0f
            // With d = |v| − 1, the result is d²/(d+8) + d/2 with v's sign. For v = 3 that is 0.4
            // + 1 = 1.4; for v = −11 it is −(100/18 + 5) ≈ −10.56.
            return sign(value) * (magnitude - 1f).let { it * it / (it + 8f) + it * 0.5f }
        }

        @JvmStatic
        fun scheduleControlsHide(activity: RemoteDesktopActivity) {
            // Cancelling first leaves at most one pending hide; when auto-hide is disabled, none
            // is posted.
            activity.cancelPendingHide()
            if (!activity.autoHideEnabled) return
            val task = RemoteToolbarHide(activity)
            activity.controlsHide = task
            activity.uiHandler.postDelayed(task, 4000L)
        }

        @JvmStatic
        suspend fun refreshAuthEndpoints(activity: RemoteDesktopActivity) = activity.refreshAuthEndpoints()

        // A null host falls back to preferredRoute before the instance method runs.
        @JvmStatic
        suspend fun resolveHost(activity: RemoteDesktopActivity, host: String?, reason: String?): Boolean =
            activity.resolveHost(host ?: activity.preferredRoute(), reason)

        @JvmStatic
        fun resolveServerUrl(activity: RemoteDesktopActivity): String = activity.validateHost(activity.connectUrl)

        /** Over the relay: retries the direct route after a while. */
        @JvmStatic
        fun scheduleRelayRetry(activity: RemoteDesktopActivity) {
            // Without a non-blank direct target nothing is scheduled.
            val direct = activity.directTarget?.takeIf { it.isNotBlank() } ?: return
            // Any earlier wait is replaced, so only one retry is pending.
            activity.monitorJob?.cancel()
            activity.monitorJob = activity.lifecycleScope.launch {
                // Waits 30000 ms inside lifecycleScope, so the wait is cancelled with the
                // activity.
                routeWait(30000L, activity)
            }
            Log.i("RemoteDesktopActivity", "Reintento de ruta directa programado: $direct")
        }

        @JvmStatic
        fun parseMonitors(array: JSONArray): ArrayList<MonitorInfo> {
            val list = ArrayList<MonitorInfo>()
            for (i in 0 until array.length()) {
                // Entries that are not objects are skipped.
                val m = array.optJSONObject(i) ?: continue
                // A missing id becomes the entry's index as text; missing sizes and positions
                // become 0.
                list.add(MonitorInfo(m.optString("id", i.toString()), m.optInt("width"), m.optInt("height"),
                    m.optInt("x"), m.optInt("y"), m.optBoolean("primary"), m.optBoolean("virtual")))
            }
            return list
        }
    }

    /** Hides the controls when the timer runs out. */
    private class RemoteToolbarHide(private val activity: RemoteDesktopActivity) : Runnable {
        override fun run() {
            // The reference is cleared first, so cancelPendingHide does not try to remove a task
            // that has already run.
            activity.controlsHide = null
            // Toolbars stay visible if auto-hide was turned off meanwhile or a panel is open.
            if (activity.autoHideEnabled && !activity.hasOverlayOpen()) activity.setControlsVisible(false)
        }
    }
}
