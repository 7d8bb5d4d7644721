/*
 * Checks how LanDiscovery parses UDP replies and expires peers. parsePeer gets hand-made packets
 * from the loopback address. removeExpired is run on a peer map holding one fresh peer and one
 * peer last seen 21 s ago.
 */
package app.remote

import java.net.DatagramPacket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    private fun reply(json: String) = json.toByteArray()

    /** Replies of other services or without JSON are dropped; peers unseen for over 20 s expire. */
    @Test
    fun repliesAreFilteredAndPeersExpire() {
        val discovery = LanDiscovery()
        fun parse(text: String) = reply(text).let {
            // The packet's sender is the loopback address on port 19876.
            LanDiscovery.parsePeer(discovery, DatagramPacket(it, it.size, InetAddress.getLoopbackAddress(), 19876))
        }
        assertNull(parse("""{"service":"other","hostname":"x"}"""))
        assertNull(parse("not json"))
        // A reply with only the expected service field gets defaults: hostname "unknown", port
        // 9876 and no mac.
        val legacy = parse("""{"service":"archdesk"}""")!!
        assertEquals("unknown", legacy.hostname)
        assertEquals(9876, legacy.port)
        assertNull(legacy.mac)

        discovery.peers["fresh"] = legacy
        discovery.peers["old"] = DiscoveredHost("old", 9876, arrayListOf<String>(), null, null, "10.0.0.2").also {
            // lastSeen is private, so reflection sets it 21 s in the past, beyond the 20 s limit.
            val field = DiscoveredHost::class.java.getDeclaredField("lastSeen")
            field.isAccessible = true
            field.setLong(it, System.currentTimeMillis() - 21_000)
        }
        LanDiscovery.removeExpired(discovery)
        // Only the peer seen just now survives.
        assertTrue(discovery.peers.keys == setOf("fresh"))
    }
}
