package app.remote

import android.util.Log
import com.brivaza.app.RemoteDesktopActivity
import org.json.JSONObject

/**
 * Callbacks de la sesión hacia la actividad, uno por `kind`: 0 frame decodificado (edad en ms),
 * 1 presión del decodificador, 2 resincronización, 3 monitor elegido en la tira, 4 server_info,
 * 5 calidad efectiva, 6 monitor restaurado, 7 calidad pedida, 8 latencia (ping), 9 monitors_updated,
 * 10 nuevo orden de monitores; cualquier otro, un evento del panel (se refresca el estado).
 */
class RemoteDesktopCallback @JvmOverloads constructor(
    @JvmField val activity: RemoteDesktopActivity,
    @JvmField val kind: Int = 11,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val activity = activity
        when (kind) {
            0 -> {
                activity.lastFrameTime2 = 0L
                activity.hasVideoFrame = true
            }
            1 -> activity.runOnUiThread(RemoteActivityTask(activity, value as String, 3))
            2 -> Log.w("RemoteDesktopActivity", "Decoder resync: $value")
            3 -> (value as? MonitorInfo)?.let { monitor -> activity.runOnUiThread { activity.selectMonitor(monitor) } }
            4 -> activity.parseServerInfo(value as JSONObject)
            5 -> activity.runOnUiThread {
                activity.binding.sessionLabel.text = value as String
            }
            6 -> activity.runOnUiThread(RemoteActivityTask(activity, value as String, 2))
            7 -> activity.runOnUiThread {
                activity.hostName = value as String
                activity.refreshQualityButtons()
            }
            8 -> activity.onLatency((value as Number).toDouble())
            9 -> {
                val message = value as JSONObject
                val monitors = RemoteDesktopActivity.parseMonitors(message.optJSONArray("monitors") ?: org.json.JSONArray())
                activity.runOnUiThread(MonitorListUpdater(activity, monitors, activity.activeDisplayId ?: "", null, activity.videoCodec))
            }
            10 -> {
                activity.saveMonitorOrder(value as List<*>)
            }
            else -> activity.runOnUiThread(RemoteUiTask(activity, 14))
        }
    }
}
