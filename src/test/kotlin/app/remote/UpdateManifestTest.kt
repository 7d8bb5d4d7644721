/*
 * Checks the update check through the coroutine behind FetchLatestUpdateCoroutine: a manifest at
 * version 32 yields no update, and so does a manifest address whose server has been shut down.
 * Each test reads the result synchronously through fetch.
 */
package app.remote

import brivaza.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Update check rules: only a manifest above version 32 with a url is an update; any failure reads as no update. */
@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    /**
     * Casts the coroutine object to a suspend lambda on CoroutineScope and invokes it inside
     * runBlocking, so the test thread gets the UpdateInfo or null directly.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fetch(): UpdateInfo? = runBlocking {
        (FetchLatestUpdateCoroutine(2, null) as suspend CoroutineScope.() -> UpdateInfo?).invoke(this)
    }

    @Test
    fun onlyANewerVersionIsAnUpdate() {
        StandIns.start().use { standIns ->
            standIns.panel.setUpdate(32, "1.0.32", "Notas")
            assertNull(fetch())
        }
    }

    @Test
    fun anUnreachableManifestIsNoUpdate() {
        // Starts the StandIns only to take the panel's update url and closes them at once, so that
        // url points at a server that no longer answers; the system property then sends the check
        // there.
        val standIns = StandIns.start()
        val url = standIns.panel.updateUrl()
        standIns.close()
        System.setProperty("brivaza.update_url", url)
        try {
            assertNull(fetch())
        } finally {
            // Cleared in finally so later tests fall back to the default manifest address even
            // when the assertion fails.
            System.clearProperty("brivaza.update_url")
        }
    }
}
