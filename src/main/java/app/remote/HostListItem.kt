package app.remote

/** One row of the host lists of the main screen. */
data class HostListItem(
    @JvmField val host: CloudHostSummary,
    @JvmField val selected: Boolean,
    @JvmField val subtitle: String,
    @JvmField val endpoint: String?,
    @JvmField val relayTarget: String?,
    @JvmField val canConnect: Boolean
)
