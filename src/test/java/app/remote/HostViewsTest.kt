/*
 * Drives MainActivity under Robolectric against the PanelServer of a TwoHostAccount. It checks
 * that the host list, filters, detail panel, hero map, alerts, host options and host sheet call
 * the expected panel endpoints and show the panel's answers. setUp signs in on this phone and
 * marks "Oficina" online with network details and "Casa" offline, so every test starts with one
 * ready host and one offline host. Each test calls start itself, after any extra panel setup, so
 * that data is on the panel before the first poll. Tests find views by their text, act on them,
 * then use await to idle the main looper until the panel's request log or the screen shows the
 * result.
 */
package app.remote

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Host list, alerts, host detail, hero map and the host actions, driven from MainActivity's hosts section with a signed-in account.
@RunWith(RobolectricTestRunner::class)
class HostViewsTest {
    /**
     * Rebuilt in every setUp, and the getters below read through it, so each test works against
     * its own panel and node ids.
     */
    private lateinit var account: TwoHostAccount
    private val panel get() = account.panel
    private val session get() = account.session
    private val office get() = account.office
    private val home get() = account.home
    /**
     * Set by start. Helpers that read activity fail with an uninitialised-property error if a test
     * uses them before calling start.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        account = TwoHostAccount()
        account.signInHere()
        panel.setHostOnline(office, true)
        // Only the office host gets online status and network details. The ready filter, the wake
        // refusal and the active count all rely on home staying offline.
        panel.setHostNetwork(office, "127.0.0.20", "203.0.113.5", null, false)
        panel.setHostOnline(home, false)
    }

    /**
     * Stops the panel and clears the URL properties, so the next test's account installs its own.
     */
    @After
    fun stop() = account.stop()

    private fun await(done: () -> Boolean) = account.await(done)

