/*
 * Entries of MainActivity's hosts section that call the panel and then update the UI, each run in
 * the activity's lifecycleScope. Calls that need sign-in go through runWithSession, whose Result
 * decides what follows. Buttons that start a request are disabled until the request settles. The
 * host sheet shows a loading hint at once and is filled by ConnectionSetupJob, ending in
 * HostViewLoader.
 */
package app.remote

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.remote.RemoteHostUi.Companion.showHostDetail
import app.ui.AppHelpers
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Entries of MainActivity's hosts section (bindHostViews) that ask the panel for something ----

/** The open host's policy snapshot (LoadSessionsJob), then the host's detail again with it. */
fun loadHostDetail(activity: MainActivity, session: AuthSession, name: String) {
    // LoadSessionsJob runs on IO, and the outcome is checked back on Main.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        LoadSessionsJob(activity, session, name).run()
        withContext(Dispatchers.Main) {
            val host = activity.selectedHost ?: return@withContext
            val detail = activity.activeDetail
            // The detail opens only if a host is still selected and the loaded detail's nodeId
            // equals that host's display name. Otherwise nothing opens, for example after the
            // selection changed during the load.
            if (detail != null && detail.nodeId == MainActivity.hostDisplayName(host)) activity.showHostDetail(host, detail, activity.pendingAction)
        }
    }
}

/** The panel's latest alerts, then the alerts sheet (with what was held when the panel can't answer). */
fun showAlertsSheet(activity: MainActivity) {
    activity.lifecycleScope.launch {
        // Alerts are replaced only on success. The sheet opens either way, showing whatever
        // accountAlerts already held.
        activity.runWithSession { ApiClient.fetchAlerts(it).getOrThrow() }.onSuccess { activity.accountAlerts = it }
        AppHelpers.showAlertsDialog(activity)
    }
}

/** The host's policy sheet (consumers, emitter, links, link requests, activity), loaded by ConnectionSetupJob. */
fun showHostSheet(activity: MainActivity, host: CloudHostSummary) {
    val container = LinearLayout(activity)
    container.orientation = LinearLayout.VERTICAL
    container.setPadding(activity.dpToPx(20), activity.dpToPx(8), activity.dpToPx(20), 0)
    container.addView(activity.createHint(activity.getString(R.string.loading)))
    val scroll = ScrollView(activity)
    scroll.addView(container)
    val dialog = MaterialAlertDialogBuilder(activity)
        .setTitle(host.title)
        .setView(scroll)
        .setPositiveButton(R.string.close, null)
        .show()
    // Close stays disabled until HostViewLoader runs, so the sheet cannot be dismissed mid-load
    // with its button.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
    val job = ConnectionSetupJob(activity, MainActivity.hostDisplayName(host) ?: "", dialog, System.currentTimeMillis(), container, host)
    activity.lifecycleScope.launch { job(this) }
}

/** Claims the host whose code the form holds; ConnectResultHandler shows the outcome. */
fun claimFromForm(activity: MainActivity) {
    val form = activity.claimFormBinding ?: return
    // The button is disabled against double submits, and only the failure path below turns it back
    // on.
    form.connectButton.isEnabled = false
    val code = form.claimCodeInput.text.toString()
    val label = form.claimLabelInput.text.toString()
    activity.lifecycleScope.launch {
        val result = activity.runWithSession { ConnectionLookupJob(activity, it, code, label).run() }
        result.onFailure {
            form.connectButton.isEnabled = true
            form.statusText.text = activity.getString(R.string.error_with_detail, it.message ?: it.toString())
        }
    }
}

/** The account's agent tokens to pick one and see or revoke it. */
fun pickAgentToken(activity: MainActivity, button: MaterialButton) {
    activity.lifecycleScope.launch {
        // runWithSession { it } just yields the session. Without one, nothing is shown and the
        // button stays enabled.
        val session = activity.runWithSession { it }.getOrNull() ?: return@launch
        button.isEnabled = false
        agentTokenPicker(button, session, activity)
    }
}
