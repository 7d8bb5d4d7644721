package com.brivaza.app

import org.json.JSONObject
import java.util.UUID

/**
 * A saved connection: a direct host URL, or a relay URL (`https://R/relay/<room>/<device>`), with the credential and
 * the preferences the remote desktop starts with; a relay URL gives the relay room and address unless they are passed.
 * Stored as JSON by ConnectionProfileStore.
 */
data class ConnectionProfile @JvmOverloads constructor(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val serverUrl: String,
    val token: String = "",
    val directTarget: String? = null,
    val relayTarget: String? = null,
    val quality: String = "auto",
    val defaultMonitor: Int? = null,
    val audioEnabled: Boolean = true,
    val lastConnected: Long = 0L,
    val iconColor: Int = BRIVAZA_BLUE_SHADES.random(),
    val mac: String? = null,
    val hostId: String? = null,
    val hostName: String? = null,
    val relayUrl: String? = null,
    val relayRoomId: String? = serverUrl.substringAfter("/relay/", "").substringBefore('/').ifEmpty { null },
    val relayServerUrl: String? = serverUrl.substringBefore("/relay/", "").ifEmpty { null },
    val isRelayProfile: Boolean = relayRoomId != null,
) {
    val isRelay: Boolean get() = isRelayProfile

    /** The name the card and the lists show: the profile's name. */
    val displayName: String get() = name

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("serverUrl", serverUrl).put("token", token)
        .put("directTarget", directTarget).put("relayTarget", relayTarget).put("quality", quality)
        .put("defaultMonitor", defaultMonitor).put("audioEnabled", audioEnabled).put("lastConnected", lastConnected)
        .put("iconColor", iconColor).put("mac", mac).put("hostId", hostId).put("hostName", hostName)
        .put("relayUrl", relayUrl).put("relayRoomId", relayRoomId).put("relayServerUrl", relayServerUrl)
        .put("isRelayProfile", isRelayProfile)

    companion object {
        /** Avatar colours given to new profiles. */
        @JvmField
        val BRIVAZA_BLUE_SHADES = intArrayOf(
            0xFF1565C0.toInt(), 0xFF1976D2.toInt(), 0xFF1E88E5.toInt(), 0xFF2196F3.toInt(),
            0xFF42A5F5.toInt(), 0xFF0D47A1.toInt(), 0xFF039BE5.toInt(), 0xFF0288D1.toInt(),
        )

        private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

        @JvmStatic
        fun fromJson(json: JSONObject): ConnectionProfile = ConnectionProfile(
            id = json.getString("id"),
            name = json.getString("name"),
            serverUrl = json.getString("serverUrl"),
            token = json.optString("token", ""),
            directTarget = json.str("directTarget"),
            relayTarget = json.str("relayTarget"),
            quality = json.optString("quality", "auto"),
            defaultMonitor = if (json.isNull("defaultMonitor")) null else json.getInt("defaultMonitor"),
            audioEnabled = json.optBoolean("audioEnabled", true),
            lastConnected = json.optLong("lastConnected", 0L),
            iconColor = json.optInt("iconColor", BRIVAZA_BLUE_SHADES[0]),
            mac = json.str("mac"),
            hostId = json.str("hostId"),
            hostName = json.str("hostName"),
            relayUrl = json.str("relayUrl"),
            relayRoomId = json.str("relayRoomId"),
            relayServerUrl = json.str("relayServerUrl"),
            isRelayProfile = json.optBoolean("isRelayProfile", false),
        )
    }
}
