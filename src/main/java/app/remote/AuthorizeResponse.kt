package app.remote

import org.json.JSONObject

/** A host action as the panel answers it (ApiClient.sendHostAction). */
data class AuthorizeResponse(
    @JvmField val id: String,
    @JvmField val actionType: String,
    @JvmField val status: String,
    @JvmField val resolution: JSONObject?
)
