/*
 * Claims a host through ApiClient with the given session, then hands the claim result to
 * ConnectResultHandler on the main dispatcher.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectionLookupJob(
    private val activity: MainActivity,
    private val repository: AuthSession,
    private val host: String,
    private val label: String
) {
    suspend fun run() {
        // A blank or whitespace-only label is sent as null instead of as an empty name.
        val claimResult = ApiClient.claimHost(repository, host, label.ifBlank { null })
        withContext(Dispatchers.Main) {
            ConnectResultHandler(activity, claimResult.handlerValue(), null).invoke(this, null)
        }
    }
}
