package app.host.server

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import app.remote.AddressLoader
import app.remote.EventRouter
import app.remote.generateRoomKey
import com.brivaza.app.R
import com.brivaza.app.host.HostActivity
import com.brivaza.app.host.ScreenCaptureService
import java.net.ServerSocket
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.launch
import relay.RelayEventHandler

/**
 * Handles the permission results (audio and MediaProjection) and starts the host.
 */
class ProjectionPermissionCallback(
    private val activity: HostActivity,
    private val requestCode: Int
) : ActivityResultCallback<Any> {
    /**
     * Request code 0 carries the audio permission result as a Boolean. Any other code carries the
     * MediaProjection ActivityResult.
     */
    override fun onActivityResult(result: Any) {
        when (requestCode) {
            0 -> {
                val granted = result as Boolean
                if (!granted) {
                    // Permission denied: the host goes on without audio (video only).
                    Log.w("HostActivity", "RECORD_AUDIO denied — host will share video only (no system audio)")
                    Toast.makeText(activity, activity.getString(R.string.audio_permission_denied), Toast.LENGTH_SHORT).show()
                }
                // Continue with the MediaProjection flow
                val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // Screen capture is requested whether or not audio was granted.
                activity.projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
            }
            else -> {
                val r = result as ActivityResult
                if (r.resultCode == Activity.RESULT_OK && r.data != null) {
                    activity.projectionResultCode = r.resultCode
                    activity.projectionData = r.data
                    // The projection result is stored even when already hosting, but no second
                    // server is set up.
                    if (activity.isHosting) return

                    val metrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getRealMetrics(metrics)
                    val w = metrics.widthPixels
                    val h = metrics.heightPixels
                    activity.captureSize = CloudNodeItem(w, h)

                    val randomBytes = ByteArray(32)
                    SecureRandom().nextBytes(randomBytes)
                    // 32 random bytes give 64 hex chars, so take(64) keeps the whole token.
                    val sessionToken = randomBytes.joinToString("") { "%02x".format(it) }.take(64)

                    val inputHandler = AddressLoader(activity)
                    val server = HostServer(activity, inputHandler)
                    server.pairingPin = activity.pin
                    server.relayToken = sessionToken
                    server.onPairRequest = EventRouter(activity, 2)
                    server.streamWidth = w
                    server.streamHeight = h
                    // Only the call that flips running from false binds the socket. On a bind
                    // failure, running is reset so a later start can retry.
                    if (!server.running.getAndSet(true)) {
                        val bound = try {
                            val serverSocket = ServerSocket(9876)
                            serverSocket.reuseAddress = true
                            // With this timeout, accept() returns every 2 s instead of blocking
                            // indefinitely.
                            serverSocket.soTimeout = 2000
                            server.serverSocket = serverSocket
                            true
                        } catch (e: Exception) {
                            Log.e("HostServer", "Failed to bind on port 9876", e)
                            server.running.set(false)
                            activity.setStatus(activity.getString(R.string.error_format, e.message.orEmpty()), false)
                            false
                        }
                        if (bound) {
                            // Both threads are daemons, so they do not keep the process alive.
                            val acceptThread = Thread(ServerLoopTask(server, 0), "HostServer-Accept")
                            acceptThread.isDaemon = true
                            acceptThread.start()
                            server.listenThread = acceptThread
                            val pingThread = Thread(ServerLoopTask(server, 1), "HostServer-Ping")
                            pingThread.isDaemon = true
                            pingThread.start()
                            server.pingThread = pingThread
                        }
                        // Without a bound socket nothing is published and hosting is not marked.
                        if (!bound) return
                    }
                    activity.hostServer = server
                    HostServer.instance = server
                    Log.d("HostActivity", "Unified HTTP+WS server started on port 9876")

                    if (activity.relaySwitch.isChecked) {
                        // The raw key roomSecret is handed only to RelayClient. The URL carries its
                        // HMAC-SHA256 over "relay-client-auth" as hex.
                        val roomId = generateRoomKey(12)
                        val roomSecret = generateRoomKey(64)
                        val mac = Mac.getInstance("HmacSHA256")
                        mac.init(SecretKeySpec(roomSecret.toByteArray(), "HmacSHA256"))
                        val hashedKey = mac.doFinal("relay-client-auth".toByteArray()).joinToString("") { "%02x".format(it) }
                        val legacy = System.getProperty("brivaza.relay_url", "wss://relay.example")
                        activity.relayUrl = "$legacy/relay/$roomId/$hashedKey"
                        activity.pairingCode = null
                        // The host is the text between "://" and the first "/". A ":port" suffix
                        // is split off below.
                        val relayHost = legacy.substringAfter("://", legacy).substringBefore("/")
                        val secure = legacy.startsWith("wss://") || legacy.startsWith("https://")
                        activity.hostServer?.let {
                            it.relayHost = relayHost.substringBefore(":")
                            // "host:8443" gives 8443. A bare "host" gives 443 for wss or https,
                            // and 80 otherwise.
                            it.relayPort = relayHost.substringAfter(":", "").toIntOrNull() ?: if (secure) 443 else 80
                            it.relayKey = "/relay/$roomId/$hashedKey"
                            it.relayTls = secure
                        }
                        val relay = RelayClient(roomId, roomSecret, sessionToken)
                        relay.host = RelayEventHandler(activity, 26)
                        relay.stopped.set(false)
                        relay.connect()
                        activity.relayClient = relay
                    } else {
                        // Without relay, the relay URL, the relay key and their UI are cleared.
                        activity.relayUrl = null; activity.pairingCode = null; activity.hostServer?.relayKey = null
                        activity.pairingCodeLabel.visibility = View.GONE; activity.pairingCodeText.visibility = View.GONE; activity.copyRelayUrlButton.visibility = View.GONE
                        activity.updateAccountUi()
                    }

                    // The projection result and the capture size go to the capture service, which
                    // is started in the foreground and then also bound.
                    val intent = Intent(activity, ScreenCaptureService::class.java).apply {
                        putExtra("result_code", activity.projectionResultCode)
                        putExtra("result_data", activity.projectionData)
                        putExtra("width", w)
                        putExtra("height", h)
                    }
                    activity.startForegroundService(intent)
                    val connection = CaptureServiceConnection(activity)
                    activity.screenCaptureConnection = connection
                    activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)

                    activity.isHosting = true
                    activity.setStatus(activity.getString(R.string.status_hosting), true)
                    activity.lifecycleScope.launch { activity.updateAddressText() }
                    activity.updateButtons(true)
                    // Any earlier stateWatcherJob is cancelled before the new one replaces it.
                    activity.stateWatcherJob?.cancel()
                    activity.stateWatcherJob = activity.lifecycleScope.launch { StateWatcher(activity) }
                    activity.startHeartbeat()
                    activity.sendBroadcast(Intent("com.brivaza.app.ACTION_HOST_STATE_CHANGED"))
                    // Remote control is switched on 1.2 s after hosting starts, not immediately.
                    activity.window.decorView.postDelayed({ setRemoteActive(true) }, 1200)
                    Log.d("HostActivity", "Host started on port 9876 (HTTP+WS)")
                } else {
                    Log.w("HostActivity", "MediaProjection permission denied")
                    activity.setStatus(activity.getString(R.string.status_permission_denied), false)
                }
            }
        }
    }
}
