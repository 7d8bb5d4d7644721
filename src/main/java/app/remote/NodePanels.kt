/*
 * One static call, reachable from Java, that forces the activity to reload its host list.
 */
package app.remote

import com.brivaza.app.MainActivity

/** Panel-wide steps after a node changed. */
object NodePanels {
    /** Reloads the node list (and with it the open detail) from the panel. */
    @JvmStatic
    fun reloadNodes(activity: MainActivity) {
        activity.reloadHosts(true, true)
    }
}
