/*
 * Shows saved connection profiles as cards in a RecyclerView and, on each bind, starts a
 * background loop that polls the profile's reachability. The loop's result drives an online dot
 * and label for relay profiles, and both stay hidden for other profiles. Callers replace
 * `profiles`, and the adapter fills each card from the profile at its position. Card taps, the
 * connect and more buttons, and the long-press popup route to the four callbacks passed in, which
 * are also exposed as JVM fields. Polling jobs are tracked per holder and cancelled when the
 * holder is rebound or recycled.
 */
package app.remote

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.remote.RemoteHostUi.Companion.describeProfileTarget
import app.remote.RemoteHostUi.Companion.localizeQuality
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes four row callbacks: tap or connect, long-press (not wired to any view here), more button,
 * and the popup's settings item.
 */
class ConnectionProfileAdapter(
    private val onClick: (ConnectionProfile) -> Unit,
    private val onLongClick: (ConnectionProfile) -> Unit,
    private val onMore: (ConnectionProfile) -> Unit,
    private val onSettings: (ConnectionProfile) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole list. Nothing here calls notify, and getItemCount and onBindViewHolder
     * read it directly.
     */
    var profiles: List<ConnectionProfile> = emptyList()

    // The row callbacks the Java row listeners call.
    @JvmField val clickHandler = onClick
    /**
     * By what they hold, editHandler is onMore and deleteHandler is onLongClick.
     */
    @JvmField val settingsHandler = onSettings
    @JvmField val editHandler = onMore
    @JvmField val deleteHandler = onLongClick

    /**
     * One polling job per holder. Rebinding or recycling a holder cancels its old job, so a
     * recycled holder is never driven by two loops.
     */
    private val jobsByHolder = mutableMapOf<RecyclerView.ViewHolder, Job>()

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_active_connection, parent, false)
        return ProfileViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns ProfileViewHolder.
        val profileHolder = holder as ProfileViewHolder
        val profile = profiles[position]
        val context = profileHolder.itemView.context

        // Each bind makes a new oval drawable tinted with profile.iconColor.
        profileHolder.statusDot.background = android.graphics.drawable.ShapeDrawable(
            android.graphics.drawable.shapes.OvalShape()
        ).apply {
            paint.color = profile.iconColor
            paint.isAntiAlias = true
        }

        // Shows the upper-cased first character of the name, or "?" for an empty name.
        profileHolder.hostName.text = profile.name.firstOrNull()?.uppercase() ?: "?"
        profileHolder.hostLabel.text = profile.displayName
        profileHolder.hostType.text = describeProfileTarget(context, profile)
        // 0L means never connected. Otherwise the age is truncated to whole units, e.g. a diff of
        // 5,400,000 ms (90 minutes) is not under HOUR_MS, so it shows 5,400,000 / 3,600,000 = 1
        // hour. A timestamp in the future gives a negative diff, which shows "just now".
        profileHolder.lastConnected.text = if (profile.lastConnected == 0L) {
            context.getString(R.string.active_connection_never_connected)
        } else {
            val now = System.currentTimeMillis()
            val diff = now - profile.lastConnected
            when {
                diff < MINUTE_MS -> context.getString(R.string.active_connection_just_now)
                diff < HOUR_MS -> context.getString(R.string.active_connection_minutes_ago, (diff / MINUTE_MS).toInt())
                diff < DAY_MS -> context.getString(R.string.active_connection_hours_ago, (diff / HOUR_MS).toInt())
                else -> context.getString(R.string.active_connection_days_ago, (diff / DAY_MS).toInt())
            }
        }
        profileHolder.quality.text = localizeQuality(context, profile.quality).uppercase()
        profileHolder.avcStatus.text = if (profile.audioEnabled) {
            context.getString(R.string.active_connection_audio_on)
        } else {
            context.getString(R.string.active_connection_audio_off)
        }
        // The monitor line appears only when the profile has a default monitor, and is hidden
        // otherwise.
        if (profile.defaultMonitor != null) {
            profileHolder.autoConnect.visibility = View.VISIBLE
            profileHolder.autoConnect.text = context.getString(R.string.active_connection_monitor, profile.defaultMonitor)
        } else {
            profileHolder.autoConnect.visibility = View.GONE
        }
        profileHolder.tunnelStatus.text = context.getString(
            R.string.profile_subtitle_format,
            localizeQuality(context, profile.quality)
        )

        // These are reset before polling starts, so a reused holder does not show the previous
        // profile's online state while the first poll is still running.
        profileHolder.onlineDot.visibility = View.GONE
        profileHolder.onlineText.visibility = View.GONE
        profileHolder.connectButton.visibility = View.GONE

        // Cancelling first keeps one loop per holder. The launch below casts the view's context to
        // LifecycleOwner, so the list must be hosted in a context that is one, or the cast throws.
        jobsByHolder[profileHolder]?.cancel()
        // The loop runs in the activity's lifecycle scope, so the activity's destruction ends it;
        // otherwise it never ends by itself. A later bind or the recycling of its holder
        // cancels it.
        jobsByHolder[profileHolder] = (context as LifecycleOwner).lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                // A relay profile without a relay URL or room id counts as unreachable, which also
                // puts it on the fast 2 s poll.
                val relayReachable = if (profile.isRelay) {
                    val relayUrl = profile.relayServerUrl
                    val roomId = profile.relayRoomId
                    if (relayUrl.isNullOrEmpty() || roomId.isNullOrEmpty()) {
                        false
                    } else {
                        withContext(Dispatchers.IO) { RelayHostInfoPoller.hasInstalledBuiltins(context, relayUrl, roomId) }
                    }
                } else {
                    null
                }
                val plainReachable = if (profile.isRelay) {
                    null
                } else {
                    // Direct profiles are probed with a 2000 ms connect and read timeout.
                    withContext(Dispatchers.IO) { ServerReachability.isReachable(2000, profile.serverUrl) }
                }
                // View changes are made on Main because this loop runs on IO.
                withContext(Dispatchers.Main) {
                    if (profile.isRelay) {
                        // Comparing with true treats both false and null as offline.
                        profileHolder.onlineDot.visibility = if (relayReachable == true) View.VISIBLE else View.GONE
                        profileHolder.onlineText.visibility = View.VISIBLE
                        profileHolder.onlineText.text = if (relayReachable == true) {
                            "Helper AI en línea"
                        } else {
                            "Sin Helper AI"
                        }
                        profileHolder.onlineText.setTextColor(
                            if (relayReachable == true) {
                                ContextCompat.getColor(context, R.color.status_connected)
                            } else {
                                ContextCompat.getColor(context, R.color.status_disconnected)
                            }
                        )
                        profileHolder.pingText.visibility = View.GONE
                    } else {
                        profileHolder.onlineDot.visibility = View.GONE
                        profileHolder.onlineText.visibility = View.GONE
                    }
                }
                // Only a relay profile that is not reachable is polled again after 2 s. Every
                // other case waits 30 s, e.g. a direct profile is checked twice a minute.
                val delayMs = if (profile.isRelay && relayReachable != true) {
                    2_000L
                } else {
                    30_000L
                }
                kotlinx.coroutines.delay(delayMs)
            }
        }

        // These listeners are set again on every bind, so each holder's handlers capture its
        // current profile.
        profileHolder.connectButton.setOnClickListener {
            onClick(profile)
        }
        profileHolder.card.setOnClickListener {
            onClick(profile)
        }
        // Returning true consumes the long press, so no click is also delivered.
        profileHolder.card.setOnLongClickListener {
            showPopupMenu(profileHolder.card, profile)
            true
        }
        profileHolder.moreButton.setOnClickListener {
            onMore(profile)
        }
    }

    /**
     * Removing the entry as well as cancelling the job keeps the map from holding recycled
     * holders.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        jobsByHolder.remove(holder)?.cancel()
    }

    override fun getItemCount(): Int = profiles.size

    /**
     * Item ids 1 (connect) and 2 (settings) are matched in the listener; any other id is reported
     * as not handled.
     */
    fun showPopupMenu(view: View, profile: ConnectionProfile) {
        val popup = PopupMenu(view.context, view)
        popup.menu.add(0, 1, 0, view.context.getString(R.string.menu_connect))
        popup.menu.add(0, 2, 1, view.context.getString(R.string.menu_settings))
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> { onClick(profile); true }
                2 -> { onSettings(profile); true }
                else -> false
            }
        }
        popup.show()
    }

    companion object {
        /**
         * Millisecond spans used to bucket the last-connected age.
         */
        const val MINUTE_MS = 60_000L
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 86_400_000L
    }

    /**
     * Looks up each view once when the holder is created, so binding does no view lookups.
     */
    private class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.card)
        val statusDot: View = view.findViewById(R.id.statusDot)
        val hostName: TextView = view.findViewById(R.id.hostName)
        val hostLabel: TextView = view.findViewById(R.id.hostLabel)
        val hostType: TextView = view.findViewById(R.id.hostType)
        val lastConnected: TextView = view.findViewById(R.id.lastConnected)
        val quality: TextView = view.findViewById(R.id.quality)
        val avcStatus: TextView = view.findViewById(R.id.avcStatus)
        val autoConnect: TextView = view.findViewById(R.id.autoConnect)
        val tunnelStatus: TextView = view.findViewById(R.id.tunnelStatus)
        val onlineDot: View = view.findViewById(R.id.onlineDot)
        val onlineText: TextView = view.findViewById(R.id.onlineText)
        val pingText: TextView = view.findViewById(R.id.pingText)
        val connectButton: MaterialButton = view.findViewById(R.id.connectButton)
        val moreButton: MaterialButton = view.findViewById(R.id.moreButton)
    }
}
