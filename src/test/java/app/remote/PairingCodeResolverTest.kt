/*
 * Checks how PairingCodeResolver.resolve reports relay failures, running against the relay from
 * StandIns.start(). Each failure comes back as a failed Result whose exception message is the
 * activity's localised error string.
 */
package app.remote

import brivaza.stubs.StandIns
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingCodeResolverTest {
    /** Unknown or expired and rate-limited relay pairing codes fail with their message. */
    @Test
    fun unknownAndRateLimitedCodesFailWithTheirMessage() {
        StandIns.start().use { s ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // "000000" matches no code on the relay, so the result carries the not-found message.
            val expired = runBlocking { PairingCodeResolver(activity, "000000").resolve() }
            assertEquals(activity.getString(R.string.error_code_not_found), expired.exceptionOrNull()!!.message)
            // With a limit of 0, the next resolve is answered as rate-limited, as the assertion
            // shows.
            s.relay.setResolveRateLimit(0)
            val limited = runBlocking { PairingCodeResolver(activity, "482913").resolve() }
            assertEquals(activity.getString(R.string.error_code_rate_limited), limited.exceptionOrNull()!!.message)
        }
    }
}
