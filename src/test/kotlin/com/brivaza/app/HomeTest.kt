/*
 * Drives MainActivity's home for a signed-in account on the panel of a TwoHostAccount. setUp signs
 * the account in and stamps the last update check before any activity is built, and stop tears the
 * account down after each test. Tests move panel state (node online, network, expired tokens,
 * forgotten nodes) and then poll the activity's views through await until they match. One test
 * marks this phone as a node through the host identity prefs before the activity starts, so the
 * home opens in that node's mode. The last test feeds raw touch events to the hero map and checks
 * its damped pan.
 */
package com.brivaza.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.remote.ApiClient
import app.remote.BillingSettings
import app.remote.SecurePrefs
import app.remote.TwoHostAccount
import app.remote.forgetNode
import app.remote.signIn
import com.brivaza.app.host.HostActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home of MainActivity with a signed-in account on the panel stand-in: this phone's node action and the dashboard. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Recreated in setUp for every test, so no panel state leaks from one test to the next.
     */
    private lateinit var account: TwoHostAccount
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        account = TwoHostAccount()
        account.signInHere()
        // Set before any activity is built, so every MainActivity in this class sees a check
        // stamped at the current time.
        BillingSettings.lastUpdateCheckAt = System.currentTimeMillis()
    }

    @After
    fun stop() = account.stop()

    /**
     * All waiting goes through the account's polling, so a condition that never holds fails there
     * and not here.
     */
    private fun await(done: () -> Boolean) = account.await(done)

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** This phone is the online node "Oficina": the home opens alone and offers to stop emitting, which asks first and opens host mode. */
    @Test
    fun nodeActionStopsEmittingThisPhone() {
        account.panel.setHostOnline(account.office, true)
        account.panel.setHostNetwork(account.office, "127.0.0.20", "203.0.113.5", null, false)
        // getOrThrow turns a failed node fetch into a test failure; first throws if no node is
        // titled "Oficina".
        val hostId = runBlocking { ApiClient.fetchNodes(account.session) }.getOrThrow().first { it.title == "Oficina" }.hostPublicId
        // Stores that node's public id as this phone's cloud host id in the migrated prefs before
        // start(), which is what makes the home open as that node; commit writes synchronously so
        // the activity reads it.
        SecurePrefs.runMigratedSharedPreferences(app, "archdesk_host_identity", "brivaza_host_identity").edit().putString("cloud_host_id", hostId).commit()
        val activity = start()
        val home = activity.homeBinding
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeSection).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.hostsSection).visibility)

        // The button's label arrives only after the node state loads, so the click waits for the
        // stop text.
        await { home.secondaryConnectButton.text.toString() == activity.getString(R.string.action_stop) }
        home.secondaryConnectButton.performClick()
        // The stop action asks first: the latest dialog must be the stop-emitting confirmation,
        // and HostActivity opens only after its positive button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.emit_stop_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The primary button leaves the single-node home for the hosts list.
        home.primaryConnectButton.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.hostsSection).visibility)
    }

    /** Opened with an expired access token: one refresh for the screen and its event stream, which then follows the panel. */
    @Test
    fun expiredTokenCostsOneRefresh() {
        // Expired before start(), so the very first panel request of the screen has to refresh.
        account.panel.expireAccessTokens("ana@example.com")
        val activity = start()
        activity.showSettings(true, true)
        await { activity.binding.billingStatus.text.toString() == "Free plan · 2/2 nodes" }

        // Forgets the home node through a separate sign-in, so the change reaches this screen only
        // through the panel's events.
        forgetNode(signIn("ana@example.com", "secret123").getOrThrow(), account.home)
        await {
            // Invalidation is repeated on every poll, so an event sent before the stream
            // reconnects is not the only chance; the line must drop from 2/2 to 1/2 nodes.
            account.panel.invalidate("ana@example.com")
            activity.binding.billingStatus.text.toString() == "Free plan · 1/2 nodes"
        }
        // Exactly one refresh request in the panel's log: the screen and its event stream must
        // share it, not refresh once each.
        assertEquals(1, account.panel.requests().count { it == "POST /api/v1/auth/refresh" })
    }

    /** A host forgotten on another device while this phone's token expired: the panel's event reloads the plan line. */
    @Test
    fun dashboardFollowsThePanelEvents() {
        val activity = start()
        activity.showSettings(true, true)
        await { activity.binding.billingStatus.text.toString() == "Free plan · 2/2 nodes" }

        // Here the token expires only after the dashboard has loaded, so the event stream has to
        // survive an expiry while already open.
        account.panel.expireAccessTokens("ana@example.com")
        forgetNode(signIn("ana@example.com", "secret123").getOrThrow(), account.home)
        await {
            account.panel.invalidate("ana@example.com")
            activity.binding.billingStatus.text.toString() == "Free plan · 1/2 nodes"
        }
    }

    /** A pan dragged on past its limit goes on at the damped rate: 240 px free on a 1000 px map, then 0.26 of the rest. */
    @Test
    fun heroMapPanPastTheLimitKeepsTheDampedRate() {
        val map = start().homeBinding.heroMap
        await { map.nodes.isNotEmpty() }
        // Gives the map a 1000 px width, which sets the free-pan limit the expected value is built
        // from.
        map.layout(0, 0, 1000, 600)
        val time = SystemClock.uptimeMillis()
        map.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Six moves 100 px apart drag 600 px in all: the first 240 px move the map freely and the
        // remaining 360 px are damped, giving 240 + 360 × 0.26 = 333.6.
        for (step in 1..6) map.onTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 5f + step * 100, 5f, 0))
        // The 0.5 px tolerance absorbs float rounding; a damped rate that stopped at the limit
        // would leave panX near 240 and fail.
        assertEquals(240f + 360f * 0.26f, map.panX, 0.5f)
    }
}
