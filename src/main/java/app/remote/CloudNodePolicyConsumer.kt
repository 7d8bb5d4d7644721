package app.remote

/**
 * One consumer of a node in its policies snapshot. consumerId is the key its policy is stored
 * under; it is null while the consumer is only a pending pairing request.
 */
data class CloudNodePolicyConsumer(
    @JvmField val consumerKey: String,
    @JvmField val consumerKind: String,
    val consumerId: String?,
    @JvmField val name: String?,
    @JvmField val platform: String?,
    @JvmField val trustState: String?,
    @JvmField val requestStatus: String?,
    @JvmField val desiredPolicy: String?,
    @JvmField val effectivePolicy: String?,
    @JvmField val policySource: String?,
    @JvmField val connected: Boolean,
    @JvmField val legacyActions: CloudNodePolicyLegacyActions,
)
