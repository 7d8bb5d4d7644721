package com.brivaza.app.host

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.host.server.CloudNodeItem
import app.host.server.HostClickListener
import app.host.server.HostServer
import app.host.server.ProjectionPermissionCallback
import app.host.server.RelayClient
import app.host.server.runPendingHostActions
import app.host.server.setRemoteActive
import app.remote.SecurePrefs
import app.remote.SessionStore
import com.brivaza.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Host mode: this phone shares its screen (and audio) on port 9876, directly on the
 * LAN or through the relay, and accepts remote control through the accessibility service.
 */
class HostActivity : AppCompatActivity() {
    @JvmField var hostServer: HostServer? = null
    @JvmField var relayClient: RelayClient? = null
    @JvmField var stateWatcherJob: Job? = null
    @JvmField var relayUrl: String? = null
    @JvmField var pairingCode: String? = null
    @JvmField var pin: String = String.format("%06d", SecureRandom().nextInt(1000000))
    @JvmField var isHosting = false
    // MediaProjection's result code and its Intent, to start ScreenCaptureService.
    @JvmField var projectionResultCode = 0
    @JvmField var projectionData: Intent? = null
    @JvmField var captureSize: CloudNodeItem? = null
    @JvmField var screenCaptureConnection: ServiceConnection? = null
    @JvmField var logoutButton: Button? = null
    lateinit var projectionLauncher: ActivityResultLauncher<Intent>
    lateinit var authSessionStore: SessionStore
    lateinit var relaySwitch: CompoundButton
    lateinit var pairingCodeLabel: TextView
    lateinit var pairingCodeText: TextView
    lateinit var copyRelayUrlButton: Button
    lateinit var addressText: TextView
    private lateinit var audioLauncher: ActivityResultLauncher<String>
    private lateinit var statusText: TextView
    private lateinit var startStopButton: Button
    private lateinit var accountText: TextView
    private var heartbeatJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        authSessionStore = SessionStore(this)
        statusText = findViewById(R.id.hostStatusText)
        addressText = findViewById(R.id.addressText)
        relaySwitch = findViewById(R.id.relaySwitch)
        pairingCodeLabel = findViewById(R.id.pairingCodeLabel)
        pairingCodeText = findViewById(R.id.pairingCodeText)
        copyRelayUrlButton = findViewById(R.id.copyRelayUrlButton)
        startStopButton = findViewById(R.id.hostStartStopButton)
        accountText = findViewById(R.id.hostAccountText)
        logoutButton = findViewById(R.id.logoutButton)
        findViewById<TextView>(R.id.hostPinText).text = pin
        projectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ProjectionPermissionCallback(this, 1).onActivityResult(it)
        }
        audioLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            ProjectionPermissionCallback(this, 0).onActivityResult(it)
        }
        startStopButton.setOnClickListener(HostClickListener(this, 0))
        findViewById<View>(R.id.hostAccessibilityButton).setOnClickListener(HostClickListener(this, 1))
        findViewById<View>(R.id.hostBackButton).setOnClickListener(HostClickListener(this, 2))
        copyRelayUrlButton.setOnClickListener(HostClickListener(this, 3))
        logoutButton?.setOnClickListener(HostClickListener(this, 4))
        setStatus(getString(R.string.host_status_stopped), false)
        updateButtons(false)
        updateAccountUi()
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.hostAccessibilityState).setText(
            if (HostAccessibilityService.instance != null) R.string.host_a11y_on else R.string.host_a11y_off
        )
    }

    override fun onDestroy() {
        if (isFinishing && isHosting) stopHosting()
        super.onDestroy()
    }

    fun showStartDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.host_start_title)
            .setMessage(getString(R.string.host_start_message, pin))
            .setPositiveButton(R.string.host_start) { _, _ -> audioLauncher.launch(Manifest.permission.RECORD_AUDIO) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun showStopDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.host_stop_title)
            .setMessage(R.string.host_stop_message)
            .setPositiveButton(R.string.host_stop) { _, _ -> stopHosting() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun stopHosting() {
        setRemoteActive(false)
        stateWatcherJob?.cancel(); stateWatcherJob = null
        heartbeatJob?.cancel(); heartbeatJob = null
        relayClient?.disconnect(); relayClient = null
        hostServer?.stop(); hostServer = null
        HostServer.instance = null
        screenCaptureConnection?.let { try { unbindService(it) } catch (e: Exception) {} }
        screenCaptureConnection = null
        stopService(Intent(this, ScreenCaptureService::class.java))
        isHosting = false
        relayUrl = null; pairingCode = null
        pairingCodeLabel.visibility = View.GONE; pairingCodeText.visibility = View.GONE; copyRelayUrlButton.visibility = View.GONE
        addressText.text = ""
        setStatus(getString(R.string.host_status_stopped), false)
        updateButtons(false)
        updateAccountUi()
        sendBroadcast(Intent("com.brivaza.app.ACTION_HOST_STATE_CHANGED"))
    }

    fun setStatus(text: String, active: Boolean) {
        statusText.text = text
        statusText.isActivated = active
    }

    fun updateButtons(hosting: Boolean) {
        startStopButton.setText(if (hosting) R.string.host_stop else R.string.host_start)
        relaySwitch.isEnabled = !hosting
    }

    /** Account: signed out, already linked, or ready to link with the relay's code. */
    fun updateAccountUi() {
        val session = authSessionStore.load()
        val cloudHostId = SecurePrefs.runMigratedSharedPreferences(applicationContext, "archdesk_host_identity", "brivaza_host_identity")
            .getString("cloud_host_id", null)
        when {
            session == null -> { accountText.setText(R.string.host_account_signed_out); logoutButton?.visibility = View.GONE }
            !cloudHostId.isNullOrBlank() -> { accountText.setText(R.string.host_account_linked); logoutButton?.visibility = View.GONE }
            else -> {
                accountText.setText(R.string.host_account_ready)
                logoutButton?.visibility = View.VISIBLE
                logoutButton?.isEnabled = pairingCode != null
            }
        }
    }

    /** While sharing, checks the panel's pending actions every 2 s, so an owned device's authorisation is in place while its connect still waits. */
    fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            while (isActive && isHosting) {
                runPendingHostActions(this@HostActivity)
                delay(2_000)
            }
        }
    }

    fun cancelKnockNotification(requestId: String) {
        NotificationManagerCompat.from(this).cancel(requestId.hashCode())
    }

    /** (interface, IPv4) of each active interface that is not loopback. */
    fun getAllIpAddresses(context: Context): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        try {
            for (iface in NetworkInterface.getNetworkInterfaces() ?: return result) {
                if (!iface.isUp || iface.isLoopback) continue
                for (address in iface.inetAddresses) {
                    if (address is Inet4Address && !address.isLoopbackAddress) result.add(iface.name to (address.hostAddress ?: continue))
                }
            }
        } catch (e: Exception) {
        }
        return result
    }

    companion object {
        /** "ABCD1234" -> "ABCD-1234", "123456" -> "123-456". */
        @JvmStatic
        fun formatCodeWithDash(code: String): String =
            if (code.length == 8 || code.length == 6) code.substring(0, code.length / 2) + "-" + code.substring(code.length / 2) else code

    }
}
