/*
 * Handles every button on the host screen with one click listener; each instance is bound to an
 * integer action when it is constructed. Actions 0 to 3 each handle one local UI task, and any
 * other value starts an account claim. The claim reads the stored session and the pairing code,
 * calls PanelApi on the IO dispatcher, and then returns to the activity to persist the host id,
 * refresh the account UI and start the heartbeat.
 */
package app.host.server

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.remote.PanelApi
import app.remote.SecurePrefs
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.brivaza.app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The action code picks the branch in onClick, so any value outside 0 to 3 falls through to the
 * claim branch.
 */
class HostClickListener(
    private val activity: HostActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            // Start or stop hosting
            0 -> {
                // The current hosting state decides which confirmation dialog is shown.
                if (!activity.isHosting) activity.showStartDialog() else activity.showStopDialog()
            }
            // Open accessibility settings
            1 -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            // Back: leave the host screen, or return to the main screen while hosting
            2 -> {
                if (!activity.isHosting) activity.finish() else {
                    val intent = Intent(activity, MainActivity::class.java)
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one, and this activity is not finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    activity.startActivity(intent)
                }
            }
            // Copy the pairing code
            3 -> {
                // Without a pairing code the click does nothing.
                val code = activity.pairingCode ?: return
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the dashed form of the code, not the raw value.
                cm.setPrimaryClip(ClipData.newPlainText("BrivaZa pairing code", HostActivity.formatCodeWithDash(code)))
                Toast.makeText(activity, activity.getString(R.string.host_code_copied), Toast.LENGTH_SHORT).show()
            }
            // Claim this host for the signed-in account
            else -> {
                // If the session or the code is missing, the account UI is refreshed and no
                // request is made.
                val claimSession = activity.authSessionStore.load() ?: run { activity.updateAccountUi(); return }
                val code = activity.pairingCode ?: run { activity.updateAccountUi(); return }
                // Logout stays disabled while the claim runs and is re-enabled once it returns, on
                // success or on failure.
                activity.logoutButton?.isEnabled = false
                activity.lifecycleScope.launch {
                    // The coroutine belongs to the activity's lifecycleScope, so it is cancelled
                    // if the activity is destroyed.
                    val result = withContext(Dispatchers.IO) { PanelApi.claimHost(claimSession, code, label = null) }
                    activity.logoutButton?.isEnabled = true
                    result.onSuccess { claim ->
                        if (!claim.hostId.isBlank()) {
                            // The trimmed host id is saved under "cloud_host_id", but only when it
                            // is non-blank.
                            SecurePrefs.runMigratedSharedPreferences(activity.applicationContext, "archdesk_host_identity", "brivaza_host_identity").edit()
                                .apply { if (claim.hostId.isBlank()) remove("cloud_host_id") else putString("cloud_host_id", claim.hostId.trim()) }
                                .apply()
                        }
                        // These steps run on every successful claim, even when the returned host
                        // id is blank.
                        Toast.makeText(activity, activity.getString(R.string.host_account_claimed), Toast.LENGTH_SHORT).show()
                        activity.updateAccountUi()
                        activity.startHeartbeat()
                    }.onFailure { error ->
                        val message = error.message ?: activity.getString(R.string.request_failed)
                        // If the error has no message, the generic request-failed string is shown
                        // instead.
                        Toast.makeText(activity, activity.getString(R.string.host_account_claim_failed, message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
