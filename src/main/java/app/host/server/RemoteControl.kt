/*
 * Writes the given flag into HostAccessibilityService's static remoteActive field, which is shared
 * process-wide.
 */
package app.host.server

import com.brivaza.app.host.HostAccessibilityService

/** Turns the execution of remote input on this phone on or off. */
fun setRemoteActive(active: Boolean) {
    HostAccessibilityService.remoteActive = active
}
