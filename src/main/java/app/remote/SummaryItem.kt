package app.remote

/** One host card of ProfileListAdapter (item_device_card) with its LAN and internet targets. */
data class SummaryItem(
    @JvmField val host: CloudHostSummary,
    @JvmField val meta: String,
    @JvmField val selected: Boolean,
    @JvmField val lanTarget: String?,
    @JvmField val internetTarget: String?,
    @JvmField val relayOnSameLan: Boolean
)
