/*
 * Polls the device list until the target host reports online, then shows an alert on the main
 * dispatcher. If two minutes pass without that, it shows a message instead.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class WaitForOnlineJob(
    private val activity: MainActivity,
    private val target: CloudHostSummary,
    private val deviceName: String
) {
    suspend fun run() {
        val timeoutMs = 120_000L
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The delay comes before each query, so the first check is at 8 s and at most about 15
            // checks fit in 120 s.
            delay(8_000)
            // A failed query skips that round instead of ending the wait.
            val hosts = activity.runWithSession(DeviceQueryTask()).getOrNull() ?: continue
            val updated = hosts.firstOrNull {
                MainActivity.hostDisplayName(it) == deviceName || it.id == target.id
            }
            // The lowercase comparison means "Online" and "ONLINE" also match.
            if (updated?.status?.lowercase() == "online") {
                withContext(Dispatchers.Main) {
                    ShowAlertCoroutine(activity, target).run()
                }
                return
            }
        }

        withContext(Dispatchers.Main) {
            ShowMessageTask(activity, target, null).invoke(this, null)
        }
    }
}
