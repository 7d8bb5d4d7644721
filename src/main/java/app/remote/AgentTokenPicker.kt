/*
 * Fetches the account's agent tokens on the IO dispatcher, re-enables the voice input button, then
 * shows one of three things: a message when the list is empty, a pick list whose choice opens that
 * token's details, or a long toast when the fetch fails. After `withContext` the code resumes in
 * the caller's context, so it must be launched from a context that may touch views.
 */
package app.remote

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.UiUtils

suspend fun agentTokenPicker(
    voiceInputButton: MaterialButton?,
    session: AuthSession,
    activity: MainActivity,
) {
    val result = withContext(Dispatchers.IO) { agentTokensFetch(session) }
    // The button is re-enabled before the result is examined, so this happens after success and
    // after failure alike.
    voiceInputButton?.isEnabled = true
    result.fold(
        onSuccess = { tokens ->
            if (tokens.isEmpty()) {
                UiUtils.showMessage(activity, R.string.remote_agent_token_missing, activity, 0)
            } else {
                val labels = tokens.map { token ->
                    val label = token.label.ifBlank { activity.getString(R.string.remote_agent_token) }
                    // Only the first ten characters of createdAt are shown, after a middle dot; a
                    // null createdAt adds nothing to the label.
                    val created = token.createdAt?.let { " · ${it.take(10)}" }.orEmpty()
                    label + created
                }
                // The labels are built from tokens in the same order, so `which` indexes the
                // matching token.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.remote_agent_tokens_title)
                    .setItems(labels.toTypedArray()) { _, which ->
                        activity.showAgentTokenDetails(tokens[which])
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        },
        onFailure = {
            Toast.makeText(
                activity,
                R.string.remote_agent_token_failed,
                Toast.LENGTH_LONG,
            ).show()
        },
    )
}
