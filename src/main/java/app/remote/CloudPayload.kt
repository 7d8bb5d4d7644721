package app.remote

/** The free-form payload of an activity event, as key/value pairs. */
data class CloudPayload(
    @JvmField val values: Map<String, Any?>,
)
