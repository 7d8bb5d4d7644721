/*
 * Asks ApiClient for the session's nodes and returns its Result unchanged.
 */
package app.remote

class FetchRemoteStatus(private val session: AuthSession) {
    suspend fun run(): Result<Any> = ApiClient.fetchNodes(session)
}
