/*
 * Logs bind events for the screen capture service. On a disconnect, it drops the activity's
 * reference to this connection.
 */
package app.host.server

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.brivaza.app.host.HostActivity

/** HostActivity's connection to ScreenCaptureService while the screen is shared. */
class CaptureServiceConnection(private val activity: HostActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.d("HostActivity", "ScreenCaptureService bound")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.w("HostActivity", "ScreenCaptureService disconnected")
        // This is an identity check, so a newer connection already stored on the activity is left
        // in place.
        if (activity.screenCaptureConnection === this) activity.screenCaptureConnection = null
    }
}
