package app.remote

/** A node's link requests: all of them, split by direction, and their counts. */
data class LinkRequestSnapshot(
    @JvmField val nodeId: String,
    @JvmField val items: List<NodeLinkRequestItem>,
    @JvmField val incoming: List<NodeLinkRequestItem>,
    @JvmField val outgoing: List<NodeLinkRequestItem>,
    @JvmField val summary: NodeLinkRequestSummary,
)
