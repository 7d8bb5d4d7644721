/*
 * Exercises MainActivity's local connection screens end to end: saved ConnectionProfile cards,
 * their menus, LAN discovery over UDP, QR and PIN pairing, relay rooms, guest joins, agent tokens
 * and owned cloud hosts. Each test seeds ConnectionProfileStore or starts loopback MockWebServer
 * hosts and relays through server, opens the nodes view through main, then clicks real views and
 * polls with waitFor until background work lands on the main looper. rows measures and lays out a
 * RecyclerView so its cards can be read, and dialogs and popups are reached through Robolectric
 * shadows. Every server is kept in servers and shut down after the test, and setUp clears the
 * store's static caches so profiles are read fresh from prefs.
 */
package com.brivaza.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.host.server.HostServer
import app.host.server.HostTestSupport
import app.remote.ConnectionProfileStore
import brivaza.stubs.StandIns
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Local connections driven from MainActivity's views. */
@RunWith(RobolectricTestRunner::class)
class LocalConnectionsTest {
    /**
     * Every MockWebServer a test creates, including the https ones added by hand, so tearDown can
     * shut them all down.
     */
    private val servers = mutableListOf<MockWebServer>()

    @Before
    fun setUp() {
        // The store's caches are static: start every test from the (empty) prefs
        ConnectionProfileStore.cachedMap = null
        ConnectionProfileStore.cachedList = null
        // The permissions intro was accepted on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).commit()
    }

    @After
    fun tearDown() = servers.forEach { it.shutdown() }

