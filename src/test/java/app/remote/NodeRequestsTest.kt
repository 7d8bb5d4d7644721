package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.Request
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

// Requests of a node's detail and host actions against the panel stand-in: links, link requests, activity,
// emitter controls, consumer policies, pairing decisions, and how refusals come back.
@RunWith(RobolectricTestRunner::class)
class NodeRequestsTest {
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

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A link request decision as the app sends it: a host action with the request's id (linkNode). */
    private fun decide(nodeId: String, requestId: String, decision: String) =
        ApiClient.sendHostAction(session, nodeId, "link.$decision", JSONObject().put("requestId", requestId))

    private fun host(nodeId: String) = runBlocking { ApiClient.fetchNodes(session) }.getOrThrow().first { panel.nodeId(it.id) == nodeId }

    @Test
    fun linkRequestIsListedAcceptedAndThenALink() {
        val created = createLinkRequest(session, office, home)
        val activity = activity()
        val incoming = runBlocking { LinkRequestsLoader(activity, session, home).load() }.getOrThrow()
        assertEquals(listOf(created.requestId), incoming.incoming.map { it.requestId })
        assertTrue(incoming.incoming[0].canAccept)

        decide(home, created.requestId, "accept").getOrThrow()
        assertEquals(1, runBlocking { LinkRequestsLoader(activity, session, home).load() }.getOrThrow().summary.accepted)
        val links = runBlocking { NodeLinksLoader(session, office).load() }.getOrThrow()
        assertEquals(listOf(home), links.links.map { it.peerNodeId })
    }

    @Test
    fun linkRequestRefusalComesBackAsThePanelsError() {
        assertEquals("cannot_link_self", runCatching { createLinkRequest(session, office, office) }.exceptionOrNull()?.message)
    }

    @Test
    fun emitterControlsAreReadAndChanged() {
        val activity = activity()
        assertEquals(EmitterControls("auto", true, true, true), nodeEmitterControlsFetch(activity, session, office).getOrThrow())

        updateEmitterControls(session, office, "audioEnabled", false)
        updateEmitterControls(session, office, "qualityIntent", "high")

        assertEquals(EmitterControls("high", false, true, true), nodeEmitterControlsFetch(activity, session, office).getOrThrow())
        assertEquals("invalid_quality_intent", runCatching { updateEmitterControls(session, office, "qualityIntent", "8k") }.exceptionOrNull()?.message)
    }

    @Test
    fun consumerPolicyIsSetAndShowsInTheActivityFeed() {
        panel.addConsumer(office, "cred_1", "Portátil", "trusted")
        val consumer = CloudAgentConsumer(office, "Oficina", "cred_1", "Portátil", "android", "trusted", null, null, "cred_1", null)

        assertTrue(runBlocking { UpdateNodePolicy(session, consumer, "audio_only").run() }.isSuccess)
        assertEquals("audio_only", panel.consumerPolicy(office, "cred_1"))
        assertEquals("invalid_policy", runBlocking { UpdateNodePolicy(session, consumer, "everything").run() }.exceptionOrNull()?.message)

        val events = nodeActivityFetch(activity(), session, office).getOrThrow()
        assertEquals("policy.updated", events[0].eventType)
        assertEquals("Portátil", events[0].consumerName)
        assertEquals("audio_only", events[0].desiredPolicy)
    }

    @Test
    fun liveConsumerIsDisconnectedThroughAHostAction() {
        panel.addConsumer(office, "cred_2", "Tablet", "trusted")
        disconnectConsumer(session, office, "cred_2")
        assertTrue(panel.actionsFor(office).any { it.optString("action_type") == "consumer.disconnect" })
        assertFalse(runCatching { disconnectConsumer(session, office, "nobody") }.isSuccess)
    }

    @Test
    fun pairingRequestIsApprovedOrRejectedAsHostActions() {
        panel.addConsumer(office, "cred_p", "Móvil", "pending")
        val policies = Request.Builder().url("${panel.baseUrl()}/api/v1/nodes/$office/policies").header("Authorization", "Bearer ${session.accessToken}").build()
        val requestId = ApiClient.client.newCall(policies).execute().use { JSONObject(it.body!!.string()) }
            .getJSONArray("consumers").getJSONObject(0).getString("requestId")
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

    /** Wake and reboot of an offline host come back as a state with the panel's message, not as a failure. */
    @Test
    fun wakeAndRebootOfAnOfflineHostSayWhyNot() {
        val activity = activity()
        val refused = runBlocking { WakeHostCall(activity, host(office))(session) }.getOrThrow()
        assertEquals("wake_not_supported", refused.state)
        assertNotNull(refused.message)

        val offline = runBlocking { rebootHost(activity, host(office), NodeBootEntry("win", "Windows", null), session) }.getOrThrow()
        assertEquals("host_offline", offline.state)
        assertNotNull(offline.message)
    }

    @Test
    fun unknownTrustedDeviceIsNotFound() {
        assertEquals("device_not_found", ApiClient.revokeTrustedDevice(session, office, "cred_t").exceptionOrNull()?.message)
    }

    @Test
    fun claimBeyondThePlansNodeLimitFails() {
        panel.registerHost("CCCC3333", "c")
        assertEquals("node_limit_reached", ApiClient.claimHost(session, "CCCC3333", null).exceptionOrNull()?.message)
    }
}
