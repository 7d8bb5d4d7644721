package app.remote

import com.brivaza.app.RemoteDesktopActivity

/**
 * Avisos sin datos hacia la actividad: 0 el host ofrece audio hi-fi (se sube a 48 kHz), 1 el host
 * niega el control (control_denied); cualquier otro, el panel invalidó la sesión y se refresca.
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