    /**
     * Port 0 lets the system pick a free port; binding on loopback keeps the server reachable only
     * from this process. Every request goes to answer, whatever its path.
     */
    private fun server(port: Int = 0, answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        it.start(InetAddress.getByName("127.0.0.1"), port)
        servers += it
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * A fresh store object each call; only the static caches cleared in setUp are shared between
     * instances.
     */
    private fun store() = ConnectionProfileStore(RuntimeEnvironment.getApplication())

    /**
     * setup() runs the activity through create, start and resume before the nodes view is shown.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.showNodes(true, false) }

    /**
     * Each of up to 800 rounds advances the main looper 20 ms and then sleeps 25 ms of real time,
     * so background threads can post their results; that is about 20 s of real waiting at most. A
     * timeout returns quietly and the caller's assertion then fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(25)
        }
    }

    /** The cards of a list, laid out as the screen shows them. */
    private fun rows(activity: MainActivity, listId: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(listId)
        // Runs pending adapter updates first so the list reflects the latest data.
        shadowOf(Looper.getMainLooper()).idle()
        // Exact 1080 px width but unspecified height, so the list lays out every item and
        // childCount matches the number of cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickMenuItem(id: Int) {
        // Calls the latest popup's click listener with the item of that id; a submenu item opens a
        // new popup, so a second call acts on the popup the first one opened.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    /** The lab's QR button, with the camera allowed; the scanner (ZXing) answers with contents. */
    private fun scanQr(activity: MainActivity, contents: String) {
        // Camera permission is granted up front so the QR button launches the scanner without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA")
        activity.labBinding.scanQrButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner must be started for a result, and that same intent is the next started
        // activity.
        assertEquals(scan.intent, shadowOf(activity).nextStartedActivity)
        // Delivers the scanner's answer as RESULT_OK with the QR text under SCAN_RESULT, as the
        // activity's result handler receives it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    private fun startedActivity(activity: MainActivity): Intent? {
        var started: Intent? = null
        // Keeps the first started intent seen; returns null if nothing starts before waitFor gives
        // up.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started
    }

    /** A relay whose status shows room-1 online and every other room offline. */
    private fun roomOneOnlineRelay() =
        server { if (it.path == "/status?room=room-1") json("""{"room":"room-1","online":true}""") else json("""{"online":false}""") }

    /** Saved relay profiles show as cards with the relay's word on their host being online or not. */
    @Test
    fun savedProfilesShowAsCardsWithReachability() {
        val relay = roomOneOnlineRelay()
        // Trimming the trailing slash keeps "$base/relay/..." free of a double slash.
        val base = relay.url("/").toString().trimEnd('/')
        store().saveProfiles(listOf(
            ConnectionProfile(name = "Oficina", serverUrl = "$base/relay/room-1/s"),
            ConnectionProfile(name = "Casa", serverUrl = "$base/relay/room-2/s"),
        ))
        val activity = main()
        // The online line becomes visible only once a status answer has arrived, so the wait
        // covers both cards.
        waitFor { rows(activity, R.id.profileList).all { it.findViewById<View>(R.id.onlineText).visibility == View.VISIBLE } }

        // Cards are keyed by their label so the checks don't depend on the list's order.
        val cards = rows(activity, R.id.profileList).associateBy { text(it, R.id.hostLabel) }
        assertEquals(setOf("Oficina", "Casa"), cards.keys)
        assertEquals("Helper AI en línea", text(cards.getValue("Oficina"), R.id.onlineText))
        assertEquals(View.VISIBLE, cards.getValue("Oficina").findViewById<View>(R.id.onlineDot).visibility)
        assertEquals("Sin Helper AI", text(cards.getValue("Casa"), R.id.onlineText))
    }

    /** A card holder rebound to another profile shows only that profile's status; closing the screen ends the polling. */
    @Test
    fun reboundCardFollowsItsNewProfileAndPollingEndsWithScreen() {
        val relay = roomOneOnlineRelay()
        val base = relay.url("/").toString().trimEnd('/')
        store().saveProfiles(listOf(
            ConnectionProfile(name = "Casa", serverUrl = "$base/relay/room-2/s"),
            ConnectionProfile(name = "Oficina", serverUrl = "$base/relay/room-1/s"),
        ))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { it.showNodes(true, false) }
        rows(activity, R.id.profileList)
        val list = activity.findViewById<RecyclerView>(R.id.profileList)
        // A holder made and bound by hand, outside the list's own recycling, so the same holder
        // can be bound to two profiles in turn.
        val holder = activity.profileAdapter.createViewHolder(list, 0)
        // Position 0 is the offline "Casa", whose status the holder must first show.
        activity.profileAdapter.bindViewHolder(holder, 0)
        waitFor { holder.itemView.findViewById<View>(R.id.onlineText).visibility == View.VISIBLE }
        // Rebinding to "Oficina" while polls for "Casa" may still be in flight; a late "Casa"
        // answer must not reach this holder.
        activity.profileAdapter.bindViewHolder(holder, 1)
        // An offline relay is polled again within 2 s; give such a poll time to land
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("Oficina", text(holder.itemView, R.id.hostLabel))
        assertEquals("Helper AI en línea", text(holder.itemView, R.id.onlineText))

        controller.pause().stop().destroy()
        // The half second lets any request already under way finish before the count is taken.
        Thread.sleep(500)
        val polled = relay.requestCount
        // 2.5 s is longer than one 2 s polling interval, so an unchanged count means polling
        // stopped with the screen.
        Thread.sleep(2_500)
        assertEquals(polled, relay.requestCount)
    }

    /** An unreadable stored entry is skipped; the others are kept and survive the next save. */
    @Test
    fun unreadableStoredEntryKeepsTheOthers() {
        RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_profiles", 0).edit()
            .putString("profiles_json", """[{"id":"p1","name":"Oficina","serverUrl":"http://127.0.0.40:9876"},{"id":"p2","name":"Roto"}]""").commit()
        // The upsert reads the stored list and saves it back with the new profile.
        store().upsertProfile(ConnectionProfile(name = "Casa", serverUrl = "http://127.0.0.41:9876"))
        // Both caches are cleared again so getProfiles reads what the save wrote to prefs.
        ConnectionProfileStore.cachedMap = null
        ConnectionProfileStore.cachedList = null
        assertEquals(setOf("Oficina", "Casa"), store().getProfiles().map { it.name }.toSet())
    }

    /** The add button's dialog saves a new profile, shown as a card with its name; the card's more button edits it. */
    @Test
    fun addDialogSavesAndMoreButtonEdits() {
        val activity = main()
        activity.findViewById<View>(R.id.addProfileButton).performClick()
        var dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.nameInput)!!.setText("Estudio")
        dialog.findViewById<EditText>(R.id.serverUrlInput)!!.setText("http://127.0.0.30:9876")
        dialog.findViewById<EditText>(R.id.tokenInput)!!.setText("tok-1")
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()

        val saved = store().getProfiles().single()
        assertEquals("Estudio", saved.name)
        assertEquals("http://127.0.0.30:9876", saved.serverUrl)
        assertEquals("tok-1", saved.token)
        assertEquals(activity.getString(R.string.profile_saved_toast), ShadowToast.getTextOfLatestToast())
        val card = rows(activity, R.id.profileList).single()
        assertEquals("Estudio", text(card, R.id.hostLabel))
        // The card's type line shows the server url without its scheme.
        assertEquals("127.0.0.30:9876", text(card, R.id.hostType))

        card.findViewById<View>(R.id.moreButton).performClick()
        dialog = latestDialog()
        assertEquals("Estudio", dialog.findViewById<EditText>(R.id.nameInput)!!.text.toString())
        dialog.findViewById<EditText>(R.id.nameInput)!!.setText("Estudio 2")
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        // The same id with the new name, and still one profile: the edit replaces the saved
        // profile rather than adding one.
        assertEquals(listOf(saved.id to "Estudio 2"), store().getProfiles().map { it.id to it.name })
    }

    /** The card's menu (long press, "Ajustes") removes the profile after a confirmation. */
    @Test
    fun cardMenuRemovesProfile() {
        store().saveProfiles(listOf(ConnectionProfile(name = "Viejo", serverUrl = "http://127.0.0.9:9876")))
        val activity = main()
        // The long press opens the card's popup menu, whose items are reached through
        // clickMenuItem.
        rows(activity, R.id.profileList).single().findViewById<View>(R.id.card).performLongClick()
        clickMenuItem(2) // Settings
        clickMenuItem(2) // Quitar
        // Removal waits for the confirmation's positive button; idling then runs the list and
        // toast updates.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(store().getProfiles().isEmpty())
        assertTrue(rows(activity, R.id.profileList).isEmpty())
        assertEquals(activity.getString(R.string.profile_removed), ShadowToast.getTextOfLatestToast())
    }

    /** Tapping a card opens the remote desktop with the profile's address, token and settings. */
    @Test
    fun tappingCardStartsRemoteDesktop() {
        // Every field is set to a non-default value, so each extra below shows it was copied from
        // the profile.
        val profile = ConnectionProfile(name = "Sala", serverUrl = "http://127.0.0.5:9876", token = "cred-5", quality = "high", audioEnabled = false, hostId = "h-5")
        store().saveProfiles(listOf(profile))
        val activity = main()
        rows(activity, R.id.profileList).single().findViewById<View>(R.id.card).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RemoteDesktopActivity::class.java.name, intent.component!!.className)
        assertEquals(profile.id, intent.getStringExtra("profile_id"))
        assertEquals("http://127.0.0.5:9876", intent.getStringExtra("server_url"))
        assertEquals("cred-5", intent.getStringExtra("token"))
        assertEquals("h-5", intent.getStringExtra("host_id"))
        assertEquals("high", intent.getStringExtra("quality"))
        // The fallback is true, so reading false proves the extra was set.
        assertEquals(false, intent.getBooleanExtra("audio_enabled", true))
        // Opening the card stamps the profile's last connection time in the store.
        assertTrue(store().getProfiles().single().lastConnected > 0)
    }

