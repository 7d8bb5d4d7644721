package app.remote

import brivaza.stubs.PanelServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

// The cloud dashboard against the panel stand-in: session refresh and live events, dashboard, node list, alerts.
class CloudDashboardTest {
    private val panel = PanelServer(0)
    private lateinit var session: AuthSession

    @Before
    fun signIn() {
        panel.start()
        panel.addAccount("eva@example.com", "secret123", "Eva", true)
        val tokens = panel.issueSession("eva@example.com")
        session = AuthSession(panel.baseUrl() + "/", tokens[0], tokens[1], tokens[2], "eva@example.com", "Eva")
    }

    @After
    fun stop() = panel.stop()

    private fun claim(code: String, name: String): String {
        val hostId = panel.registerHost(code, name)
        ApiClient.claimHost(session, code, name).getOrThrow()
        return hostId
    }

    @Test
    fun expiredTokenIsRefreshedAndTheStreamDeliversInvalidations() {
        panel.expireAccessTokens("eva@example.com")
        val refused = ApiClient.streamPanelEvents(session, {}, {})
        assertEquals("Invalid token", refused.exceptionOrNull()?.message)

        val fresh = ApiClient.refreshSession(session).getOrThrow()
        assertNotEquals(session.accessToken, fresh.accessToken)
        assertEquals(panel.baseUrl(), fresh.backendUrl)

        val invalidated = CountDownLatch(1)
        var open: Call? = null
        val reader = thread { ApiClient.streamPanelEvents(fresh, { open = it }, { invalidated.countDown() }) }
        // The stand-in sends the event to the streams open at the time of the change.
        for (i in 0 until 50) {
            panel.invalidate("eva@example.com")
            if (invalidated.await(100, TimeUnit.MILLISECONDS)) break
        }
        open?.cancel()
        reader.join(2000)
        assertEquals(0L, invalidated.count)
    }

    @Test
    fun dashboardCountsHostsAndShowsTheUnpaidPlan() {
        val online = claim("ONLN2345", "pc-online")
        claim("OFFL2345", "pc-offline")
        panel.setHostOnline(online, true)

        val summary = ApiClient.fetchDashboard(session).getOrThrow()

        assertEquals(2, summary.hosts)
        assertEquals(1, summary.onlineHosts)
        assertEquals("free", summary.subscription.plan)
        assertEquals(2, summary.subscription.usedNodes)
        assertTrue(summary.subscription.atLimit)
    }

    @Test
    fun nodeListPutsReachableHostsFirst() {
        claim("OFFL2345", "pc-offline")
        val online = claim("ONLN2345", "pc-online")
        panel.setHostOnline(online, true)
        panel.setHostNetwork(online, "192.168.1.20:9876", "203.0.113.7", "aa:bb:cc:dd:ee:ff", true)

        val nodes = runBlocking { ApiClient.fetchNodes(session) }.getOrThrow()

        assertEquals(listOf("pc-online", "pc-offline"), nodes.map { it.title })
        assertEquals("online", nodes[0].status)
        assertTrue(nodes[0].wakeCapable)
        assertEquals("new", nodes[1].status)
        assertFalse(nodes[1].zombie)
        assertTrue(ApiClient.hostType(nodes[0]) > ApiClient.hostType(nodes[1]))
    }

    @Test
    fun alertsCarryTheirTargetSection() {
        val host = claim("ALRT2345", "pc-alert")
        panel.addConsumer(host, "cred-1", "Tablet", "pending")

        val alerts = ApiClient.fetchAlerts(session).getOrThrow()

        assertEquals(1, alerts.size)
        assertEquals("pair_request", alerts[0].kind)
        assertTrue(alerts[0].unread)
        assertEquals("consumers", alerts[0].target.tab)
        assertEquals(panel.nodeId(host), alerts[0].target.nodeId)
    }
}
