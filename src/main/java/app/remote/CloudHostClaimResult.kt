package app.remote

/** A host claimed with a claim code (ApiClient.claimHost). */
data class CloudHostClaimResult(@JvmField val hostId: String, @JvmField val label: String)
