package app.remote

/** Links of one node with their summary (ApiClient.parseHostDetail). */
data class CloudNodeLinkSnapshot(
    @JvmField val nodeId: String,
    @JvmField val links: List<CloudNodeLinkSummary2>,
    @JvmField val summary: CloudNodeLinkSummary
)

/** Link count of a node. */
data class CloudNodeLinkSummary(@JvmField val total: Int)
