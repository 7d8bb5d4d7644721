package app.remote

import android.content.Context
import android.content.SharedPreferences
import com.brivaza.app.ConnectionProfile
import org.json.JSONArray

// Stores connection profiles as a JSON array in shared preferences and
// caches the parsed map and the sorted list in memory.
class ConnectionProfileStore(context: Context) {
    private val prefs: SharedPreferences

    init {
        val appContext = context.getApplicationContext()
        prefs = SecurePrefs.mergePrefs(appContext, "archdesk_profiles", "brivaza_profiles")
        prefs.registerOnSharedPreferenceChangeListener(PreferenceChangeListener2(this, 1))
    }

    fun getProfiles(): List<ConnectionProfile> {
        cachedList?.let { return it }
        return getProfileMap().values.sortedByDescending { it.lastConnected }.also { cachedList = it }
    }

    fun getProfileMap(): Map<String, ConnectionProfile> {
        cachedMap?.let { return it }
        // With nothing stored, the empty map is not cached, so the next call reads prefs again.
        val json = prefs.getString("profiles_json", null) ?: return emptyMap()
        var profiles: Map<String, ConnectionProfile> = emptyMap()
        // A malformed entry is skipped and the rest are kept. Data that is not a JSON array reads
        // as no profiles, and that empty result is cached too and stays so until
        // the next save.
        try {
            val array = JSONArray(json)
            val map = LinkedHashMap<String, ConnectionProfile>()
            for (i in 0 until array.length()) {
                try {
                    val profile = ConnectionProfile.fromJson(array.getJSONObject(i))
                    // A repeated id keeps its first position but takes the later entry's data.
                    map[profile.id] = profile
                } catch (e: Exception) {
                    // An unreadable entry is left out; the others are kept
                }
            }
            profiles = map
        } catch (e: Exception) {
            // Unreadable data counts as no profiles
        }
        cachedMap = profiles
        return profiles
    }

    fun saveProfiles(profiles: List<ConnectionProfile>) {
        // Caches are set before the write, so reads see the new list even though apply writes
        // asynchronously.
        cachedMap = profiles.associateBy { it.id }
        cachedList = profiles.sortedByDescending { it.lastConnected }
        val array = JSONArray()
        for (profile in profiles) {
            array.put(profile.toJson())
        }
        prefs.edit().putString("profiles_json", array.toString()).apply()
    }

    // Replaces a profile that points to the same host, keeping its id, color
    // and the later connection time; otherwise adds the profile.
    fun upsertProfile(profile: ConnectionProfile) {
        val map = getProfileMap().toMutableMap()
        // Checks run in order: non-empty hostId, equal serverUrl, mac ignoring case, then, for two
        // relay profiles only, the same host name and relayUrl. The first match in stored order
        // wins.
        val existing = map.values.firstOrNull { other ->
            val hostId = profile.hostId
            if (!hostId.isNullOrEmpty()) {
                val otherHostId = other.hostId
                if (!otherHostId.isNullOrEmpty() && other.hostId == profile.hostId) {
                    return@firstOrNull true
                }
            }
            if (other.serverUrl == profile.serverUrl) {
                return@firstOrNull true
            }
            val mac = profile.mac
            if (!mac.isNullOrEmpty()) {
                val otherMac = other.mac
                if (!otherMac.isNullOrEmpty() && other.mac.equals(profile.mac, ignoreCase = true)) {
                    return@firstOrNull true
                }
            }
            if (!other.isRelayProfile || !profile.isRelayProfile) {
                return@firstOrNull false
            }
            val hostName = profile.hostName
            if (hostName.isNullOrEmpty()) {
                return@firstOrNull false
            }
            val otherHostName = other.hostName
            !otherHostName.isNullOrEmpty() && other.hostName.equals(profile.hostName, ignoreCase = true) &&
                other.relayUrl == profile.relayUrl
        }
        if (existing != null) {
            // Removing first moves the merged entry to the end of the stored order.
            map.remove(existing.id)
            map[existing.id] = profile.copy(
                id = existing.id,
                lastConnected = maxOf(existing.lastConnected, profile.lastConnected),
                iconColor = existing.iconColor
            )
        } else {
            map[profile.id] = profile
        }
        saveProfiles(map.values.toList())
    }

    fun markConnected(id: String) {
        val map = getProfileMap().toMutableMap()
        val profile = map[id] ?: return
        map[id] = profile.copy(lastConnected = System.currentTimeMillis())
        saveProfiles(map.values.toList())
    }

    companion object {
        /**
         * The caches live in the companion, so all store instances share them.
         */
        @JvmField
        @Volatile
        var cachedMap: Map<String, ConnectionProfile>? = null

        @JvmField
        @Volatile
        var cachedList: List<ConnectionProfile>? = null
    }
}
