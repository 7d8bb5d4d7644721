/*
 * Suspend callback that receives the finished enrollment code request and works on views. On
 * success it builds a vertical layout holding a QR code of the enrol URL, the code in large text
 * and, when known, the expiry, then shows that layout in a dialog with an OK button. On failure it
 * shows a long toast carrying the error's message.
 */
package app.remote

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.CoroutineScope

// Main-thread end of EnrollmentCodeRequest: shows the new code with its QR (the enrol URL) and
// expiry, or a toast with the server's error code.
class EnrollmentResultUpdate(
    private val activity: MainActivity,
    private val result: Result<EnrollmentCode>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // fold takes exactly one branch, so the dialog and the toast never both appear.
        result.fold(
            onSuccess = { enrollment ->
                val size = activity.resources.displayMetrics.widthPixels / 2
                val content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // The padding is a tenth of the QR side: a 1080 px wide screen gives a 540 px
                    // QR and 54 px padding. The bottom gets no padding.
                    val pad = size / 10
                    setPadding(pad, pad, pad, 0)
                    addView(ImageView(activity).apply {
                        // The QR is size by size pixels, half the screen width, and encodes
                        // enrollUrl, not the bare code.
                        setImageBitmap(BarcodeEncoder().encodeBitmap(enrollment.enrollUrl, BarcodeFormat.QR_CODE, size, size))
                    })
                    addView(TextView(activity).apply {
                        text = enrollment.code
                        textSize = 28f
                    })
                    // The expiry line is added only when the server returned an expiry.
                    enrollment.expiresAt?.let { expiresAt ->
                        addView(TextView(activity).apply { text = activity.getString(R.string.enroll_code_expires, expiresAt) })
                    }
                }
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.enroll_code_title)
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            },
            onFailure = {
                Toast.makeText(activity, activity.getString(R.string.enroll_code_failed, it.message ?: ""), Toast.LENGTH_LONG).show()
            },
        )
    }
}
