package app.remote

import com.brivaza.app.RemoteDesktopActivity

/**
 * Notices without data to the activity: 0 the host offers hi-fi audio (raised to 48 kHz), 1 the host
 * denies control (control_denied); any other, the panel invalidated the session and it is refreshed.
 */
class RemoteEventAction @JvmOverloads constructor(
    @JvmField val activity: RemoteDesktopActivity,
    @JvmField val kind: Int = 2,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> ControlDeniedHandler(activity, 0).invoke()
            1 -> ControlDeniedHandler(activity, 1).invoke()
            else -> activity.runOnUiThread(RemoteUiTask(activity, 0))
        }
    }
}
