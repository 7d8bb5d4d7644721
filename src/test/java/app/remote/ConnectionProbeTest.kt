/*
 * Runs ConnectionProbe.checkStatus against MockWebServer answers. A relay profile's status is
 * mapped from its /api/info status code. A direct profile is online for any answer and offline
 * when nothing listens.
 */
package app.remote

import com.brivaza.app.ConnectionProfile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionProbeTest {
    /** A relay profile asks /api/info with its credential: 200 online, 401/403/404/410 no session, 5xx offline. */
    @Test
    fun relayProfileStatusFollowsInfoAnswer() {
        MockWebServer().use { relay ->
            listOf(200, 410, 503, 302).forEach { relay.enqueue(MockResponse().setResponseCode(it)) }
            val profile = ConnectionProfile(name = "r", serverUrl = relay.url("/relay/room/secret/").toString(), token = "c r", isRelayProfile = true)
            val states = (1..4).map { ConnectionProbe.checkStatus(profile).state }
            assertEquals(listOf(ProbeStatus.ONLINE, ProbeStatus.NO_SESSION, ProbeStatus.OFFLINE, ProbeStatus.UNKNOWN), states)
            // takeRequest returns the first request. It shows the relay path kept as a prefix and
            // the token "c r" form-encoded as "c+r" in the cred parameter.
            assertEquals("/relay/room/secret/api/info?cred=c+r", relay.takeRequest().path)
        }
    }

    /** Other profiles only get a HEAD on the server URL: any answer is online, no answer offline. */
    @Test
    fun directProfileIsOnlineWhenItAnswers() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        // Drops the trailing slash that server.url("") adds, so the profile URL has none.
        val url = server.url("").toString().trimEnd('/')
        // A 404 still counts as an answer, so the host is ONLINE.
        assertEquals(ProbeStatus.ONLINE, ConnectionProbe.checkStatus(ConnectionProfile(name = "d", serverUrl = url)).state)
        assertEquals("HEAD", server.takeRequest().method)
        // Once the server is shut down nothing listens on that port, so the same URL gets no
        // answer and reads OFFLINE.
        server.shutdown()
        assertEquals(ProbeStatus.OFFLINE, ConnectionProbe.checkStatus(ConnectionProfile(name = "d", serverUrl = url)).state)
    }
}
