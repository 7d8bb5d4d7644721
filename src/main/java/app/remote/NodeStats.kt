/*
 * Plain data classes whose @JvmField counts Java code reads directly; NodeStats defaults every
 * count to zero, so a default instance means nothing was counted.
 */
package app.remote

/** Counters of the nodes of the account shown on the stats section (MainActivity.nodeStats). */
data class NodeStats(
    @JvmField val activeConsumers: Int = 0,
    @JvmField val pendingRequests: Int = 0,
    @JvmField val activeLinks: Int = 0,
    @JvmField val storedOverrides: Int = 0
)

/** Consumers of the account by what they may do (MainActivity.consumerBreakdown). */
data class ConsumerBreakdown(
    @JvmField val viewers: Int,
    @JvmField val controllers: Int,
    @JvmField val transfers: Int,
    @JvmField val limited: Int,
    @JvmField val blocked: Int
) {
    /**
     * True when the five counts sum above zero; for example, 0, 1, 0, 0, 0 gives true.
     */
    val hasData: Boolean get() = viewers + controllers + transfers + limited + blocked > 0
}

typealias UsageRow = StatsNodeLoadItem

typealias RecentRow = StatsRecentItem
