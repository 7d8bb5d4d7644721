/*
 * Checks one profile's status through ConnectionProbe. On the main dispatcher, it then passes the
 * result to ProfileStatusUpdater together with the view holder, the list position and the adapter.
 */
package app.remote

import com.brivaza.app.ConnectionProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProfileConnectJob(
    private val profile: ConnectionProfile,
    private val callbacks: ProfileViewHolder,
    private val position: Int,
    private val adapter: ConnectionProfileAdapter
) {
    suspend fun run() {
        val client = ConnectionProbe.httpClient
        val result = ConnectionProbe.checkStatus(profile)
        withContext(Dispatchers.Main) {
            ProfileStatusUpdater(callbacks, position, adapter, profile, result, null).invokeSuspend(Unit)
        }
    }
}
