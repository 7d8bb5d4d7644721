package com.brivaza.app

import android.content.Intent
import android.os.Looper
import android.view.View
import app.remote.AuthSession
import app.remote.BillingSettings
import app.remote.SessionStore
import brivaza.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings, update check, plan display, checkout and billing portal, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsBillingTest {
    /**
     * A new StandIns for every test, started in setUp and closed in tearDown; every panel call
     * below goes through standIns.panel.
     */
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = StandIns.start()
        // A fresh, empty cache: no update check unless a test asks for one.
        BillingSettings.lastUpdateCheckAt = System.currentTimeMillis()
        // The cached update and the in-progress flag are cleared as well, so a check or result
        // left by an earlier test cannot reach this one's activity.
        BillingSettings.latestUpdate = null
        BillingSettings.updateCheckInProgress = false
    }

    @After
    fun tearDown() = standIns.close()

    /**
     * Polls up to 800 times, 25 ms apart (about 20 seconds), idling the main looper each round so
     * posted callbacks run. It returns silently on timeout, so the assertion after it is what
     * reports a failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
    }

    /**
     * The account is added straight to the panel and issueSession returns {accessToken,
     * refreshToken, userId}, passed to AuthSession in that order. Saving the session before the
     * activity is built lets the activity find a signed-in user when it starts.
     */
    private fun signIn(): AuthSession {
        standIns.panel.addAccount("ana@example.com", "secret123", "Ana", true)
        val tokens = standIns.panel.issueSession("ana@example.com")
        val session = AuthSession(standIns.panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana")
        SessionStore(RuntimeEnvironment.getApplication()).save(session)
        return session
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is on screen
     * before a test touches it.
     */
    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun settingsShowStoredPreferencesAndSaveChanges() {
        val context = RuntimeEnvironment.getApplication()
        // The preferences are written before settings() builds the activity, because the toggles
        // are expected to show them as soon as setup returns.
        context.getSharedPreferences("app_theme_prefs", 0).edit().putString("theme_preference", "LIGHT").apply()
        context.getSharedPreferences("app_language_prefs", 0).edit().putString("language_preference", "en_US").apply()
        context.getSharedPreferences("app_quality_prefs", 0).edit().putString("default_quality", "high").apply()
        context.getSharedPreferences("app_motion_prefs", 0).edit().putBoolean("reduced_motion", true).apply()
        val activity = settings()
        val b = activity.binding

        assertEquals(R.id.themeLightButton, b.themeToggle.checkedButtonId)
        assertEquals(R.id.languageEnButton, b.languageToggle.checkedButtonId)
        assertEquals(R.id.qualityHighButton, b.qualityToggle.checkedButtonId)
        assertEquals("Quality: High", b.qualitySummary.text.toString())
        assertTrue(b.reducedMotionSwitch.isChecked)
        assertEquals("Guest", b.accountName.text.toString())
        assertEquals("Not connected to the cloud", b.cloudSummary.text.toString())

        // Each click is expected to save at once: the preference is read straight after
        // performClick, with no waitFor.
        activity.findViewById<View>(R.id.qualityAutoButton).performClick()
        assertEquals("auto", context.getSharedPreferences("app_quality_prefs", 0).getString("default_quality", null))
        assertEquals("Automatic quality", b.qualitySummary.text.toString())
        b.reducedMotionSwitch.performClick()
        // The default of true means a missing key fails this check; only an explicitly stored
        // false passes.
        assertFalse(context.getSharedPreferences("app_motion_prefs", 0).getBoolean("reduced_motion", true))
        activity.findViewById<View>(R.id.themeDarkButton).performClick()
        assertEquals("dark", context.getSharedPreferences("app_theme_prefs", 0).getString("theme_preference", null))
    }

    @Test
    fun updateCardAppearsForANewerVersionAndOpensTheDownload() {
        // Replaces the manifest that the panel's start() sets (32, "1.0.32"). The manifest's
        // download URL is built from the version name, which is what the final assertion checks.
        standIns.panel.setUpdate(40, "1.4.0", "Mejoras")
        // Zero makes the last check look long past, so building the activity starts a new update
        // check that setUp's current time would have skipped.
        BillingSettings.lastUpdateCheckAt = 0L
        val activity = settings()
        waitFor { activity.binding.updateCard.visibility == View.VISIBLE }

        assertEquals("Version 1.4.0 available", activity.binding.updateText.text.toString())
        activity.binding.updateButton.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(standIns.panel.baseUrl() + "/descargas/brivaza-1.4.0.apk", opened.dataString)
    }

    @Test
    fun billingShowsThePricesOfThePeriod() {
        val activity = settings()
        // No session and no waitFor: the month prices are expected right after setup, and the year
        // toggle swaps them before the next line runs.
        assertEquals("Pro · 8,99€/month · up to 10 nodes", activity.binding.proPlanSummary.text.toString())

        activity.findViewById<View>(R.id.billingYearButton).performClick()
        assertEquals("year", activity.billingPeriod)
        assertEquals("Team · 249,99€/year · up to 30 nodes", activity.binding.teamPlanSummary.text.toString())
    }

    @Test
    fun checkoutAndPortalOpenThePagesThePanelReturns() {
        val session = signIn()
        // The controller is kept because the activity is later paused, stopped, restarted and
        // resumed around the visit to the nodes screen.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()

        activity.findViewById<View>(R.id.billingYearButton).performClick()
        activity.binding.personalPlanButton.performClick()
        // peek leaves the intent queued, so the nextStartedActivity call that follows still gets
        // it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // single() fails on zero or several checkouts; the panel records each one as {email, plan,
        // period}.
        val checkout = standIns.panel.checkouts().single()
        assertEquals(listOf("ana@example.com", "personal", "year"), checkout.toList())
        // The panel adds "cs_" and random hex to the URL, so only the prefix can be checked.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith(standIns.panel.baseUrl() + "/billing/checkout/cs_"))

        activity.binding.billingPortalButton.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The panel's portal URL ends in the account's user id, which signIn stored as the
        // session's userId.
        assertEquals(standIns.panel.baseUrl() + "/billing/portal/" + session.userId, shadowOf(activity).nextStartedActivity.dataString)

        // Hosts from the menu, a host claimed there; back on settings the plan line holds it
        waitFor { activity.binding.billingStatus.text.toString() == "Free plan · 0/2 nodes" }
        // An unclaimed host with this claim code, which the nodes screen claims below.
        standIns.panel.registerHost("CCCC3333", "nas")
        AccountTest.clickMenu(activity, R.string.nav_nodes)
        // Pausing and stopping settings stands in for leaving the screen, so only the later
        // restart and resume can bring in the new node count.
        controller.pause().stop()
        // The nodes activity is built from the intent that the menu click started.
        val nodes = Robolectric.buildActivity(NodesActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val form = nodes.get().claimFormBinding!!
        form.claimCodeInput.setText("CCCC3333")
        form.claimLabelInput.setText("Sótano NAS")
        form.connectButton.performClick()
        // Any status text means the claim request has finished, whether it succeeded or failed.
        waitFor { form.statusText.text.isNotEmpty() }
        nodes.pause().stop().destroy()
        controller.restart().resume()
        // The free plan allows 2 nodes (the panel's default nodeLimit), and the claim raises
        // usedNodes from 0 to 1, which gives "1/2".
        waitFor { activity.binding.billingStatus.text.toString() == "Free plan · 1/2 nodes" }
        // Repeated because waitFor gives up silently; this assertion is the one that fails if the
        // count never changed.
        assertEquals("Free plan · 1/2 nodes", activity.binding.billingStatus.text.toString())
    }

    @Test
    fun withoutASessionPlansOpenTheWebSettings() {
        val activity = settings()
        activity.binding.teamPlanButton.performClick()
        // Signed out, the plan button opens this fixed web address, and the empty checkout list
        // shows the panel was never asked.
        assertEquals("https://app.vendor.example/app/ajustes", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(standIns.panel.checkouts().isEmpty())
    }
}
