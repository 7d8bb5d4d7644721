/*
 * First tries to recover the relay connection for the node and session. Only when that returns
 * false does it open a dialog asking for a numeric pairing code. The Connect button's
 * PairCodeDialogListener receives the input field together with the node, session key and device
 * name.
 */
package app.remote

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PairingCodeDialog(private val activity: MainActivity, private val nodeId: String, private val sessionKey: String, private val deviceName: String, private val pairingCode: String) {
    suspend fun show() {
        if (!activity.recoverRelayConnection(nodeId, sessionKey, deviceName, null, null)) {
            val input = EditText(activity).apply {
                hint = activity.getString(R.string.pairing_code_hint)
                inputType = InputType.TYPE_CLASS_NUMBER
                // Entry is capped at six characters, and the input type is numeric.
                filters = arrayOf(InputFilter.LengthFilter(6))
                gravity = Gravity.CENTER
                textSize = 24f
            }

            val b = MaterialAlertDialogBuilder(activity, R.style.BrivaZaDialog)
            b.setTitle(R.string.pairing_code_title)
            // A non-empty pairingCode needs at least four characters and is shown split after the
            // fourth; for example, "12345678" appears as "1234-5678".
            b.setMessage(if (pairingCode.isEmpty()) activity.getString(R.string.enter_pairing_code) else "${activity.getString(R.string.enter_pairing_code)}\n\n${pairingCode.substring(0, 4)}-${pairingCode.substring(4)}")
            b.setView(input)
            b.setPositiveButton(R.string.connect, PairCodeDialogListener(input, activity, nodeId, sessionKey, deviceName))
            // Stop has no listener, so it only closes the dialog.
            b.setNegativeButton(R.string.stop, null)
            b.show()
        }
    }
}
