/*
 * Sets up a PanelServer on a free port with one account signed in and two hosts claimed under the
 * titles "Oficina" and "Casa". The constructor does all network setup, so creating the object is
 * the test's precondition; stop undoes the port and the system properties. signInHere stores the
 * session on the app, and await idles the main looper until a condition holds.
 */
package app.remote

import android.os.Looper
import brivaza.stubs.PanelServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The panel stand-in with Ana signed in and two claimed hosts: "Oficina" (office) and "Casa" (home). */
class TwoHostAccount {
    val panel: PanelServer = PanelServer(0).start()
    val session: AuthSession
    val office: String
    val home: String

    init {
        // The app reads these properties to find the panel and its update URL; stop clears them.
        System.setProperty("brivaza.panel_url", panel.baseUrl())
        System.setProperty("brivaza.update_url", panel.updateUrl())
        panel.addAccount("ana@example.com", "secret123", "Ana", true)
        // getOrThrow fails construction if sign-in against the panel fails.
        session = signIn("ana@example.com", "secret123").getOrThrow()
        panel.registerHost("AAAA1111", "office")
        panel.registerHost("BBBB2222", "home")
        // Claiming returns a host id. nodeId maps it to the node id that the /api/v1/nodes paths
        // use.
        office = panel.nodeId(ApiClient.claimHost(session, "AAAA1111", "Oficina").getOrThrow().hostId)
        home = panel.nodeId(ApiClient.claimHost(session, "BBBB2222", "Casa").getOrThrow().hostId)
    }

    /** Ana is signed in on this phone, where the permissions intro was accepted on an earlier start. */
    fun signInHere() {
        val app = RuntimeEnvironment.getApplication()
        SessionStore(app).save(session)
        // Marks the permissions intro as already seen, so MainActivity opens straight on the main
        // screen.
        app.getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).commit()
    }

    /** Runs the main looper until done holds, for up to 20 s. */
    fun await(done: () -> Boolean) {
        // 1000 rounds of 20 ms give the 20 s limit. The looper is idled before each check, so
        // posted work counts.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done())
    }

    fun stop() {
        panel.stop()
        System.clearProperty("brivaza.panel_url")
        System.clearProperty("brivaza.update_url")
    }
}
