package app.remote

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import com.brivaza.app.MainActivity
import com.brivaza.app.R

class PairingCodeDialog(private val activity: MainActivity, private val nodeId: String, private val sessionKey: String, private val deviceName: String, private val pairingCode: String) {
    suspend fun show() {
        // The code-entry dialog only appears when the relay connection cannot be recovered without
        // it.
        if (!activity.recoverRelayConnection(nodeId, sessionKey, deviceName, null, null)) {
            val input = EditText(activity).apply {
                hint = activity.getString(R.string.pairing_code_hint)
                inputType = InputType.TYPE_CLASS_NUMBER
                // Input is limited to six digits, typed on a numeric keypad.
                filters = arrayOf(InputFilter.LengthFilter(6))
                gravity = Gravity.CENTER
                textSize = 24f
            }

            val b = N.j(activity, R.style.BrivaZaDialog)
            // pairingCode is shown as its first four characters, a dash, then the rest, so
            // "123456" shows as "1234-56". A code shorter than four characters throws.
            b.f(R.string.pairing_code_title)
            (b.c as i.b_2).f = "${activity.getString(R.string.enter_pairing_code)}\n\n${pairingCode.substring(0, 4)}-${pairingCode.substring(4)}"
            (b.c as i.b_2).s = input
            b.e(R.string.connect, PairCodeDialogListener(input, activity, nodeId, sessionKey, deviceName))
            b.d(R.string.stop, null)
            b.g()
        }
    }
}
