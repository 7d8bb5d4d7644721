package app.remote

import brivaza.stubs.PanelServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

// An account signs in, claims a host by its code, and the host then shows in the node list.
class CloudClaimTest {
    private val panel = PanelServer(0)
    private lateinit var session: AuthSession

    @Before
    fun signIn() {
        panel.start()
        System.setProperty("brivaza.panel_url", panel.baseUrl())
        panel.addAccount("ana@example.com", "secret123", "Ana", true)
        session = signIn("ana@example.com", "secret123").getOrThrow()
    }

    @After
    fun stop() {
        panel.stop()
        System.clearProperty("brivaza.panel_url")
    }

    @Test
    fun claimedHostAppearsInNodes() {
        val hostId = panel.registerHost("ABCD2345", "pc-ana")

        val claim = ApiClient.claimHost(session, " abcd2345 ", "Oficina").getOrThrow()
        val nodes = runBlocking { ApiClient.fetchNodes(session) }.getOrThrow()

        assertEquals(hostId, claim.hostId)
        assertEquals("Oficina", claim.label)
        assertEquals(listOf(hostId), nodes.map { it.hostPublicId })
        assertEquals("Oficina", nodes[0].title)
        assertTrue(panel.last("POST /api/v1/hosts/claim").body.contains("\"claimCode\":\"ABCD2345\""))
    }

    @Test
    fun claimFailsWithThePanelsErrorCode() {
        panel.registerHost("AAAA1111", "a")
        panel.registerHost("BBBB2222", "b")
        panel.registerHost("CCCC3333", "c")
        ApiClient.claimHost(session, "AAAA1111", null).getOrThrow()
        ApiClient.claimHost(session, "BBBB2222", null).getOrThrow()

        assertEquals("node_limit_reached", ApiClient.claimHost(session, "CCCC3333", null).exceptionOrNull()?.message)
        assertEquals("claim_code_not_found", ApiClient.claimHost(session, "ZZZZ9999", null).exceptionOrNull()?.message)
        assertEquals(2, runBlocking { ApiClient.fetchNodes(session) }.getOrThrow().size)
    }
}
