package app.remote

import android.util.Log
import com.brivaza.app.RemoteDesktopActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The session's callbacks to the activity, one per `kind`: 0 decoded frame (age in ms),
 * 1 decoder pressure, 2 resync, 3 monitor chosen in the strip (its id, or null for all), 4 server_info,
 * 5 effective quality, 6 monitor restored, 7 requested quality, 8 latency (ping), 9 monitors_updated,
 * 10 new monitor order; any other, a panel event (the state is refreshed).
 */
class RemoteDesktopCallback @JvmOverloads constructor(
    @JvmField val activity: RemoteDesktopActivity,
    @JvmField val kind: Int = 11,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val activity = activity
        when (kind) {
            0 -> {
                activity.pressureQuietUntil = 0L
                activity.hasVideoFrame = true
            }
            1 -> activity.runOnUiThread(RemoteActivityTask(activity, value as String, 3))
            2 -> Log.w("RemoteDesktopActivity", "Decoder resync: $value")
            3 -> activity.runOnUiThread { activity.selectMonitor(value as String?) }
            4 -> activity.parseServerInfo(value as JSONObject)
            5 -> activity.runOnUiThread {
                activity.binding.sessionLabel.text = value as String
            }
            6 -> activity.runOnUiThread(RemoteActivityTask(activity, value as String, 2))
            7 -> activity.runOnUiThread {
                activity.requestedQuality = value as String
                activity.refreshQualityButtons()
            }
            8 -> activity.onLatency((value as Number).toDouble())
            9 -> {
                val message = value as JSONObject
                val monitors = RemoteDesktopActivity.parseMonitors(message.optJSONArray("monitors") ?: JSONArray())
                activity.runOnUiThread(MonitorListUpdater(activity, monitors, activity.activeDisplayId ?: "", null, activity.videoCodec))
            }
            10 -> {
                activity.saveMonitorOrder(value as List<*>)
            }
            else -> activity.runOnUiThread(RemoteUiTask(activity, 14))
        }
    }
}
