package app.remote

import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import com.brivaza.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    private fun reply(json: String) = json.toByteArray()

    /** A host answering the discovery on UDP 19876 shows up in the discovered list. */
    @Test
    fun hostAnsweringDiscoveryIsListed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var listed: List<*>? = null
        activity.startLanDiscovery { listed = it as List<*> }
        val answer = reply("""{"service":"brivaza","hostname":"desk","port":9876,"addresses":["192.168.1.20"],"mac":"AA:BB:CC:DD:EE:FF","version":"2.1"}""")
        DatagramSocket().use { host ->
            for (i in 0 until 100) {
                host.send(DatagramPacket(answer, answer.size, InetAddress.getLoopbackAddress(), 19876))
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                Thread.sleep(50)
                if (listed != null) break
            }
        }
        activity.stopLanDiscovery()
        val host = activity.discoveredHosts.single()
        assertEquals(listed, activity.discoveredHosts)
        assertEquals("desk", host.hostname)
        assertEquals(9876, host.port)
        assertEquals("AA:BB:CC:DD:EE:FF", host.mac)
        assertEquals(listOf("192.168.1.20"), host.addresses)
        assertEquals("127.0.0.1", host.address)
    }

    /** Replies of other services or without JSON are dropped; peers unseen for over 20 s expire. */
    @Test
    fun repliesAreFilteredAndPeersExpire() {
        val discovery = LanDiscovery()
        fun parse(text: String) = reply(text).let {
            LanDiscovery.parsePeer(discovery, DatagramPacket(it, it.size, InetAddress.getLoopbackAddress(), 19876))
        }
        assertNull(parse("""{"service":"other","hostname":"x"}"""))
        assertNull(parse("not json"))
        val legacy = parse("""{"service":"archdesk"}""")!!
        assertEquals("unknown", legacy.hostname)
        assertEquals(9876, legacy.port)
        assertNull(legacy.mac)

        discovery.peers["fresh"] = legacy
        discovery.peers["old"] = DiscoveredHost("old", 9876, arrayListOf<String>(), null, null, "10.0.0.2").also {
            val field = DiscoveredHost::class.java.getDeclaredField("lastSeen")
            field.isAccessible = true
            field.setLong(it, System.currentTimeMillis() - 21_000)
        }
        LanDiscovery.removeExpired(discovery)
        assertTrue(discovery.peers.keys == setOf("fresh"))
    }
}
