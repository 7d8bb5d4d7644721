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
    /** A relay pairing code resolves to the relay, room and token; expired and rate-limited codes fail with their message. */
    @Test
    fun codeResolvesAtTheRelay() {
        StandIns.start().use { s ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            s.relay.registerPairingCode("482913", "room12345678", "secret")
            val target = runBlocking { PairingCodeResolver(activity, "482913").resolve() }.getOrThrow()
            assertEquals(s.relay.wsUrl(), target.getString("relay"))
            assertEquals("room12345678", target.getString("room"))
            assertEquals("secret", target.getString("token"))

            val expired = runBlocking { PairingCodeResolver(activity, "000000").resolve() }
            assertEquals(activity.getString(R.string.error_code_not_found), expired.exceptionOrNull()!!.message)
            s.relay.setResolveRateLimit(0)
            val limited = runBlocking { PairingCodeResolver(activity, "482913").resolve() }
            assertEquals(activity.getString(R.string.error_code_rate_limited), limited.exceptionOrNull()!!.message)
        }
    }
}
