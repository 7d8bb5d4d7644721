/*
 * Suspend function object returning the session's nodes; a failed fetch is thrown, not returned.
 */
package app.remote

/** The account's nodes, for runWithSession (WaitForOnlineJob's poll). */
internal class DeviceQueryTask : suspend (AuthSession) -> List<CloudHostSummary> {
    override suspend fun invoke(session: AuthSession): List<CloudHostSummary> = ApiClient.fetchNodes(session).getOrThrow()
}
