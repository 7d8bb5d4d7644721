package app.remote

/** Nodal counters of the dashboard (nodalSummary in /api/v1/dashboard). */
data class CloudDashboardNodalSummary(
    @JvmField val activeRelationships: Int,
    @JvmField val trustedConsumers: Int,
    @JvmField val storedOverrides: Int,
    @JvmField val blockedConsumers: Int,
    @JvmField val limitedConsumers: Int,
    @JvmField val audioOnlyConsumers: Int,
    @JvmField val videoOffConsumers: Int,
    @JvmField val recentActivity: Int,
    @JvmField val recentSessionEvents: Int,
    @JvmField val recentDecisions: Int,
    @JvmField val windowHours: Int
)
