/*
 * Decides what a launch link does. A link of the pairing scheme that carries a pin starts
 * ConnectionStarter with the link's relay, room, secret, host, port and an http base built from
 * its authority. Any other hierarchical link with a non-blank code starts device enrollment on the
 * IO dispatcher.
 */
package app.remote

import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The link the app was opened with, as the launcher and the sign-in carry it to MainActivity
 * (pending_deep_link). brivaza://host:port?pin=… pairs with that host, through the relay when it also
 * has relay, room and secret; brivaza-enroll://…?code=… and https://app.remotehost.example/enroll?code=…
 * enrol this phone as a scanned QR code does.
 */
fun openDeepLink(activity: MainActivity, link: Uri?) {
    // Opaque links are turned away first, because Uri.getQueryParameter throws on a
    // non-hierarchical Uri.
    if (link == null || !link.isHierarchical) return
    if (link.scheme == "brivaza") {
        // A pairing link without a pin does nothing; relay, room and secret may each be null and
        // are passed on as they are.
        val pin = link.getQueryParameter("pin") ?: return
        ConnectionStarter(link.getQueryParameter("relay"), link.getQueryParameter("room"), link.getQueryParameter("secret"),
            activity, pin, link.host, link.port, "http://" + link.encodedAuthority).run()
        return
    }
    // A code that is only whitespace is ignored like a missing one.
    val code = link.getQueryParameter("code")?.trim()?.takeIf { it.isNotEmpty() } ?: return
    Toast.makeText(activity, activity.getString(R.string.enroll_code_read), Toast.LENGTH_SHORT).show()
    activity.lifecycleScope.launch(Dispatchers.IO) { deviceEnrollment(activity, code) }
}
