package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Host actions of the node detail against the panel stand-in.
@RunWith(RobolectricTestRunner::class)
class HostActionsTest {
    private lateinit var account: TwoHostAccount
    private val panel get() = account.panel
    private val session get() = account.session
    private val office get() = account.office
    private val home get() = account.home

    @Before
    fun setUp() {
        account = TwoHostAccount()
    }

    @After
    fun stop() = account.stop()

    private fun host(nodeId: String) = runBlocking { ApiClient.fetchNodes(session) }.getOrThrow().first { panel.nodeId(it.id) == nodeId }

    private fun panelCall(method: String, path: String, body: JSONObject?, headers: Map<String, String> = mapOf("Authorization" to "Bearer ${session.accessToken}")): JSONObject {
        val builder = Request.Builder().url(panel.baseUrl() + path).method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        headers.forEach { (k, v) -> builder.header(k, v) }
        ApiClient.client.newCall(builder.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    @Test
    fun wakeAnswersAlreadyOnlineSentOrWhyNot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        panel.setHostOnline(home, true)
        assertEquals("already_online", runBlocking { WakeHostCall(activity, host(home))(session) }.getOrThrow().state)

        panel.setHostOnline(office, false)
        val refused = runBlocking { WakeHostCall(activity, host(office))(session) }.getOrThrow()
        assertEquals("wake_not_supported", refused.state)
        assertNotNull(refused.message)

        panel.setHostNetwork(office, "192.168.1.20", "203.0.113.5", "AA:BB:CC:DD:EE:FF", true)
        panel.setHostNetwork(home, "192.168.1.30", "203.0.113.5", null, false)
        val sent = runBlocking { WakeHostCall(activity, host(office))(session) }.getOrThrow()
        assertEquals("wake_dispatched", sent.state)
        assertEquals("Casa", sent.via)
        assertTrue(panel.actionsFor(home).any { it.optString("action_type") == "wake.lan" })
    }

    @Test
    fun rebootGoesToAKnownEntryOfAnOnlineHost() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val headers = mapOf("X-Host-Id" to office, "X-Host-Secret" to panel.hostSecret(office))
        panelCall("POST", "/api/v1/hosts/heartbeat", JSONObject().put("hostname", "office")
            .put("bootEntries", JSONArray().put(JSONObject().put("id", "win").put("title", "Windows"))), headers)
        val entry = host(office).bootEntries.single() as NodeBootEntry
        assertEquals("Windows", entry.title)

        assertEquals("reboot_dispatched", runBlocking { rebootHost(activity, host(office), entry, session) }.getOrThrow().state)
        assertEquals("boot_entry_not_found", runBlocking { rebootHost(activity, host(office), NodeBootEntry("linux", "Linux", null), session) }.exceptionOrNull()?.message)
        panel.setHostOnline(office, false)
        val offline = runBlocking { rebootHost(activity, host(office), entry, session) }.getOrThrow()
        assertEquals("host_offline", offline.state)
        assertNotNull(offline.message)
    }

    @Test
    fun pairingRequestIsApprovedOrRejectedAsHostActions() {
        panel.addConsumer(office, "cred_p", "Móvil", "pending")
        val requestId = panelCall("GET", "/api/v1/nodes/$office/policies", null).getJSONArray("consumers").getJSONObject(0).getString("requestId")
        val consumer = CloudAgentConsumer(office, "Oficina", "cred_p", "Móvil", "android", "pending", "pending", null, "cred_p", requestId)

        assertTrue(runBlocking { PairRequestSender(requestId, "pair.approve", true, session, consumer).send() }.isSuccess)
        assertTrue(runBlocking { PairRequestSender(requestId, "pair.reject", true, session, consumer).send() }.isSuccess)

        val actions = panel.actionsFor(office)
        val approve = actions.first { it.optString("action_type") == "pair.approve" }.getJSONObject("payload")
        val reject = actions.first { it.optString("action_type") == "pair.reject" }.getJSONObject("payload")
        assertEquals(requestId, approve.getString("requestId"))
        assertTrue(approve.getBoolean("fullControl"))
        assertFalse(reject.has("fullControl"))
    }

    @Test
    fun trustedDeviceIsRevokedOnce() {
        panel.addConsumer(office, "cred_t", "Portátil", "trusted")
        assertTrue(ApiClient.revokeTrustedDevice(session, office, "cred_t").isSuccess)
        assertEquals("device_not_found", ApiClient.revokeTrustedDevice(session, office, "cred_t").exceptionOrNull()?.message)
    }

    @Test
    fun forgottenAndResetHostsLeaveTheNodeList() {
        forgetNode(session, home)
        resetNodeIdentity(session, office)
        assertTrue(runBlocking { ApiClient.fetchNodes(session) }.getOrThrow().isEmpty())
        assertEquals("host_not_found", runCatching { forgetNode(session, home) }.exceptionOrNull()?.message)
    }

    @Test
    fun agentTokensAreListedAndRevoked() {
        val id = panelCall("POST", "/api/v1/agent/tokens", JSONObject().put("label", "Claude")).getJSONObject("token").getString("id")
        assertEquals(listOf("Claude"), agentTokensFetch(session).getOrThrow().map { it.label })

        revokeAgentToken(session, id)
        assertTrue(agentTokensFetch(session).getOrThrow().isEmpty())
        assertEquals("token_not_found", runCatching { revokeAgentToken(session, id) }.exceptionOrNull()?.message)
    }
}
