/*
 * Validates the pairing code when the dialog's button is pressed and resolves it off the main
 * thread. On success, it passes the relay, room and token from the JSON answer to
 * RelayProfileSaveJob; a failure ends in a long toast.
 */
package app.remote

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connect button of PairingCodeDialog: resolves the typed 6-digit code at the relay's /resolve and connects to
 * the relay room it names (RelayProfileSaveJob). nodeId/sessionKey/deviceName are the relay route the dialog was
 * opened for, which could not be recovered.
 */
class PairCodeDialogListener(
    private val input: EditText,
    private val activity: MainActivity,
    private val nodeId: String,
    private val sessionKey: String,
    private val deviceName: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Non-digits are dropped first, so "123 456" passes as 123456, while "12-34" leaves four
        // digits and only shows the invalid-code toast.
        val code = input.text.toString().filter { it.isDigit() }
        if (code.length != 6) {
            Toast.makeText(activity, R.string.pairing_code_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        activity.lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) { PairingCodeResolver(activity, code).resolve() }
            // The relay address goes through relayHttpBase before the job gets it, and the job
            // runs in the launching coroutine's scope.
            resolved.onSuccess { json ->
                RelayProfileSaveJob(activity, relayHttpBase(json.getString("relay")), json.getString("room"), json.getString("token")).invoke(this)
            }.onFailure { e ->
                Toast.makeText(activity, e.message ?: "$nodeId/$sessionKey", Toast.LENGTH_LONG).show()
            }
        }
    }
}
