package app.remote

import android.widget.Toast
import com.brivaza.app.MainActivity
import com.brivaza.app.R

/** The woken host came online: says so and reloads the hosts. */
internal class ShowAlertCoroutine(private val activity: MainActivity, private val target: CloudHostSummary) {
    fun run() {
        Toast.makeText(activity, activity.getString(R.string.host_online, target.title), Toast.LENGTH_LONG).show()
        activity.reloadHosts(true, true)
    }
}
