package app.remote

import com.brivaza.app.MainActivity

// Loads the info of the given host with the session credentials.
class AwaitActivityCall(
    private val activity: MainActivity,
    private val host: String
) : suspend (AuthSession) -> Any? {
    override suspend fun invoke(credentials: AuthSession): Any? {
        // Runs with the credentials passed in and returns the host info untyped.
        return activity.fetchNodeInfo(credentials, host)
    }
}
