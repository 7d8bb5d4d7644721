/*
 * Tries targets in order and stops at the first loadProfile success; if none succeeds, including
 * an empty list, shows the pairing-code dialog.
 */
package app.remote

import com.brivaza.app.MainActivity

internal suspend fun broadcastRoutine(
    targets: List<String>,
    activity: MainActivity,
    profileId: String,
) {
    for (target in targets) {
        if (MainActivity.loadProfile(activity, target)) {
            return
        }
    }
    showPairingCodeDialog(activity, profileId)
}