    /** Starts the main screen and waits for the first poll of the account's hosts. */
    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first poll is done when the adapter holds both hosts.
        await { shown().size == 2 }
        return activity
    }

    private fun rows(): List<String> {
        val list = activity.contentBinding.hostList
        // The list has no real window here, so the test measures it at 1080 px wide with no height
        // limit, then lays it out. This binds child views before the texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        // Takes a row's first TextView in depth-first order as its title.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
    }

    /** Titles of the rows the host list holds (children may linger while an item animates away). */
    private fun shown(): List<String> = (activity.contentBinding.hostList.adapter as HostListAdapter).currentList.map { it.host.title }

    /**
     * Calls rows() for its layout side effect. first throws NoSuchElementException when no
     * laid-out row has that title.
     */
    private fun row(title: String): View {
        rows()
        val list = activity.contentBinding.hostList
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).first() == title }
    }

    /**
     * Walks the tree depth-first. EditText is a TextView, so typed text is collected too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first view whose text equals the given text exactly, searching depth-first, or
     * null.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun dialogText(dialog: Dialog) = texts(dialog.window!!.decorView)

    /**
     * The most recently shown dialog. Helpers that cast it assume the dialog the last action
     * opened is still on top.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    private fun chooseItem(dialog: AlertDialog, position: Int) {
        val list = dialog.listView
        // Clicks with the view the adapter gives for that position, as a real tap would. Idling
        // then runs the handlers the click posted.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Selects the host's row and opens its policy sheet; returns the sheet's views once the snapshot is drawn. */
    private fun openSheet(title: String): View {
        row(title).performClick()
        find(activity.contentBinding.detailActions, activity.getString(R.string.action_manage))!!.performClick()
        val sheet = latest().window!!.decorView
        // The consumers section title appears only once the policy snapshot has loaded and been
        // drawn, so its presence marks the sheet as ready.
        await { find(sheet, activity.getString(R.string.consumers_title)) != null }
        return sheet
    }

    private fun click(root: View, text: String) {
        // Waits first, because the target may only appear after an asynchronous load. Idling after
        // the click runs whatever the click posted.
        await { find(root, text) != null }
        find(root, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The tests use these positions: 0 open, 1 rename, 2 forget, 3 wake, 4 reset identity, 5
     * reboot.
     */
    private fun hostOptions(title: String, item: Int) {
        row(title).performClick()
        find(activity.contentBinding.detailActions, activity.getString(R.string.host_options))!!.performClick()
        chooseItem(latest() as AlertDialog, item)
    }

    /**
     * Presses the positive button of the latest dialog. The cast fails if that dialog is not an
     * AlertDialog.
     */
    private fun confirm() {
        (latest() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Calls the panel API directly to set up state outside the UI. The default header carries the
     * session's bearer token; the heartbeat call replaces it with host id and secret headers. A
     * null body sends a request with no body.
     */
    private fun panelCall(method: String, path: String, body: JSONObject?, headers: Map<String, String> = mapOf("Authorization" to "Bearer ${session.accessToken}")): JSONObject {
        val builder = okhttp3.Request.Builder().url(panel.baseUrl() + path).method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        headers.forEach { (k, v) -> builder.header(k, v) }
        // use closes the response even though the parsed JSON is returned from inside the block.
        ApiClient.client.newCall(builder.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    @Test
    fun claimedHostsShowAsRowsThatFiltersAndSearchNarrow() {
        start()
        // Compared as a set, because row order is not part of the check.
        assertEquals(setOf("Oficina", "Casa"), rows().toSet())

        activity.findViewById<View>(R.id.filterReadyChip).performClick()
        await { shown() == listOf("Oficina") }
        // Switches back to all hosts before searching; otherwise the ready filter would still hide
        // the offline "Casa". Lowercase "casa" matching "Casa" shows the search ignores case.
        activity.findViewById<View>(R.id.filterAllChip).performClick()
        activity.findViewById<EditText>(R.id.hostSearchInput).setText("casa")
        await { shown() == listOf("Casa") }
    }

    @Test
    fun tappingARowShowsItsDetailAndAsksForItsPolicies() {
        start()
        row("Casa").performClick()
        // Selecting a host fetches GET /api/v1/nodes/<id>/policies.
        await { panel.requests().any { it.startsWith("GET /api/v1/nodes/") && it.endsWith("/policies") } }
        assertEquals("Casa", activity.contentBinding.detailTitleText.text.toString())
        assertEquals(View.VISIBLE, activity.contentBinding.detailPanel.visibility)
        activity.contentBinding.sessionsTab.performClick()
        assertEquals(SettingsSection.SESSIONS, activity.hostSheetSection)
    }

    @Test
    fun heroMapHasTheHostsAsNodes() {
        start()
        await { activity.homeBinding.heroMap.nodes.size == 2 }
        assertEquals(setOf("Oficina", "Casa"), activity.homeBinding.heroMap.nodes.map { it.label }.toSet())

        // A tap on a node opens its overlay
        val map = activity.homeBinding.heroMap
        // The map gets a fixed 1080×660 size, is laid out, and is drawn into an off-screen bitmap
        // before its hitTargets are read and touched.
        map.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 1080, 660)
        map.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 660, android.graphics.Bitmap.Config.ARGB_8888)))
        val hit = map.hitTargets.first { it.node.label == "Casa" }
        // A down event and an up event 50 ms apart at the node's centre make a tap.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, hit.centerX, hit.centerY, 0))
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, hit.centerX, hit.centerY, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialogText(latest()).contains("Casa"))
    }

    @Test
    fun alertBellListsThePanelsAlerts() {
        // A pending consumer on the office host gives the panel an access-request alert naming
        // "Móvil".
        panel.addConsumer(office, "cred_p", "Móvil", "pending")
        start()
        activity.findViewById<View>(R.id.alertsButton).performClick()
        // The safe call returns null until a dialog exists, so the condition stays false instead
        // of throwing.
        await { ShadowDialog.getLatestDialog()?.let { dialogText(it).contains("Dispositivo pide acceso: Móvil") } == true }
        assertTrue(panel.requests().contains("GET /api/v1/alerts"))
    }

    /** The alerts and node snapshots name hosts by the id the host list keys them by. */
    @Test
    fun alertOpensItsOwnHostAndARowShowsItsDetail() {
        panel.addConsumer(home, "cred_p", "Móvil", "pending")
        start()
        row("Oficina").performClick()
        // Waits until the office detail shows its route label. The later switch to "Casa" can then
        // only come from the alert.
        await { find(activity.contentBinding.detailContent, activity.getHostRouteLabel(activity.selectedHost!!)) != null }

        activity.findViewById<View>(R.id.alertsButton).performClick()
        await { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, "Dispositivo pide acceso: Móvil") } != null }
        var card = find(latest().window!!.decorView, "Dispositivo pide acceso: Móvil")!!
        // Climbs from the alert's text view to the first ancestor with a click listener, which is
        // the tappable card.
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Casa", activity.selectedHost?.title)
    }

    @Test
    fun linkRequestIsAcceptedFromTheHostSheet() {
        // A link request from home to office, made before start, so it is already listed on the
        // office sheet.
        panelCall("POST", "/api/v1/nodes/$home/link-requests", JSONObject().put("targetNodeId", office))
        start()
        click(openSheet("Oficina"), activity.getString(R.string.link_request_accept_action))
        // The acceptance is recorded on the panel as an action of type "link.accept" for the
        // office node.
        await { panel.actionsFor(office).any { it.optString("action_type") == "link.accept" } }
    }

    @Test
    fun forgetFromHostOptionsRemovesTheHost() {
        start()
        hostOptions("Casa", 2)
        confirm()
        await { shown() == listOf("Oficina") }
        assertTrue(panel.requests().any { it.startsWith("DELETE /api/v1/nodes/") })
    }

    /** From the host options: "open" first asks to authorise this phone, then the panel authorises it as an owned device. */
    @Test
    fun openFromHostOptionsAuthorisesThisPhone() {
        start()
        hostOptions("Oficina", 0)
        await { dialogText(latest()).contains(activity.getString(R.string.owned_authorize_title)) }
        confirm()
        // Confirming authorisation posts to /api/v1/hosts/<id>/actions.
        await { panel.requests().any { it.startsWith("POST /api/v1/hosts/") && it.endsWith("/actions") } }
    }

    /** The panel refuses to wake the offline host: its message is shown, not a failure. */
    @Test
    fun wakeFromHostOptionsAsksThePanel() {
        start()
        hostOptions("Casa", 3)
        await { panel.requests().any { it.startsWith("POST /api/v1/hosts/") && it.endsWith("/wake") } }
        // The panel's refusal text is shown in a dialog.
        await { dialogText(latest()).contains("The host has no Wake-on-LAN address") }
    }

    @Test
    fun pairingRequestIsApprovedFromTheHostSheet() {
        panel.addConsumer(office, "cred_p", "Móvil", "pending")
        start()
        click(openSheet("Oficina"), activity.getString(R.string.pc_approve_action))
        await { panel.actionsFor(office).any { it.optString("action_type") == "pair.approve" } }
    }

    @Test
    fun claimFormAddsAHostToTheAccount() {
        panel.setPlan("ana@example.com", "personal")
        panel.registerHost("CCCC3333", "lab")
        start()
        val form = activity.claimFormBinding!!
        // Typed in lowercase. The claim body below holds "CCCC3333", so the form upper-cases the
        // code before sending.
        form.claimCodeInput.setText("cccc3333")
        form.claimLabelInput.setText("Lab")
        form.connectButton.performClick()
        // A non-empty status text marks the claim as finished.
        await { form.statusText.text.isNotEmpty() }
        assertTrue(panel.last("POST /api/v1/hosts/claim").body.contains("\"claimCode\":\"CCCC3333\""))
        assertEquals(activity.getString(R.string.status_connected_to, "Lab"), form.statusText.text.toString())
    }

    @Test
    fun agentTokensAreListedToPick() {
        // A token labelled "Claude" exists before the activity starts. Its list entry begins with
        // that label.
        panelCall("POST", "/api/v1/agent/tokens", JSONObject().put("label", "Claude"))
        start()
        activity.findViewById<View>(R.id.agentTokensButton).performClick()
        await { ShadowDialog.getLatestDialog()?.let { d -> dialogText(d).any { it.startsWith("Claude") } } == true }
    }

    @Test
    fun renameFromHostOptions() {
        start()
        hostOptions("Casa", 1)
        val dialog = latest() as AlertDialog
        firstEditText(dialog.window!!.decorView).setText("Salón")
        confirm()
        await { shown().contains("Salón") }
        // The PATCH path carries the id of the renamed host, found by its new title.
        assertTrue(panel.last("PATCH /api/v1/nodes/" + activity.hostList.first { it.title == "Salón" }.id).body.contains("Salón"))
    }

    /**
     * Searches depth-first. runCatching turns a child subtree with no EditText into null, and
     * firstNotNullOf throws if no child has one.
     */
    private fun firstEditText(view: View): EditText = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { firstEditText(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    @Test
    fun rebootIntoABootEntryFromHostOptions() {
        // Sent as the office host, with its id and secret headers. The heartbeat reports one boot
        // entry, "win", which option 5 then offers for reboot.
        panelCall("POST", "/api/v1/hosts/heartbeat", JSONObject().put("hostname", "office")
            .put("bootEntries", org.json.JSONArray().put(JSONObject().put("id", "win").put("title", "Windows"))),
            mapOf("X-Host-Id" to office, "X-Host-Secret" to panel.hostSecret(office)))
        start()
        hostOptions("Oficina", 5)
        confirm()
        await { panel.requests().any { it.endsWith("/reboot") } }
        // The reboot request names the chosen boot entry as entryId "win".
        assertTrue(panel.received().last { it.toString().endsWith("/reboot") }.body.contains("\"entryId\":\"win\""))
    }

    @Test
    fun resetIdentityFromHostOptions() {
        start()
        hostOptions("Casa", 4)
        confirm()
        await { panel.requests().any { it.startsWith("POST /api/v1/nodes/") && it.endsWith("/reset-identity") } }
    }

    @Test
    fun trustedDeviceIsRemovedFromTheHostSheet() {
        panel.addConsumer(office, "cred_t", "Portátil", "trusted")
        start()
        click(openSheet("Oficina"), activity.getString(R.string.pc_remove_pc_action))
        confirm()
        await { panel.requests().any { it.startsWith("DELETE /api/v1/hosts/") && it.endsWith("/trusted-devices/cred_t") } }
    }

    @Test
    fun consumerPolicyIsChangedFromTheHostSheet() {
        panel.addConsumer(office, "cred_t", "Portátil", "trusted")
        start()
        click(openSheet("Oficina"), activity.getString(R.string.pc_actions_edit))
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // Selects menu item id 2. The await then expects the consumer's policy to become
        // "limited".
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        await { panel.consumerPolicy(office, "cred_t") == "limited" }
    }

    @Test
    fun emitterQualityIsChangedFromTheHostSheet() {
        start()
        // The quality chip is found by the text describeQuality("high") gives it.
        click(openSheet("Oficina"), activity.describeQuality("high"))
        await { panel.requests().any { it.startsWith("PATCH /api/v1/nodes/") && it.endsWith("/emitter-controls") } }
        assertTrue(panel.received().last { it.toString().endsWith("/emitter-controls") }.body.contains("high"))
    }

    @Test
    fun linkIsRequestedFromTheHostSheet() {
        start()
        click(openSheet("Oficina"), activity.getString(R.string.link_candidates_chip))
        // Picks the first candidate from the list.
        chooseItem(latest() as AlertDialog, 0)
        await { panel.requests().any { it.startsWith("POST /api/v1/nodes/") && it.endsWith("/link-requests") } }
    }

    @Test
    fun linkIsUnlinkedFromTheHostSheet() {
        // Creates a link request from home to office, then accepts it through the office actions
        // endpoint, so a link exists before start.
        val request = panelCall("POST", "/api/v1/nodes/$home/link-requests", JSONObject().put("targetNodeId", office)).getJSONObject("request")
        panelCall("POST", "/api/v1/hosts/$office/actions", JSONObject().put("actionType", "link.accept").put("payload", JSONObject().put("requestId", request.getString("id"))))
        start()
        click(openSheet("Oficina"), activity.getString(R.string.unlink_title))
        confirm()
        await { panel.requests().any { it.startsWith("DELETE /api/v1/nodes/") && it.contains("/links/") } }
    }

    @Test
    fun statsCountTheReadyHosts() {
        start()
        // Only the office host is online, so one host is active. No consumers were added, so that
        // count is 0.
        assertEquals("1", activity.statsBinding.activeCountText.text.toString())
        assertEquals("0", activity.statsBinding.consumersCountText.text.toString())
    }

    @Test
    fun hostSheetShowsTheNodeActivity() {
        panel.addConsumer(office, "cred_t", "Portátil", "trusted")
        // Setting the trusted consumer's policy to blocked leaves a "policy.updated · Portátil"
        // activity entry on the office node.
        panelCall("PATCH", "/api/v1/nodes/$office/policies/cred_t", JSONObject().put("desiredPolicy", "blocked").put("consumerKind", "credential"))
        start()
        val sheet = openSheet("Oficina")
        assertTrue(texts(sheet).any { it.startsWith("policy.updated · Portátil") })
    }
}