    /** A relay profile's card first asks the host through the relay; a credential it no longer knows shows the no-session dialog, a known one connects. */
    @Test
    fun relayCardChecksHostBeforeConnecting() {
        var known = false
        // While known is false only /api/info is refused with 401; every other path, and every
        // path once known is set, gets 200.
        val relay = server { MockResponse().setResponseCode(if (known || !it.path!!.contains("/api/info")) 200 else 401) }
        val base = relay.url("/").toString().trimEnd('/')
        store().saveProfiles(listOf(ConnectionProfile(name = "Nube", serverUrl = "$base/relay/room-3/s3", token = "cred-3")))
        val activity = main()
        val card = rows(activity, R.id.profileList).single().findViewById<View>(R.id.card)
        card.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.session_missing_message), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The missing session stops the flow before any activity starts.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        known = true
        card.performClick()
        assertEquals("$base/relay/room-3/s3", startedActivity(activity)!!.getStringExtra("server_url"))
        // Drains the recorded requests until one takes over a second; the host check must have
        // gone through the relay path with the credential in the cred query.
        assertTrue(generateSequence { relay.takeRequest(1, TimeUnit.SECONDS) }.any { it.path == "/relay/room-3/s3/api/info?cred=cred-3" })
    }

    /** The scan button lists a host answering on UDP 19876; tapping it saves it as a profile card. */
    @Test
    fun discoveredHostIsListedAndSaved() {
        val activity = main()
        val scan = activity.findViewById<TextView>(R.id.lanScanButton)
        scan.performClick()
        // While scanning, the button offers to stop.
        assertEquals(activity.getString(R.string.lan_scan_stop), scan.text.toString())
        val answer = """{"service":"brivaza","hostname":"desk","port":9876,"addresses":["127.0.0.20"],"mac":"AA:BB:CC:DD:EE:FF","version":"2.1"}""".toByteArray()
        // Unbound socket acting as the host: the answer is sent again every round because the
        // app's listener may not be bound yet when the scan starts, for at most 100 rounds of 50
        // ms.
        DatagramSocket().use { host ->
            for (i in 0 until 100) {
                host.send(DatagramPacket(answer, answer.size, InetAddress.getLoopbackAddress(), 19876))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
                if (rows(activity, R.id.pendingList).isNotEmpty()) break
            }
        }
        scan.performClick()
        assertEquals(activity.getString(R.string.lan_scan_start), scan.text.toString())

        val row = rows(activity, R.id.pendingList).single()
        assertEquals("desk", text(row, R.id.discoveredHostTitle))
        // The subtitle shows the packet's source address, while the saved url below uses the
        // address listed in the answer.
        assertEquals("127.0.0.1:9876", text(row, R.id.discoveredHostSubtitle))
        // The status line joins the answer's mac and version with " · ".
        assertEquals("AA:BB:CC:DD:EE:FF · 2.1", text(row, R.id.discoveredHostStatus))
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val saved = store().getProfiles().single()
        assertEquals("http://127.0.0.20:9876", saved.serverUrl)
        assertEquals("AA:BB:CC:DD:EE:FF", saved.mac)
        assertEquals("127.0.0.20:9876", text(rows(activity, R.id.profileList).single(), R.id.hostType))
    }

    /** A scanned brivaza:// QR with a PIN pairs with the host, saves it and opens the remote desktop. */
    @Test
    fun scannedPinPairsAndConnects() {
        val host = server {
            when (it.path) {
                "/api/pair" -> json("""{"credential":"cred-pin","hostname":"desk"}""")
                else -> json("""{"hostname":"desk","mac":"AA:BB:CC:00:11:22"}""")
            }
        }
        val activity = main()
        scanQr(activity, "brivaza://127.0.0.1:${host.port}?pin=123456")

        val started = startedActivity(activity)
        // The first request must be the pair call, carrying the request header and the pin in its
        // JSON body.
        val pair = host.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/pair", pair.path)
        assertEquals("1", pair.getHeader("X-BrivaZa-Request"))
        assertEquals("123456", JSONObject(pair.body.readUtf8()).getString("pin"))
        assertEquals("cred-pin", started!!.getStringExtra("token"))
        assertEquals("cred-pin", store().getProfiles().single().token)
    }

    /** Pairing with a self-signed https host first asks to trust its certificate; once trusted, pairing goes on. */
    @Test
    fun selfSignedHostIsTrustedOnFirstUse() {
        // Added to servers by hand because it is not made through server, so tearDown still shuts
        // it down.
        val host = app.remote.TofuTest.httpsServer().also { servers += it }
        host.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = json("""{"credential":"cred-tls","hostname":"desk","mac":"AA:BB:CC:00:11:33"}""")
        }
        host.start()
        val activity = main()
        // https=1 makes pairing use TLS, so the host's self-signed certificate triggers the trust
        // prompt.
        scanQr(activity, "brivaza://localhost:${host.port}?pin=654321&https=1")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = latestDialog()
        // The prompt names the host whose certificate is asked about.
        assertTrue(prompt.findViewById<TextView>(android.R.id.message)!!.text.contains("localhost"))
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals("cred-tls", startedActivity(activity)!!.getStringExtra("token"))
        val pins = RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_certs", 0)
        // Accepting stores the host's certificate under cert_localhost, so later connections can
        // check against it.
        assertTrue(pins.getString("cert_localhost", "")!!.isNotEmpty())
    }

    /** A scanned QR with a PIN, room and secret pairs through the (self-signed https) relay, saves a relay profile and connects. */
    @Test
    fun scannedRelayPinPairsThroughRelay() {
        val relay = app.remote.TofuTest.httpsServer().also { servers += it }
        relay.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = json("""{"credential":"cred-relay","hostname":"desk","label":"Desk","mac":"AA:BB:CC:00:11:47"}""")
        }
        relay.start()
        val activity = main()
        // With room and secret in the QR, pairing goes through the relay at that address instead
        // of to the host directly.
        scanQr(activity, "brivaza://localhost:${relay.port}?pin=474747&room=room-47&secret=sec-47")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val started = startedActivity(activity)!!
        assertEquals(RemoteDesktopActivity::class.java.name, started.component!!.className)
        // The first attempt ends at the TLS handshake; the pair request comes after the prompt.
        val pair = generateSequence { relay.takeRequest(1, TimeUnit.SECONDS) }.first { it.path != null }
        // The relay path is built from the QR's room and secret, with the host's pair path after
        // them.
        assertEquals("/relay/room-47/sec-47/api/pair", pair.path)
        assertEquals("474747", JSONObject(pair.body.readUtf8()).getString("pin"))
        val saved = store().getProfiles().single()
        assertTrue(saved.isRelay)
        // The saved relay url uses https and the QR's port, since the QR asked for a relay.
        assertEquals("https://localhost:${relay.port}", saved.relayServerUrl)
        assertEquals("room-47", saved.relayRoomId)
        assertEquals("cred-relay", saved.token)
    }

    /** A relay profile that cannot be recovered joins its host's room again with the pairing code the relay resolves. */
    @Test
    fun relayProfileRejoinsWithPairingCode() {
        // use closes the StandIns even when an assertion fails.
        StandIns.start().use { standIns ->
            val relay = standIns.relay.baseUrl()
            standIns.relay.registerPairingCode("482913", "room12345678", "secret")
            // The saved profile points at a room the relay no longer has, so only the pairing code
            // can bring it back.
            store().saveProfiles(listOf(ConnectionProfile(name = "Nube", serverUrl = "$relay/relay/room-old/old")))
            val activity = main()
            rows(activity, R.id.profileList).single().findViewById<View>(R.id.card).performLongClick()
            clickMenuItem(2) // Settings
            // Item 4 of the settings submenu asks for a pairing code.
            clickMenuItem(4) // Pairing code
            waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = latestDialog()
            assertEquals(activity.getString(R.string.enter_pairing_code), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The code is typed into the first EditText found in the dialog's view tree.
            findEditText(dialog.window!!.decorView).setText("482913")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // The new server url uses the room and secret the relay resolved from the code.
            assertEquals("$relay/relay/room12345678/secret", startedActivity(activity)!!.getStringExtra("server_url"))
            assertTrue(standIns.relay.requests().contains("GET /resolve"))
            assertTrue(store().getProfiles().any { it.relayRoomId == "room12345678" && it.isRelay })
        }
    }

    /**
     * Depth-first search for the first EditText. A leaf that is not one throws, and runCatching in
     * the parent turns that into null; a group with no EditText anywhere makes firstNotNullOf
     * throw, which its own parent catches in turn. Only at the top does the exception reach the
     * caller.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }.firstNotNullOf { runCatching { findEditText(it) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    /** The guest-join button's form sends the join code to the host, which answers with a credential. */
    @Test
    fun guestJoinReachesHostAndConnects() {
        val host = server { json("""{"credential":"cred-guest","hostname":"desk","hostId":"h-9"}""") }
        val activity = main()
        // The guest-join toggle opens a form dialog for the host's address and join code.
        activity.labBinding.guestJoinToggle.performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.guestJoinAddressInput)!!.setText("http://127.0.0.1:${host.port}")
        dialog.findViewById<EditText>(R.id.guestJoinCodeInput)!!.setText("ABCDEF123456")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val started = startedActivity(activity)
        val join = host.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/pair", join.path)
        val body = JSONObject(join.body.readUtf8())
        assertEquals("ABCDEF123456", body.getString("join"))
        // The body carries the code under join and knock set to true.
        assertEquals(true, body.getBoolean("knock"))
        assertEquals("cred-guest", started!!.getStringExtra("token"))
        // The host's answered hostId is saved on the new profile.
        assertEquals("h-9", store().getProfiles().single().hostId)
    }

    /** Waking a saved host from its card's menu needs Wi-Fi; off Wi-Fi the user is told so. */
    @Test
    fun wakeFromCardMenuNeedsWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities on the active network mean no transport at all, so the phone is not
        // on Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        store().saveProfiles(listOf(ConnectionProfile(name = "Torre", serverUrl = "http://127.0.0.7:9876", mac = "AA:BB:CC:DD:EE:01")))
        val activity = main()
        rows(activity, R.id.profileList).single().findViewById<View>(R.id.card).performLongClick()
        clickMenuItem(2) // Settings
        // Item 3 of the settings submenu wakes the host; off Wi-Fi it only shows the toast.
        clickMenuItem(3) // Despertar
        assertEquals(activity.getString(R.string.wol_wifi_needed), ShadowToast.getTextOfLatestToast())
    }

    /** The lab's agent-token button asks this phone's host (127.0.0.1:9876) for a token and shows it. */
    @Test
    fun agentTokenButtonShowsLocalToken() {
        // Bound to the fixed port 9876 the button calls; the test fails if that port is already
        // taken.
        val host = server(9876) {
            json("""{"token":"tok-agent","credId":"c-1","host":"192.168.1.7","port":9876,"transport":"direct","label":"Claude Agent"}""")
        }
        val activity = main()
        activity.findViewById<View>(R.id.agentTokenButton).performClick()
        // Waits until the activity has stored the token before reading the request and the text.
        waitFor { activity.localAgentToken != null }

        val request = host.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/admin/agent/token", request.path)
        assertEquals("1", request.getHeader("X-BrivaZa-Request"))
        assertEquals("Claude Agent", JSONObject(request.body.readUtf8()).getString("label"))
        // Token on the first line, then host:port, transport and label from the answer joined with
        // " · ".
        assertEquals("tok-agent\n192.168.1.7:9876 · direct · Claude Agent", activity.findViewById<TextView>(R.id.agentTokenText).text.toString())
    }

    /** A connected agent of this phone's host shows with its permission chips; tapping "input" grants it input. */
    @Test
    fun agentPermissionChipFlipsPermission() {
        // A real in-process host server, stopped in finally.
        val host = HostTestSupport.start(RuntimeEnvironment.getApplication()) { Unit }
        try {
            val minted = HostTestSupport.post(host, "/api/admin/agent/token", """{"label":"Claude"}""").use { JSONObject(it.body!!.string()) }
            // The minted token is base64url-encoded JSON; its c field is the credential the input
            // WebSocket accepts.
            val seed = JSONObject(String(java.util.Base64.getUrlDecoder().decode(minted.getString("token")))).getString("c")
            val ws = HostTestSupport.Ws.open(HostTestSupport.base(host).replace("http", "ws") + "/input?cred=" + seed)
            // The socket's first message must be "open" before the agent counts as connected.
            assertEquals("open", ws.next())
            val activity = main()
            activity.findViewById<View>(R.id.agentTokenButton).performClick()
            val panel = activity.findViewById<android.view.ViewGroup>(R.id.agentPanel)
            // Two children once the agent shows: its label and the row of permission chips.
            waitFor { panel.childCount == 2 }

            assertEquals("Claude", (panel.getChildAt(0) as TextView).text.toString())
            val chips = panel.getChildAt(1) as android.view.ViewGroup
            val input = (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.single { it.text == "input" }
            // Alpha 0.7 marks a permission not yet granted; after the tap it is 1.0.
            assertEquals(0.7f, input.alpha)
            input.performClick()
            // The tap changes the host's stored credential, not only the chip.
            assertTrue(host.credentials[minted.getString("credId")]!!.permissions.input)
            assertEquals(1.0f, input.alpha)
            ws.socket.close(1000, null)
        } finally {
            host.stop()
            // Cleared so the next test does not find this host as the running instance.
            HostServer.instance = null
        }
    }

    /** Opening an owned cloud host authorises this phone with the panel, then recovers a credential on the host's LAN address. */
    @Test
    fun ownedHostIsAuthorisedAndConnectedDirectly() {
        val host = server { json("""{"credential":"cred-owned","hostname":"office","hostId":"h-office"}""") }
        StandIns.start().use { standIns ->
            val panel = standIns.panel
            panel.addAccount("ana@example.com", "secret123", "Ana", true)
            val session = app.remote.signIn("ana@example.com", "secret123").getOrThrow()
            // Saved so the activity opens signed in with this session.
            app.remote.SessionStore(RuntimeEnvironment.getApplication()).save(session)
            panel.registerHost("AAAA1111", "office")
            // Claiming the registered host returns its id, which nodeId maps to the node the
            // heartbeat and actions use.
            val office = panel.nodeId(app.remote.ApiClient.claimHost(session, "AAAA1111", "Oficina").getOrThrow().hostId)
            // The heartbeat's local address points at the MockWebServer host, so the app can reach
            // the owned host directly on the LAN.
            val heartbeat = JSONObject().put("hostname", "office").put("localAddress", "http://127.0.0.1:${host.port}")
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(panel.baseUrl() + "/api/v1/hosts/heartbeat")
                .header("X-Host-Id", office).header("X-Host-Secret", panel.hostSecret(office))
                .post(heartbeat.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
            // single fails if the claim produced anything other than one node.
            val cloudHost = kotlinx.coroutines.runBlocking { app.remote.ApiClient.fetchNodes(session) }.getOrThrow().single()

            val activity = main()
            activity.openHostAndReset(cloudHost, "")
            val started = startedActivity(activity)

            // The panel must have recorded the owned-device authorisation for this node before the
            // connection.
            assertTrue(panel.actionsFor(office).any { it.optString("action_type") == "trusted_device.authorize_owned" })
            val recover = host.takeRequest(1, TimeUnit.SECONDS)!!
            assertEquals("/api/recover", recover.path)
            // The recover request identifies this phone by its client id as deviceFingerprint.
            assertEquals(activity.clientId(), JSONObject(recover.body.readUtf8()).getString("deviceFingerprint"))
            assertEquals("cred-owned", started!!.getStringExtra("token"))
            // The recovered credential is saved as a profile carrying the host's id from the
            // answer.
            assertEquals("h-office", store().getProfiles().single().hostId)
        }
    }
}
