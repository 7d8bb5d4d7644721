/*
 * Checks the profile's status through ConnectionProbe, then runs ConnectTask on the main
 * dispatcher with the result, the activity and the profile.
 */
package app.remote

import com.brivaza.app.ConnectionProfile
import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OkHttpSetupJob(
    private val profile: ConnectionProfile,
    private val activity: MainActivity
) {
    suspend fun run() {
        val client = ConnectionProbe.httpClient
        val result = ConnectionProbe.checkStatus(profile)
        withContext(Dispatchers.Main) {
            ConnectTask(result, activity, profile, null).invokeSuspend(Unit)
        }
    }
}
