package app.host.server

import com.brivaza.app.R
import com.brivaza.app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates the address text in the UI.
 */
suspend fun HostActivity.updateAddressText() {
    // The address lookup runs on the Default dispatcher. The label is written after returning to
    // the caller's dispatcher.
    val addresses = withContext(Dispatchers.Default) {
        getAllIpAddresses(this@updateAddressText)
    }
    if (addresses.isNotEmpty()) {
        // One line per address, each shown with the fixed port 9876.
        addressText.text = addresses.joinToString("\n") { (iface, ip) ->
            "$ip ($iface:9876)"
        }
    } else {
        addressText.text = getString(R.string.session_no_lan)
    }
}
