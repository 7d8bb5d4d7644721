package app.remote

import brivaza.stubs.PanelServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test

// The cloud session against the panel stand-in: an expired token is refreshed and the live event stream delivers invalidations.
class PanelSessionTest {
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
}
