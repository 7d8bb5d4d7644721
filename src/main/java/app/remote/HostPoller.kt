/*
 * Holds the refresh interval (15 s by default), a running flag and the current job. stop clears
 * the flag, cancels the job and drops it.
 */
package app.remote

import kotlinx.coroutines.Job

/** Periodic host list refresh of the main screen (MainActivity.hostPoller). */
class HostPoller(@JvmField val intervalMs: Long = 15_000L) {
    @JvmField var running: Boolean = false
    @JvmField var job: Job? = null

    fun stop() {
        running = false
        job?.cancel()
        job = null
    }
}
