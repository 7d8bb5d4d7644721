/*
 * Fetches a node by name with the session and, on the main dispatcher, passes it to
 * SelectProfileTask; a failed fetch is passed as null.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadSessionsJob(
    private val activity: MainActivity,
    private val repository: AuthSession,
    private val name: String
) {
    suspend fun run() {
        val node = activity.fetchNode(repository, name).getOrNull()
        withContext(Dispatchers.Main) {
            SelectProfileTask(activity, node, name, null).invoke(this, null)
        }
    }
}
