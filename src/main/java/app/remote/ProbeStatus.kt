package app.remote

/**
 * Reachability of a saved profile. ProfileStatusUpdater branches on the ordinal: ONLINE, NO_SESSION (credential no
 * longer accepted), OFFLINE, LAST_SEEN (offline for durationMillis), UNKNOWN (nothing shown).
 */
enum class ProbeStatus { ONLINE, NO_SESSION, OFFLINE, LAST_SEEN, UNKNOWN }

/** Result of ConnectionProbe.checkStatus. */
data class ProbeResult @JvmOverloads constructor(
    @JvmField val state: ProbeStatus,
    val message: String? = null,
    @JvmField val durationMillis: Long = 0L,
)
