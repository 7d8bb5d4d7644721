package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startupRoutine(
    activity: MainActivity,
    host: CloudHostSummary,
) {
    val response = activity.runWithSession { wakeHostCall(activity, host) }
    // The wake call runs in a session; its result is handled on the main thread.
    withContext(Dispatchers.Main) {
        wakeResultHandler(response, activity, host)
    }
}
