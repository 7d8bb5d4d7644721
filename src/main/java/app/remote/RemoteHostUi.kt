/*
 * Helpers for MainActivity's remote-host screen, all in one companion object. They pick a direct
 * or server target before starting RemoteDesktopActivity, filter and draw the polled cloud host
 * list into two adapters and a detail sheet, and build the stats dashboard from hosts, profiles
 * and traffic counters. Polling runs on an IO coroutine and passes each result to the main thread,
 * where renderNodeList stores it, derives counters, restores the selection, then calls
 * filterAndDisplayHostList and updateDashboard. The shared state lives on MainActivity
 * (currentHostId, selectedHost, activeDetail, pendingAction, hostSheetSection, hostList and the
 * signature strings), and several methods clear the selection fields together. Signature strings
 * let the pending-list and dashboard redraws be skipped when nothing shown has changed.
 */
package app.remote

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AppHelpers
import app.nav.NavLabels
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brivaza.app.AgentsActivity
import com.brivaza.app.ConnectionProfile
import com.brivaza.app.LabActivity
import com.brivaza.app.MainActivity
import com.brivaza.app.NodesActivity
import com.brivaza.app.RemoteDesktopActivity
import com.brivaza.app.SettingsActivity
import com.brivaza.app.StatsActivity
import com.brivaza.app.host.HostAccessibilityService
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.graphics.ColorUtils

abstract class RemoteHostUi {
    companion object {
        @JvmStatic
        fun isHostServiceActive(): Boolean = HostAccessibilityService.instance != null

        @JvmStatic
        fun String.isPrivateIpv4Address(): Boolean {
            // Keeps only the pieces of the split that parse as integers, so a non-numeric piece is
            // dropped instead of throwing; anything other than exactly four numeric parts is not
            // an address here.
            val octets = split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (octets.size != 4) return false
            // Only the first two parts are inspected: 10 anywhere, 172 with a second part of 16 to
            // 31, 192.168 and the link-local 169.254 are accepted, so a second part of 32 after
            // 172 is rejected.
            return octets[0] == 10 ||
                (octets[0] == 172 && octets[1] in 16..31) ||
                (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 169 && octets[1] == 254)
        }

        @JvmStatic
        fun MainActivity.connectProfile(profile: ConnectionProfile) {
            // A non-blank direct target is the starting choice; with none, the else branch below
            // goes straight to the server URL.
            var connectTarget = profile.directTarget?.takeUnless { it.isBlank() }
            if (connectTarget != null && !connectTarget.isBlank()) {
                val rawTarget = profile.directTarget?.trim().orEmpty()
                val extractedHost = if (rawTarget.isNotEmpty()) {
                    // URL parsing throws for text without a scheme, and runCatching turns that
                    // into null so the raw trimmed text is used; substringBefore(':') then drops a
                    // port, so "host:8080" becomes "host".
                    val parsedHost = runCatching { URL(rawTarget).host }.getOrNull()?.takeUnless { it.isBlank() }
                    (parsedHost ?: rawTarget)
                        .substringBefore(':')
                        .takeIf { Pattern.compile("").matcher(it).matches() }
                } else {
                    null
                }

                // A direct connection is only used when the target is on the same private subnet as this device
                var shouldUseDirect = false
                // Only a host that passes the private-address check is considered for a direct
                // connection; any other host keeps shouldUseDirect false.
                if (extractedHost != null && extractedHost.isPrivateIpv4Address()) {
                    // The safe cast leaves cm null if the service lookup fails, which also ends in
                    // the server-URL fallback.
                    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (cm != null) {
                        val network = cm.activeNetwork
                        if (network != null) {
                            val caps = cm.getNetworkCapabilities(network)
                            // Only an active Wi-Fi or Ethernet network qualifies, so on cellular
                            // or with no capabilities the profile's server URL is used.
                            if (caps != null &&
                                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                            ) {
                                // Looks for this device's own address: the first link address of
                                // the active network that is IPv4 and not loopback.
                                var localAddress: String? = null
                                val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                                if (connManager != null) {
                                    val activeNet = connManager.activeNetwork
                                    if (activeNet != null) {
                                        val linkProperties = connManager.getLinkProperties(activeNet)
                                        if (linkProperties != null) {
                                            localAddress = linkProperties.linkAddresses
                                                .firstOrNull { linkAddr ->
                                                    val address = linkAddr.address
                                                    address is Inet4Address && !address.isLoopbackAddress
                                                }
                                                ?.address
                                                ?.hostAddress
                                        }
                                    }
                                }
                                val local = localAddress
                                // The two addresses count as the same subnet only when their first
                                // three parts are equal, whatever the network's actual prefix
                                // length.
                                if (local != null && local.isPrivateIpv4Address()) {
                                    shouldUseDirect = extractedHost.extractIpv4Prefix() == local.extractIpv4Prefix()
                                }
                            }
                        }
                    }
                }
                // Every failed check on the way leaves shouldUseDirect false, which replaces the
                // direct target with the server URL.
                if (!shouldUseDirect) {
                    connectTarget = profile.serverUrl
                }
            } else {
                connectTarget = profile.serverUrl
            }

            val intent = Intent(this, RemoteDesktopActivity::class.java).apply {
                putExtra("profile_id", profile.id)
                // server_url carries whichever target was chosen, while direct_target and
                // relay_target pass the profile's raw values, so the receiving activity sees both.
                putExtra("server_url", connectTarget)
                putExtra("token", profile.token)
                putExtra("direct_target", profile.directTarget)
                putExtra("relay_target", profile.relayTarget)
                putExtra("host_id", profile.hostId)
                putExtra("quality", profile.quality)
                putExtra("audio_enabled", profile.audioEnabled)
            }
            startActivity(intent)
        }

        @JvmStatic
        fun <T : Any?> singletonListOf(element: T): List<T> = Collections.singletonList(element)

        @JvmStatic
        fun minusKeyOf(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            // Removing a key from a single element gives the empty context when the element has
            // that key, and the element itself otherwise.
            return if (element.key == key) EmptyCoroutineContext else element
        }

        @JvmStatic
        fun MainActivity.normalizeUrl(raw: String): String {
            var url = raw.trim().substringBefore("?")
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = if (url.startsWith("")) {
                    url.replace("", "https://")
                } else if (url.startsWith("")) {
                    url.replace("", "http://")
                } else {
                    "https://$url"
                }
            }
            return url
        }

        @JvmStatic
        fun internalRestart(info: EditorInfo, relay: InputConnection?, view: TextView) {
            if (relay != null && info.hintText == null) {
                // Walks up the view's parents without taking anything from them
                var v: ViewParent? = view.parent
                while (v is View) v = v.parent
            }
        }

        @JvmStatic
        fun localizeQuality(context: Context, value: String): String {
            // Lowercasing with Locale.ROOT makes the match case-insensitive, so "HIGH" and "high"
            // give the same string; an unknown value is returned exactly as passed, not
            // lowercased.
            return when (value.lowercase(Locale.ROOT)) {
                "medium" -> context.getString(2131821496)
                "low" -> context.getString(2131821495)
                "auto" -> context.getString(2131821492)
                "high" -> context.getString(2131821493)
                "ultra" -> context.getString(2131821497)
                else -> value
            }
        }

        @JvmStatic
        fun randomHex(length: Int): String {
            // (length + 1) / 2 bytes always yield at least length hex digits: length 5 takes 3
            // bytes, 6 digits, and take(5) drops the extra one; length 0 gives an empty string.
            val bytes = ByteArray((length + 1) / 2)
            SecureRandom().nextBytes(bytes)
            // %02x on a Byte prints negative values as their unsigned two-digit form, so every
            // byte adds exactly two characters.
            return bytes.joinToString("") { byte -> "%02x".format(byte) }.take(length)
        }

        @JvmStatic
        fun MainActivity.restoreSelectedHost(hosts: List<CloudHostSummary>): CloudHostSummary? {
            // Returns null and leaves selectedHost untouched when currentHostId is null, blank or
            // no longer found in the list.
            val host = findHostInList(currentHostId, hosts) ?: return null
            val hostName = MainActivity.hostDisplayName(host)?.trim()?.takeIf { it.isNotEmpty() }
            // Rewrites currentHostId to the matched host's trimmed display name, so an id with
            // stray spaces or a "zombie:" id matched by fingerprint becomes the real name.
            if (hostName != null && hostName != currentHostId) {
                currentHostId = hostName
            }
            selectedHost = host
            return host
        }

        @JvmStatic
        fun MainActivity.filterAndDisplayHostList(error: String?, hosts: List<CloudHostSummary>) {
            val ui = contentBinding ?: return
            val statusText = ui.statusText
            val errorText = ui.errorText
            val hostListView = ui.hostList
            val otherHostsLabel = ui.otherHostsLabel
            val otherHostListView = ui.otherHostList
            val emptyHostsText = ui.emptyHostsText

            // The search term is trimmed and lowercased once; the host text is lowercased the same
            // way below, so the comparison ignores case.
            val searchTerm = pendingQuery.trim().lowercase(Locale.ROOT)
            val filteredRaw = hosts.filter { host ->
                val modeMatches = when (filterMode) {
                    "waiting" -> MainActivity.hasStatusKey(host)
                    "ready" -> MainActivity.isReadyHost(host)
                    "offline" -> MainActivity.isOfflineOrUnavailable(host)
                    else -> true
                }
                if (!modeMatches) {
                    false
                } else if (searchTerm.isBlank()) {
                    true
                } else {
                    // All non-null text fields are joined with spaces and searched as one string,
                    // so a term can also match across two neighbouring fields.
                    listOfNotNull(
                        host.title, host.identity, host.status, host.availability, host.fingerprint,
                        host.route, host.address, host.connectTarget, getStatusLabel(host), getHostTypeLabel(host),
                    )
                        .joinToString(" ")
                        .lowercase(Locale.ROOT)
                        .contains(searchTerm)
                }
            }

            // Without a search the status line is a plural count of all hosts; with one it reads
            // filtered/total followed by the lowercased label, e.g. 3/10 when three of ten hosts
            // match.
            statusText.text = if (searchTerm.isBlank()) {
                resources.getQuantityString(2131689479, hosts.size, hosts.size)
            } else {
                val filteredLabel = getString(2131820730).lowercase(Locale.ROOT)
                "${filteredRaw.size}/${hosts.size} $filteredLabel"
            }
            errorText.visibility = if (error != null) View.VISIBLE else View.GONE
            // The error text is emptied as well as hidden when there is no error, so an old
            // message does not linger.
            errorText.text = if (error != null) getString(2131820677, error) else ""

            // Counts are taken from all hosts, not only the filtered ones
            val readyCount = hosts.count { MainActivity.isReadyHost(it) }
            val waitingCount = hosts.count { MainActivity.hasStatusKey(it) }
            val offlineCount = hosts.count { MainActivity.isOfflineOrUnavailable(it) }

            ui.readyCountText.text = resources.getQuantityString(2131689475, readyCount, readyCount)
            ui.waitingCountText.text = resources.getQuantityString(2131689480, waitingCount, waitingCount)
            ui.offlineCountText.text = resources.getQuantityString(2131689474, offlineCount, offlineCount)

            // Hosts for which isSelfHost is true are left out of both lists; the remaining ones
            // are split into active hosts and zombie hosts for the second list.
            val activeHosts = filteredRaw.filter { !isSelfHost(it) && !MainActivity.isZombieHost(it) }
            val zombieHosts = filteredRaw.filter { !isSelfHost(it) && MainActivity.isZombieHost(it) }
            // The empty text shows whenever the filter leaves nothing, and its wording depends on
            // whether the unfiltered list itself was empty.
            emptyHostsText.visibility = if (filteredRaw.isEmpty()) View.VISIBLE else View.GONE
            emptyHostsText.text = getString(if (hosts.isEmpty()) 2131820675 else 2131820676)

            val activeId = currentHostId
            // The selection is kept in this order: a visible active host with the current id, else
            // a visible zombie with it, else the previous selectedHost if its name still equals
            // the id, so a host hidden by the search stays in the detail sheet.
            var activeStable = selectedHost?.takeIf { activeId != null && MainActivity.hostDisplayName(it) == activeId }
            val activeVisible =
                activeHosts.firstOrNull { host -> MainActivity.hostDisplayName(host) == activeId }
                    ?: zombieHosts.firstOrNull { host -> MainActivity.hostDisplayName(host) == activeId }
            if (activeVisible != null) {
                activeStable = activeVisible
            }
            val activeHost = activeStable

            // With nothing left after filtering, both adapters get empty lists and the second list
            // is hidden, but a kept selection still drives the detail sheet.
            if (filteredRaw.isEmpty()) {
                (hostListView.adapter as? HostListAdapter)?.submitList(emptyList())
                (otherHostListView.adapter as? HostListAdapter)?.submitList(emptyList())
                otherHostsLabel.visibility = View.GONE
                otherHostListView.visibility = View.GONE
                if (activeHost != null) {
                    val cachedDetail = activeDetail
                    showHostDetail(
                        activeHost,
                        if (cachedDetail != null && cachedDetail.nodeId == MainActivity.hostDisplayName(activeHost)) cachedDetail else null,
                        pendingAction,
                    )
                } else {
                    // All four selection fields are cleared together; leaving any of them set
                    // would let a later redraw show a host that is no longer selected.
                    currentHostId = null
                    selectedHost = null
                    activeDetail = null
                    pendingAction = null
                    showEmptyState()
                }
                // Called after the selection is settled, so the placeholder and detail panel
                // follow the final state before the early return.
                updateDetailVisibility()
                return
            }

            (hostListView.adapter as? HostListAdapter)?.submitList(
                activeHosts.map { host ->
                    val endpoint = getHostEndpoint(host)?.takeIf { matchesLocalNetwork(host) && it.isNotBlank() }
                    HostListItem(
                        host,
                        MainActivity.hostDisplayName(host) == activeId,
                        listOfNotNull(
                            getStatusLabel(host),
                            getHostTypeLabel(host),
                            if (host.linkCount > 0) getString(2131821148, host.linkCount) else null,
                            if (host.pendingPairRequestsCount > 0) getString(2131821187, host.pendingPairRequestsCount) else null,
                        ).joinToString(""),
                        endpoint,
                        host.relayTarget?.takeIf { it.isNotBlank() },
                        canConnectTo(host),
                    )
                },
            )
            (otherHostListView.adapter as? HostListAdapter)?.submitList(
                zombieHosts.map { host ->
                    val endpoint = getHostEndpoint(host)?.takeIf { matchesLocalNetwork(host) && it.isNotBlank() }
                    HostListItem(
                        host,
                        MainActivity.hostDisplayName(host) == activeId,
                        listOfNotNull(
                            getStatusLabel(host),
                            getHostTypeLabel(host),
                            if (host.linkCount > 0) getString(2131821148, host.linkCount) else null,
                            if (host.pendingPairRequestsCount > 0) getString(2131821187, host.pendingPairRequestsCount) else null,
                        ).joinToString(""),
                        endpoint,
                        host.relayTarget?.takeIf { it.isNotBlank() },
                        canConnectTo(host),
                    )
                },
            )
            // The other-hosts label and list show only when zombies remain after filtering;
            // updateDetailVisibility can hide them again when a host is current.
            otherHostsLabel.visibility = if (zombieHosts.isNotEmpty()) View.VISIBLE else View.GONE
            otherHostListView.visibility = if (zombieHosts.isNotEmpty()) View.VISIBLE else View.GONE

            if (activeHost == null) {
                currentHostId = null
                selectedHost = null
                activeDetail = null
                pendingAction = null
                showEmptyState()
                updateDetailVisibility()
            } else {
                // selectedHost is set before updateDetailVisibility because currentHost() falls
                // back to it when the host is not found in hostList.
                selectedHost = activeHost
                updateDetailVisibility()
                val cached = activeDetail
                showHostDetail(
                    activeHost,
                    if (cached != null && cached.nodeId == MainActivity.hostDisplayName(activeHost)) cached else null,
                    pendingAction,
                )
            }
        }

        @JvmStatic
        fun MainActivity.showHostDetail(
            host: CloudHostSummary,
            detail: CloudNodePoliciesSnapshot?,
            sessionRoute: String?,
        ) {
            val ui = contentBinding ?: return
            // The card header is bound first, so title, status and badges update even when the
            // body below returns early.
            bindHostCard(host, detail, sessionRoute)
            val container: LinearLayout = ui.detailContent ?: return
            // The body is rebuilt from scratch on each call; views added earlier are removed here.
            container.removeAllViews()
            // With a pending session route but no detail yet, the route text itself becomes the
            // hint.
            if (sessionRoute != null && detail == null) {
                container.addView(createHint(sessionRoute))
                return
            }
            if (detail == null) {
                container.addView(createHint(getString(2131820687)))
                return
            }
            // Dispatches on the enum position, matching the NETWORK, SESSIONS, POLICIES,
            // NOTIFICATIONS order used by the tabs; reordering SettingsSection entries would
            // change which section is drawn.
            when (hostSheetSection.ordinal) {
                0 -> populateHostDetails(host, detail, container)
                1 -> populateActiveList(host, detail, container, null)
                2 -> populateOverrides(host, detail, container, null)
                3 -> populateRequestsSection(host, detail, container, null)
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun MainActivity.showEmptyState() {
            val ui = contentBinding ?: return
            // Replaces title, status, badges and body together, so nothing from the previously
            // shown host remains.
            ui.detailTitleText.text = getString(2131821132)
            ui.detailStatusText.text = getString(2131821131)
            ui.detailBadges.removeAllViews()
            val container: ViewGroup = ui.detailContent
            container.removeAllViews()
            container.addView(createHint(getString(2131821131)))
            // Only when the smallest screen width is under 600dp is the detail panel hidden; wider
            // layouts keep it visible with the hint.
            if (resources.configuration.smallestScreenWidthDp < 600) {
                ui.detailPanel.visibility = View.GONE
            }
        }

        @JvmStatic
        fun matchesFilter(filterSet: Set<String>, activity: MainActivity, host: CloudHostSummary): Boolean {
            // An empty set matches no host rather than every host.
            if (filterSet.isEmpty()) return false
            // Keys are the display name and the fingerprint, trimmed and lowercased, so the set
            // must already hold lowercase, trimmed entries to match.
            val keys = listOfNotNull(MainActivity.hostDisplayName(host), host.fingerprint)
                .map { it.trim().lowercase(Locale.ROOT) }
            return keys.any { filterSet.contains(it) }
        }

        @JvmStatic
        fun Array<Any?>.resetRange(fromIndex: Int, toIndex: Int) {
            // Nulls indices fromIndex up to but not including toIndex; fromIndex at or past
            // toIndex changes nothing, and indices outside the array throw.
            for (index in fromIndex until toIndex) {
                this[index] = null
            }
        }

        @JvmStatic
        fun MainActivity.findHostInList(
            hostName: String?,
            hosts: List<CloudHostSummary>,
        ): CloudHostSummary? {
            // A null or blank name returns null before the list is searched.
            val preferredHostName = hostName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // An exact display-name match wins over the zombie fallback below.
            hosts.firstOrNull { MainActivity.hostDisplayName(it) == preferredHostName }?.let { return it }

            // The device's own zombie entry is addressed as "zombie:" plus clientId and is found
            // by a fingerprint equal to clientId; blank fingerprints never match.
            if (preferredHostName == "zombie:" + clientId()) {
                val ownClientId = clientId()
                return hosts.firstOrNull { host ->
                    !host.fingerprint.isNullOrBlank() && host.fingerprint == ownClientId
                }
            }

            return null
        }

        @JvmStatic
        fun MainActivity.selectSection(section: SettingsSection) {
            // Returns early when the section is already showing, so tabs and detail are not
            // rebuilt needlessly.
            if (hostSheetSection == section) return
            hostSheetSection = section
            updateSectionTabs()
            val host = currentHost()
            if (host != null) {
                // Reuses activeDetail and pendingAction as they are and only redraws when a
                // current host exists.
                showHostDetail(host, activeDetail, pendingAction)
            }
        }

        @JvmStatic
        @JvmName("updateTabColors")
        fun MainActivity.updateFilterChips(chips: List<Pair<TextView, String>>) {
            for ((chipView, mode) in chips) {
                // Every chip gets full alpha; only the tint and text colour differ between the
                // chip whose mode equals filterMode and the others.
                val isSelected = filterMode == mode
                chipView.alpha = 1.0f
                chipView.backgroundTintList =
                    ColorStateList.valueOf(getColor(if (isSelected) 2131034139 else 2131034167))
                chipView.setTextColor(getColor(if (isSelected) 2131034137 else 2131034912))
            }
        }

        @JvmStatic
        fun NavDestination.displayLabel(activity: MainActivity): String {
            // An entry of NavLabels.overrides at labelIndex wins; when there is none, getOrNull
            // returns null and the titleRes string is used.
            return NavLabels.overrides.getOrNull(labelIndex) ?: activity.getString(titleRes)
        }

        @JvmStatic
        fun MainActivity.showProfileDialog(existing: ConnectionProfile?) {
            val view = layoutInflater.inflate(2131427386, null)
            val dialogBuilder = AlertDialog.Builder(this, 2131886776)
            dialogBuilder.setView(view)
            val dialog = dialogBuilder.create()

            val titleText = view.findViewById<TextView>(2131230979)
            val nameInput = view.findViewById<TextInputEditText>(2131231231)
            val serverUrlInput = view.findViewById<TextInputEditText>(2131231388)
            val tokenInput = view.findViewById<TextInputEditText>(2131231547)
            val qualityInput = view.findViewById<AutoCompleteTextView>(2131231330)
            val audioEnabledInput = view.findViewById<MaterialSwitch>(2131230832)
            val saveButton: View = view.findViewById<MaterialButton>(2131231362)
            val cancelButton: View = view.findViewById<MaterialButton>(2131230875)

            // The dropdown shows localized labels, so the field holds display text rather than the
            // raw quality value.
            val qualityList = listOf("auto", "", "medium", "high", "ultra").map { encodedQuality ->
                localizeQuality(this, encodedQuality)
            }
            val qualityAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, qualityList)
            qualityInput.setAdapter(qualityAdapter)

            // Editing fills every field from the profile; a new profile gets only the title and
            // the localized "auto" quality.
            if (existing != null) {
                titleText.setText(2131820755)
                nameInput.setText(existing.name)
                serverUrlInput.setText(existing.serverUrl)
                tokenInput.setText(existing.token)
                // Passing false to setText fills the AutoCompleteTextView without filtering, so
                // the dropdown does not pop open while prefilling.
                qualityInput.setText(localizeQuality(this, existing.quality), false)
                audioEnabledInput.isChecked = existing.audioEnabled
            } else {
                titleText.setText(2131821422)
                qualityInput.setText(localizeQuality(this, "auto"), false)
            }

            // The token field's end icon replaces the token with 32 random hex digits, which
            // randomHex takes from 16 secure random bytes.
            view.findViewById<TextInputLayout>(2131231548).setEndIconOnClickListener { tokenInput.setText(randomHex(32)) }
            saveButton.setOnClickListener(
                ConnectionProfileSaveListener(nameInput, serverUrlInput, this, existing, tokenInput, qualityInput, audioEnabledInput, dialog),
            )
            cancelButton.setOnClickListener { dialog.dismiss() }
            // A transparent window background lets the inflated layout's own background and
            // corners show.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        }

        @JvmStatic
        fun MainActivity.showFirstUseConfirm(pendingException: FirstUseCertificateException, onAllow: () -> Unit) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(2131820643))
            builder.setMessage(getString(2131820642, pendingException.host, pendingException.detail))
            // The negative button has no listener and simply closes the dialog; only the positive
            // button runs onAllow.
            builder.setNegativeButton(2131820641, null)
            builder.setPositiveButton(2131820644) { _, _ -> onAllow() }
            builder.show()
        }

        @JvmStatic
        fun MainActivity.startHostPolling() {
            // Polling does not start until isUiReady holds.
            if (!isUiReady()) return
            val poller = hostPoller
            val scope = lifecycleScope
            val onUpdate: (Result<List<CloudHostSummary>>) -> Unit = { result ->
                hostListError = result.exceptionOrNull()?.message
                result.onSuccess { renderNodeList(it) }.onFailure { filterAndDisplayHostList(hostListError, hostList) }
            }
            // stop is called before running is set to true, because the loop below checks running
            // on every pass.
            poller.stop()
            poller.running = true
            poller.job = scope.launch(Dispatchers.IO) {
                // The event stream runs in the poller's job, so stopping the poller ends it too.
                launch {
                    // The auth refresh child starts only if a session exists when the job
                    // launches; a later sign-in does not start it.
                    val session = getAuthSessionStore().currentSession() ?: return@launch
                    authRefreshRoutine(session, this@startHostPolling)
                }
                while (poller.running) {
                    val session = getAuthSessionStore().currentSession()
                    // No session gives an empty success, which clears the rendered list instead of
                    // showing an error.
                    val result = if (session == null) Result.success(emptyList()) else ApiClient.fetchNodes(session)
                    // The update runs on the main thread because it touches views; the fetch
                    // itself stays on IO.
                    withContext(Dispatchers.Main) { onUpdate(result) }
                    // The delay follows each update, so the interval is measured from the end of
                    // one update to the start of the next fetch.
                    delay(poller.intervalMs)
                }
            }
        }

        @JvmStatic
        fun String.extractIpv4Prefix(): String? {
            // Same parsing as the private-address check, so both treat the same strings as
            // addresses.
            val octets = split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (octets.size != 4) return null
            // Joins the first three numeric parts with dots; the fourth part is ignored, so two
            // addresses differing only there give equal prefixes.
            return "${octets[0]}.${octets[1]}.${octets[2]}"
        }

        @JvmStatic
        fun subarrayContentEquals(array: Array<Any?>, offset: Int, length: Int, other: List<*>): Boolean {
            // A length mismatch returns false before any array index is read.
            if (length != other.size) return false
            for (index in 0 until length) {
                // Elements are compared with equals, and offset + length past the array end
                // throws.
                if (array[offset + index] != other[index]) return false
            }
            return true
        }

        @JvmStatic
        fun throwOnFailure(value: Any?) {
            AppHelpers.throwOnFailure(value)
        }

        @JvmStatic
        fun NavDestination.intentFor(activity: MainActivity): Intent {
            // Maps the enum position to an activity class; reordering NavDestination entries would
            // send each destination to a different screen.
            val target = when (ordinal) {
                0 -> MainActivity::class.java
                1 -> NodesActivity::class.java
                2 -> AgentsActivity::class.java
                3 -> StatsActivity::class.java
                4 -> LabActivity::class.java
                5 -> SettingsActivity::class.java
                else -> throw NoWhenBranchMatchedException()
            }
            return Intent(activity, target)
        }

        @JvmStatic
        fun MainActivity.syncButtonState() {
            val b = labBinding ?: return
            // isLab gates the lab-only controls; the account, session and advanced panels below do
            // not check it.
            val isLab = currentDestination == NavDestination.LAB
            val authed = getAuthSessionStore().currentSession() != null
            val guest = getAuthSessionStore().isGuest()
            val scanQrButton: View = b.scanQrButton
            scanQrButton.visibility = if (isLab) View.VISIBLE else View.GONE
            val actionButton = b.labActionButton
            actionButton?.visibility = if (isLab) View.VISIBLE else View.GONE
            actionButton?.text = getString(if (labPanelsShown) 2131821049 else 2131821050)
            b.labPanel?.visibility = if (isLab && labPanelsShown) View.VISIBLE else View.GONE
            // The account and session panels need both the panels shown and a signed-in session;
            // the advanced panel needs only the panels shown.
            b.accountPanel?.visibility = if (labPanelsShown && authed) View.VISIBLE else View.GONE
            b.sessionPanel?.visibility = if (labPanelsShown && authed) View.VISIBLE else View.GONE
            b.advancedPanel?.visibility = if (labPanelsShown) View.VISIBLE else View.GONE
            val guestJoinToggle: MaterialButton = b.guestJoinToggle
            // Guests never see the guest-join toggle; its card appears only while busy and the
            // panels are shown.
            guestJoinToggle.visibility = if (labPanelsShown && !guest) View.VISIBLE else View.GONE
            guestJoinToggle.text = getString(if (busy) 2131821064 else 2131821065)
            val guestJoinCard: View = b.guestJoinCard
            guestJoinCard.visibility = if (labPanelsShown && !guest && busy) View.VISIBLE else View.GONE
            val hostModeButton: View = b.hostModeButton
            hostModeButton.visibility = if (isLab) View.VISIBLE else View.GONE
            // The primary buttons are updated before the mode label; updatePrimaryButtons also
            // calls updateModeLabel, so the label is written twice here.
            updatePrimaryButtons()
            updateModeLabel()
        }

        @JvmStatic
        fun MainActivity.bindHostCard(
            host: CloudHostSummary,
            policiesSnapshot: CloudNodePoliciesSnapshot? = null,
            sessionRoute: String? = null,
        ) {
            val ui = contentBinding ?: return
            ui.detailTitleText.text = host.title

            val statusParts = ArrayList<String>()
            val hasSession = getAuthSessionStore().currentSession() != null
            // Status and availability are trimmed and lowercased, so a status of " Zombie " still
            // marks the host as a zombie.
            val status = host.status.trim().lowercase(Locale.ROOT)
            val availability = host.availability.trim().lowercase(Locale.ROOT)
            val isZombie = host.zombie || availability == "zombie" || status == "zombie"
            // A host counts as ready when its status is online or its availability is one of the
            // two ready values.
            val isHostReady = status == "online" || availability == "ready_relay" || availability == "ready_direct"
            val connectedDevices = host.connectedDevicesCount
            val pendingRequests = host.pendingPairRequestsCount

            // Checks run in priority order: zombie, needs relink, lost session, ready, then off or
            // dormant; the first match decides the lifecycle.
            val lifecycle = if (isZombie) {
                NodeLifecycle(NodeState.ZOMBIE, NodeCauseStatus.ZOMBIE, NodeRecoveryAction.NONE)
            } else if (host.needsRelink) {
                NodeLifecycle(NodeState.NEEDS_RELINK, NodeCauseStatus.SECRET_REVOKED, NodeRecoveryAction.OPEN_ON_DEVICE)
            } else if (!hasSession && !isHostReady) {
                NodeLifecycle(NodeState.OFF, NodeCauseStatus.YOUR_SESSION_LOST_CLOUD, NodeRecoveryAction.RECONNECT_ACCOUNT)
            } else if (isHostReady) {
                // Any pending pair request, limited consumer or blocked consumer makes a ready
                // host LIMITED, even with devices connected; otherwise connected devices choose
                // IN_USE over ON.
                if (pendingRequests <= 0 && host.limitedConsumersCount <= 0 && host.blockedConsumersCount <= 0) {
                    if (connectedDevices > 0) {
                        NodeLifecycle(NodeState.IN_USE, NodeCauseStatus.IN_SESSION, NodeRecoveryAction.NONE)
                    } else {
                        NodeLifecycle(NodeState.ON, NodeCauseStatus.RUNNING, NodeRecoveryAction.NONE)
                    }
                } else {
                    NodeLifecycle(NodeState.LIMITED, NodeCauseStatus.PENDING_PERMISSION, NodeRecoveryAction.REVIEW_PERMISSIONS)
                }
            } else {
                val isDormant = availability == "dormant" || status == "dormant"
                // A host that is neither ready nor dormant gets NO_HEARTBEAT, and wakeCapable
                // decides between WAKE and OPEN_ON_DEVICE.
                if (!isDormant) {
                    NodeLifecycle(
                        NodeState.OFF,
                        NodeCauseStatus.NO_HEARTBEAT,
                        if (host.wakeCapable) NodeRecoveryAction.WAKE else NodeRecoveryAction.OPEN_ON_DEVICE,
                    )
                } else {
                    NodeLifecycle(
                        NodeState.DORMANT,
                        NodeCauseStatus.DORMANT,
                        if (host.wakeCapable) NodeRecoveryAction.WAKE else NodeRecoveryAction.NONE,
                    )
                }
            }

            val stateOrdinal = lifecycle.state.ordinal
            // Only states at enum positions 2 to 5 get a cause line, and causes at positions 2 and
            // 6 share one string; reordering NodeState or NodeCauseStatus changes the result.
            if (stateOrdinal == 2 || stateOrdinal == 3 || stateOrdinal == 4 || stateOrdinal == 5) {
                val causeText = when (lifecycle.cause.ordinal) {
                    2, 6 -> getString(2131821429)
                    3 -> getString(2131821432)
                    4 -> getString(2131821431)
                    5 -> getString(2131821430)
                    7 -> getString(2131821428)
                    else -> null
                }
                if (causeText != null) {
                    statusParts.add(causeText)
                }
            }

            // Status and type labels are always added; the last-seen text follows only when
            // lastSeenAt is not blank, and the session route comes last.
            statusParts.add(getStatusLabel(host))
            statusParts.add(getHostTypeLabel(host))

            host.lastSeenAt?.takeIf { it.isNotBlank() }?.let {
                statusParts.add(getLastSeenText(it))
            }

            sessionRoute?.let { statusParts.add(it) }

            ui.detailStatusText.text = statusParts.joinToString("")
            val badges: ViewGroup = ui.detailBadges
            // Old badges are removed first, since the card is rebound on every redraw.
            badges.removeAllViews()

            // With a policies snapshot, the active, pending and override badges always appear,
            // even at zero; link badges appear only when their totals are positive.
            if (policiesSnapshot != null) {
                val summary = policiesSnapshot.summary
                badges.addView(createBadge(getString(2131820703, summary.activeConsumers), false))
                badges.addView(createBadge(getString(2131820706, summary.pendingRequests), false))
                badges.addView(createBadge(getString(2131820705, summary.storedOverrides), false))

                val pendingLinks = policiesSnapshot.linkRequestSummary.total
                if (pendingLinks > 0) {
                    badges.addView(createBadge(getString(2131821187, pendingLinks), false))
                }

                val activeLinks = policiesSnapshot.linkSummary.total
                if (activeLinks > 0) {
                    badges.addView(createBadge(getString(2131821148, activeLinks), false))
                }
            } else {
                // Without a snapshot only non-zero counts from the host summary become badges.
                if (connectedDevices > 0) {
                    badges.addView(createBadge(getString(2131820703, connectedDevices), false))
                }
                if (pendingRequests > 0) {
                    badges.addView(createBadge(getString(2131821187, pendingRequests), false))
                }
                if (host.linkCount > 0) {
                    badges.addView(createBadge(getString(2131821148, host.linkCount), false))
                }
            }
        }

        @JvmStatic
        fun MainActivity.resetState() {
            // pageIndex is bumped before the selection is cleared; the section returns to NETWORK.
            pageIndex += 1L
            currentHostId = null
            selectedHost = null
            activeDetail = null
            pendingAction = null
            hostSheetSection = SettingsSection.NETWORK
            updateSectionTabs()
            // Profiles, empty state and host list are redrawn in that order, with the list drawn
            // last from hostsError and the stored hostList.
            updateConnectionList(profileManager.getProfiles())
            showEmptyState()
            filterAndDisplayHostList(hostsError, hostList)
        }

        // ---- The host lists, the dashboard and the host sheet's sections ----

        /** Keeps the polled host list, derives the stats counters and redraws the lists and the dashboard. */
        @JvmStatic
        fun MainActivity.renderNodeList(hosts: List<CloudHostSummary>) {
            hostList = hosts
            // Counts ready hosts over the whole list, not over a filtered view.
            activeNodeCount = hosts.count { MainActivity.isReadyHost(it) }
            // The ready hosts by route; the panel's routes name no cellular relay or p2p path
            val ready = hosts.filter { MainActivity.isReadyHost(it) }
            // routes.lan counts ready hosts on the "local" route and routes.relay those on
            // "relay"; e.g. ready routes local, relay, local give 2 and 1.
            val routes = CloudSessionMetrics(ready.isNotEmpty(), ready.count { it.route == "local" }, ready.count { it.route == "relay" }, 0, 0, ready.count { it.route != "local" && it.route != "relay" })
            directSessionCount = routes.lan
            relaySessionCount = routes.relay
            // Idle counts every host that is not ready, zombies included.
            idleSessionCount = hosts.count { !MainActivity.isReadyHost(it) }
            // Totals over all hosts; the stored-override count comes from the cached detail and
            // falls back to 0 when none is loaded.
            nodeStats = NodeStats(
                hosts.sumOf { it.connectedDevicesCount },
                hosts.sumOf { it.pendingPairRequestsCount },
                hosts.sumOf { it.linkCount },
                activeDetail?.summary?.storedOverrides ?: 0,
            )
            // The selection is restored before drawing, so filterAndDisplayHostList sees the
            // rewritten currentHostId and selectedHost.
            restoreSelectedHost(hosts)
            filterAndDisplayHostList(hostsError, hosts)
            updateDashboard(profileManager.getProfiles())
            rebuildGraph(profileManager.getProfiles())
            // This device's node action follows the host list
            updatePrimaryButtons()
        }

        @JvmStatic
        fun MainActivity.refreshHostList(error: String?, hosts: List<CloudHostSummary>) {
            // Passes straight through to filterAndDisplayHostList without storing the hosts.
            filterAndDisplayHostList(error, hosts)
        }

        @JvmStatic
        fun MainActivity.updateConnectionList(profiles: List<ConnectionProfile>) {
            // Only the dashboard is redrawn; the profiles are not stored.
            updateDashboard(profiles)
        }

        @JvmStatic
        fun MainActivity.applySection(section: SettingsSection) {
            // Same as selectSection, including its early return when the section is unchanged.
            selectSection(section)
        }

        @JvmStatic
        fun MainActivity.getPinnedHost(): CloudHostSummary? = currentHost()

        /** NETWORK section: where the host is and how it is reached. */
        @JvmStatic
        fun MainActivity.populateHostDetails(host: CloudHostSummary, detail: CloudNodePoliciesSnapshot, container: LinearLayout) {
            // Address fields and LAN IPs are gathered, and distinct drops duplicates such as an
            // address equal to the direct target, so each value shows once.
            listOfNotNull(host.address, host.directTarget, host.relayTarget, host.mac, host.lastSeenAt?.let { getLastSeenText(it) })
                .plus(host.lanIps.map { it.toString() })
                .distinct()
                .forEach { container.addView(createTextLine(this, it)) }
            // The route label is added after the deduplicated lines, so it can repeat one of them.
            container.addView(createTextLine(this, getHostRouteLabel(host)))
        }

        /** SESSIONS section: the consumers connected now. */
        @JvmStatic
        fun MainActivity.populateActiveList(host: CloudHostSummary, detail: CloudNodePoliciesSnapshot, container: LinearLayout, filter: String?) {
            // Only consumers flagged connected are listed; the name falls back to consumerKey, the
            // policy to "default" and a missing platform to an empty subtitle.
            val active = detail.consumers.filterIsInstance<CloudNodePolicyConsumer>().filter { it.connected }
            // With no matches the hint is added and the forEach below adds nothing.
            if (active.isEmpty()) container.addView(createHint(getString(2131820687)))
            active.forEach { container.addView(createSectionRow(this, it.name ?: it.consumerKey, it.effectivePolicy ?: "default", it.platform.orEmpty())) }
        }

        /** POLICIES section: the consumers with a policy of their own. */
        @JvmStatic
        fun MainActivity.populateOverrides(host: CloudHostSummary, detail: CloudNodePoliciesSnapshot, container: LinearLayout, filter: String?) {
            // A consumer counts as overriding when desiredPolicy is set and is not "default".
            val overrides = detail.consumers.filterIsInstance<CloudNodePolicyConsumer>().filter { it.desiredPolicy != null && it.desiredPolicy != "default" }
            if (overrides.isEmpty()) container.addView(createHint(getString(2131820687)))
            overrides.forEach { container.addView(createSectionRow(this, it.name ?: it.consumerKey, it.desiredPolicy.orEmpty(), it.trustState.orEmpty())) }
        }

        /** NOTIFICATIONS section: link requests of the node. */
        @JvmStatic
        fun MainActivity.populateRequestsSection(host: CloudHostSummary, detail: CloudNodePoliciesSnapshot, container: LinearLayout, filter: String?) {
            val requests = detail.linkRequests.filterIsInstance<NodeLinkRequestItem>()
            if (requests.isEmpty()) container.addView(createHint(getString(2131820687)))
            // Each row names the requester, falling back to the request id, with the state as
            // badge and the direction as subtitle.
            requests.forEach { container.addView(createSectionRow(this, it.requesterNodeName ?: it.requestId, it.state.orEmpty(), it.direction.orEmpty())) }
        }

        @JvmStatic
        fun beginTraceSection(sectionName: String) {
            // Trace.beginSection rejects names longer than 127 characters, so longer names are cut
            // to their first 127; each call needs a matching Trace.endSection on the same thread.
            val truncated = if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName
            Trace.beginSection(truncated)
        }

        @JvmStatic
        fun MainActivity.updateSectionTabs() {
            val cb = contentBinding ?: return
            val sections = listOf(
                Pair(cb.networkTab, SettingsSection.NETWORK),
                Pair(cb.sessionsTab, SettingsSection.SESSIONS),
                Pair(cb.policiesTab, SettingsSection.POLICIES),
                Pair(cb.notificationsTab, SettingsSection.NOTIFICATIONS),
            )
            for ((tabView, section) in sections) {
                // The selected tab is fully opaque and the others drop to 0.72 alpha, besides a
                // different background and text colour.
                val isSelected = hostSheetSection == section
                tabView.alpha = if (isSelected) 1f else 0.72f
                tabView.background = getDrawable(if (isSelected) 2131165326 else 2131165321)
                tabView.setTextColor(getColor(if (isSelected) 2131034137 else 2131034911))
            }
        }

        @JvmStatic
        fun MainActivity.updateDetailVisibility() {
            val ui = contentBinding ?: return
            // currentHost() decides, so a host that exists only as selectedHost or as the zombie
            // entry still counts.
            val hasHost = currentHost() != null
            ui.hostsPlaceholder?.visibility = if (!hasHost) View.VISIBLE else View.GONE
            ui.detailPanel?.visibility = if (hasHost) View.VISIBLE else View.GONE
            ui.detailActions?.visibility = if (hasHost) View.VISIBLE else View.GONE
            // With a current host the other-hosts label and list are hidden even if zombies exist;
            // without one they keep whatever filterAndDisplayHostList set.
            if (hasHost) {
                ui.otherHostsLabel?.visibility = View.GONE
                ui.otherHostList?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun MainActivity.updatePendingList(items: List<Any?>) {
            if (!isUiReady()) return
            val ui = contentBinding ?: return
            val label: View = ui.pendingLabel
            val list: RecyclerView = ui.pendingList
            // The signature does not depend on order: labels are sorted before joining with "|",
            // so the same items in a new order cause no redraw; items that are not DiscoveredHost
            // use toString.
            val signature = items.map { (it as? DiscoveredHost)?.let(HostListAdapter::formatHostLabel) ?: it.toString() }.sorted().joinToString("|")
            // An unchanged signature returns before the dashboard update as well.
            if (signature == pendingListSignature) return
            pendingListSignature = signature
            // The adapter is emptied too, so the dashboard's pending count read from itemCount
            // drops to zero.
            if (items.isEmpty()) {
                label.visibility = View.GONE
                list.visibility = View.GONE
                (list.adapter as? PendingListAdapter)?.let { it.items = items; it.notifyDataSetChanged() }
                updateDashboard(profileManager.getProfiles())
                return
            }
            label.visibility = View.VISIBLE
            list.visibility = View.VISIBLE
            // The first non-empty call creates the adapter with item animations off; later calls
            // diff the old and new items and dispatch only the changes.
            if (list.adapter == null) {
                list.layoutManager = LinearLayoutManager(this)
                list.itemAnimator = null
                // Tapping an item saves it through saveHost when it is a DiscoveredHost; other
                // item types do nothing.
                list.adapter = PendingListAdapter(items) { item -> (item as? DiscoveredHost)?.let { saveHost(this, it) } }
            } else {
                val adapter = list.adapter as? PendingListAdapter
                if (adapter != null) {
                    val oldItems = adapter.items
                    // Lists that are already equal skip the diff.
                    if (oldItems != items) {
                        val diff = DiffUtil.calculateDiff(DiffCallback(oldItems, items, null))
                        adapter.items = items
                        diff.dispatchUpdatesTo(adapter)
                    }
                } else {
                    list.adapter = PendingListAdapter(items) { item -> (item as? DiscoveredHost)?.let { saveHost(this, it) } }
                }
            }
            updateDashboard(profileManager.getProfiles())
        }

        @JvmStatic
        fun createNodeCard(activity: MainActivity, item: NodeCardItem): MaterialCardView {
            val isActive = item.active
            val card = MaterialCardView(activity, null)
            card.radius = activity.dpToPx(14).toFloat()
            // Active cards get elevation, a thicker stroke and full alpha; inactive ones are flat
            // and faded to 0.62.
            card.cardElevation = if (isActive) activity.dpToPx(3).toFloat() else 0.0f
            card.strokeWidth = if (isActive) activity.dpToPx(2) else activity.dpToPx(1)
            card.setStrokeColor(card.context.getColor(if (isActive) 2131034901 else 2131034166))
            card.setCardBackgroundColor(card.context.getColor(2131034903))
            card.alpha = if (isActive) 1.0f else 0.62f
            card.minimumHeight = activity.dpToPx(68)
            card.isClickable = true
            card.isFocusable = true
            // Every card opens the nodes view the same way, whatever item it shows.
            card.setOnClickListener { activity.showNodes(true, true) }

            val row = LinearLayout(card.context)
            // Orientation 0 is LinearLayout.HORIZONTAL and gravity 16 is Gravity.CENTER_VERTICAL.
            row.orientation = 0
            row.gravity = 16
            row.setPadding(activity.dpToPx(16), activity.dpToPx(13), activity.dpToPx(16), activity.dpToPx(13))

            val dotColor = if (isActive) {
                activity.getColor(2131034901)
            } else {
                activity.getColor(2131034910)
            }
            val dot = View(activity)
            dot.layoutParams = LinearLayout.LayoutParams(activity.dpToPx(10), activity.dpToPx(10))
            val dotDrawable = GradientDrawable()
            // Shape 1 is GradientDrawable.OVAL, making the status dot round.
            dotDrawable.shape = 1
            if (isActive) {
                dotDrawable.setColor(dotColor)
            } else {
                // Inactive dots get a transparent fill and a 1dp stroke, so they show as rings
                // instead of filled circles.
                dotDrawable.setColor(0)
                dotDrawable.setStroke(activity.dpToPx(1), dotColor)
            }
            dot.background = dotDrawable
            row.addView(dot)

            val texts = LinearLayout(row.context)
            texts.orientation = 1
            // Zero width with weight 1 lets the text column fill the space between the dot and the
            // chevron.
            val textsParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            textsParams.marginStart = activity.dpToPx(10)
            texts.layoutParams = textsParams

            val titleView = TextView(texts.context)
            titleView.text = item.title
            titleView.setTextColor(titleView.context.getColor(if (isActive) 2131034911 else 2131034912))
            titleView.textSize = 14.5f
            titleView.maxLines = 1
            val truncateAt = TextUtils.TruncateAt.END
            titleView.ellipsize = truncateAt
            // Style 1 is Typeface.BOLD, used only for active titles.
            titleView.setTypeface(titleView.typeface, if (isActive) 1 else 0)
            texts.addView(titleView)

            val subtitleView = TextView(texts.context)
            subtitleView.text = item.subtitle
            subtitleView.setTextColor(subtitleView.context.getColor(if (isActive) 2131034901 else 2131034910))
            subtitleView.textSize = 11.5f
            subtitleView.maxLines = 1
            subtitleView.ellipsize = truncateAt
            subtitleView.setPadding(0, activity.dpToPx(2), 0, 0)
            texts.addView(subtitleView)
            row.addView(texts)

            val chevron = ImageView(row.context)
            chevron.setImageResource(2131165399)
            chevron.setColorFilter(chevron.context.getColor(2131034910))
            chevron.layoutParams = LinearLayout.LayoutParams(activity.dpToPx(18), activity.dpToPx(18))
            // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the decorative
            // chevron.
            chevron.importantForAccessibility = 2
            row.addView(chevron)
            card.addView(row)
            return card
        }

        @JvmStatic
        fun MainActivity.setStatusMessage(message: String) {
            labBinding?.let { it.statusMessageText.text = message }
            // An empty message hides the text view instead of leaving a blank line.
            labBinding?.let { it.statusMessageText.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE }
        }

        @JvmStatic
        fun createSectionRow(activity: MainActivity, title: String, badge: String, subtitle: String): LinearLayout {
            val layout = LinearLayout(activity)
            layout.orientation = 1
            layout.setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(2))
            val header = LinearLayout(layout.context)
            header.orientation = 0
            header.gravity = 16
            val titleView = TextView(header.context)
            // The weighted title takes the free width, pushing the badge to the end of the header.
            titleView.layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            titleView.text = title
            titleView.setTextColor(titleView.context.getColor(2131034911))
            titleView.textSize = 14.0f
            titleView.setTypeface(titleView.typeface, 1)
            header.addView(titleView)
            header.addView(activity.createBadge(badge, false))
            layout.addView(header)
            val subtitleView = TextView(layout.context)
            subtitleView.text = subtitle
            subtitleView.setTextColor(subtitleView.context.getColor(2131034910))
            subtitleView.textSize = 12.0f
            subtitleView.setPadding(0, activity.dpToPx(6), 0, 0)
            layout.addView(subtitleView)
            return layout
        }

        @JvmStatic
        fun MainActivity.updateModeLabel() {
            val b = labBinding ?: return
            val hostModeButton: TextView = b.hostModeButton
            // The label follows the enum position of the resolved action, and any position beyond
            // 3 throws.
            val labelRes = when (AppHelpers.resolveAction(this).ordinal) {
                0 -> 2131821082
                1 -> 2131821231
                2 -> 2131821230
                3 -> 2131821228
                else -> throw NoWhenBranchMatchedException()
            }
            hostModeButton.text = getString(labelRes)
        }

        @JvmStatic
        fun styleChip(view: TextView, text: String, activity: MainActivity, selected: Boolean) {
            view.text = text
            view.textSize = 12.0f
            view.setPadding(activity.dpToPx(12), activity.dpToPx(7), activity.dpToPx(12), activity.dpToPx(7))
            view.background = activity.getDrawable(if (selected) 2131165326 else 2131165321)
            view.setTextColor(activity.getColor(if (selected) 2131034137 else 2131034912))
            // Unselected chips are dimmed to 0.7 alpha besides using another background and text
            // colour.
            view.alpha = if (selected) 1.0f else 0.7f
        }

        @JvmStatic
        fun MainActivity.updatePrimaryButtons() {
            val hb = homeBinding ?: return
            // Returns without touching the primary button when the secondary one is missing from
            // the layout.
            val secondaryBtn: MaterialButton = hb.secondaryConnectButton ?: return
            val primaryBtn: MaterialButton = hb.primaryConnectButton

            val action = AppHelpers.resolveAction(this)
            // Only the PROMOTE_NODE action hides the primary button.
            val showPrimary = action != NodeAction.PROMOTE_NODE
            primaryBtn?.visibility = if (showPrimary) View.VISIBLE else View.GONE

            val resolvedAction = AppHelpers.resolveAction(this)

            // The primary button gets the same neutral style for every action; only the secondary
            // button changes below.
            primaryBtn.backgroundTintList = ColorStateList.valueOf(getColor(2131034903))
            primaryBtn.strokeColor = ColorStateList.valueOf(getColor(2131034166))
            primaryBtn.strokeWidth = dpToPx(1)
            primaryBtn.setTextColor(getColor(2131034911))
            primaryBtn.setIconResource(2131165384)
            primaryBtn.iconTint = ColorStateList.valueOf(getColor(2131034911))
            primaryBtn.iconPadding = dpToPx(8)
            primaryBtn.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START

            // Each enum position of the action has its own text, colours and icon; a position
            // beyond 3 throws.
            when (resolvedAction.ordinal) {
                0 -> {
                    secondaryBtn.text = getString(2131821227)
                    secondaryBtn.backgroundTintList = ColorStateList.valueOf(getColor(2131034137))
                    secondaryBtn.strokeColor = ColorStateList.valueOf(getColor(2131034138))
                    secondaryBtn.strokeWidth = dpToPx(1)
                    secondaryBtn.setTextColor(getColor(2131034877))
                    secondaryBtn.setIconResource(2131165385)
                    secondaryBtn.iconTint = ColorStateList.valueOf(getColor(2131034877))
                }
                1 -> {
                    secondaryBtn.text = getString(2131821231)
                    secondaryBtn.backgroundTintList = ColorStateList.valueOf(getColor(2131034901))
                    secondaryBtn.strokeColor = ColorStateList.valueOf(getColor(2131034901))
                    secondaryBtn.strokeWidth = dpToPx(1)
                    secondaryBtn.setTextColor(getColor(2131034149))
                    secondaryBtn.setIconResource(2131165394)
                    secondaryBtn.iconTint = ColorStateList.valueOf(getColor(2131034149))
                }
                2 -> {
                    secondaryBtn.text = getString(2131821230)
                    secondaryBtn.backgroundTintList = ColorStateList.valueOf(getColor(2131034217))
                    // The stroke is the fill colour at alpha 210 of 255, slightly more transparent
                    // than the fill.
                    secondaryBtn.strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(getColor(2131034217), 210))
                    secondaryBtn.strokeWidth = dpToPx(1)
                    secondaryBtn.setTextColor(getColor(2131034911))
                    secondaryBtn.setIconResource(2131165385)
                    secondaryBtn.iconTint = ColorStateList.valueOf(getColor(2131034911))
                }
                3 -> {
                    secondaryBtn.text = getString(2131821228)
                    secondaryBtn.backgroundTintList = ColorStateList.valueOf(getColor(2131034915))
                    secondaryBtn.strokeColor = ColorStateList.valueOf(getColor(2131034915))
                    secondaryBtn.strokeWidth = dpToPx(1)
                    secondaryBtn.setTextColor(getColor(2131034911))
                    secondaryBtn.setIconResource(2131165399)
                    secondaryBtn.iconTint = ColorStateList.valueOf(getColor(2131034911))
                }
                else -> throw NoWhenBranchMatchedException()
            }

            secondaryBtn.iconPadding = dpToPx(8)
            secondaryBtn.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START

            // Ends with the mode label, so both buttons and the label always reflect the same
            // resolved action.
            updateModeLabel()
        }

        @JvmStatic
        fun createTextLine(activity: MainActivity, text: String): TextView {
            val view = TextView(activity)
            view.text = text
            view.setTextColor(view.context.getColor(2131034910))
            view.textSize = 13.0f
            view.setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(2))
            return view
        }

        @JvmStatic
        fun bindProgress(activity: MainActivity, bar: ProgressBar, label: TextView, value: Int, total: Int) {
            // A total below 1 is treated as 1 and the result is clamped to 0–100; e.g. 3 of 8 is
            // 37.5, rounding to 38, and 5 of 0 gives 500, clamped to 100.
            val percent = (value * 100.0f / Math.max(1, total)).roundToInt().coerceIn(0, 100)
            bar.max = 100
            bar.progress = percent
            bar.progressTintList = ColorStateList.valueOf(activity.getColor(2131034137))
            label.text = value.toString() + "" + percent + "%"
        }

        @JvmStatic
        fun createUsageRow(activity: MainActivity, row: UsageRow): LinearLayout {
            val layout = LinearLayout(activity)
            layout.orientation = 1
            layout.setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(2))
            if (row.host != null) {
                // Only rows tied to a host are clickable, and a click selects that host.
                layout.isClickable = true
                layout.isFocusable = true
                layout.setOnClickListener { row.host?.let { activity.selectHost(it, true) } }
            }
            val header = LinearLayout(activity)
            header.orientation = 0
            header.gravity = 16
            val titleView = TextView(activity)
            titleView.layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            titleView.text = row.title
            titleView.setTextColor(titleView.context.getColor(2131034911))
            titleView.textSize = 14.0f
            titleView.setTypeface(titleView.typeface, 1)
            header.addView(titleView)
            val percentView = TextView(activity)
            val percent = row.percent
            percentView.text = "$percent%"
            percentView.setTextColor(percentView.context.getColor(2131034137))
            percentView.textSize = 12.0f
            percentView.setTypeface(percentView.typeface, 1)
            header.addView(percentView)
            layout.addView(header)
            val subtitleView = TextView(activity)
            subtitleView.text = row.meta
            subtitleView.setTextColor(subtitleView.context.getColor(2131034910))
            subtitleView.textSize = 12.0f
            subtitleView.setPadding(0, activity.dpToPx(4), 0, 0)
            layout.addView(subtitleView)
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 100
            // The bar uses the row's own percent, so it always matches the number shown in the
            // header.
            bar.progress = percent
            bar.progressTintList = ColorStateList.valueOf(bar.context.getColor(2131034137))
            bar.progressBackgroundTintList = ColorStateList.valueOf(bar.context.getColor(2131034166))
            val barParams = LinearLayout.LayoutParams(-1, -2)
            barParams.topMargin = activity.dpToPx(10)
            bar.layoutParams = barParams
            layout.addView(bar)
            return layout
        }

        @JvmStatic
        fun MainActivity.updateDashboard(profiles: List<ConnectionProfile>) {
            val dashboard = statsBinding ?: return
            val session = getAuthSessionStore().currentSession()
            var profileCount = profiles.size
            // The pending count is read from the pending list adapter, so it is 0 until that
            // adapter exists.
            val pendingCount = contentBinding?.pendingList?.adapter?.itemCount ?: 0

            // With a session the count is the ready-host count, for guests it is the profile
            // count, and otherwise 0.
            val activeCount = if (session != null) {
                activeNodeCount
            } else if (getAuthSessionStore().isGuest()) {
                profileCount
            } else {
                0
            }
            val consumerCount = if (session != null) {
                nodeStats.activeConsumers
            } else if (getAuthSessionStore().isGuest()) {
                profileCount
            } else {
                0
            }

            val trafficText: String
            if (session != null) {
                val stats = nodeStats
                val pendingRequests = stats.pendingRequests
                // With a session, traffic is derived from counts: e.g. 2 active, 3 consumers and 1
                // pending request give 0.1 + 0.45 + 0.08 = 0.63, and 0.3 is the floor when all are
                // zero.
                trafficText = String.format(
                    "",
                    Math.max(0.3, activeCount * 0.05 + (stats.activeConsumers * 0.15 + pendingRequests * 0.08)),
                )
            } else {
                // Bytes sent and received by this app, scaled to the largest fitting unit
                val uid = applicationInfo.uid
                val txBytes = TrafficStats.getUidTxBytes(uid)
                val rxBytes = TrafficStats.getUidRxBytes(uid)
                // TrafficStats reports unsupported counters as negative, and any negative value
                // makes the total 0.
                val totalBytes = Math.max(0L, if (txBytes >= 0L && rxBytes >= 0L) Math.max(0L, txBytes + rxBytes) else 0L)
                val suffixes = arrayOf("", "", "", "", "")
                var size = totalBytes.toDouble()
                var index = 0
                // Divides by 1024 at most four times; e.g. 5,000,000 bytes become 4882.8, then
                // 4.77, ending at index 2.
                while (size >= 1024.0 && index < 4) {
                    size /= 1024.0
                    index += 1
                }
                val decimals = if (!(size >= 10.0) && index != 0) 1 else 0
                trafficText = String.format("", size, suffixes[index])
            }

            val uptimeText: String
            if (session != null) {
                val stats = nodeStats
                // With a session the minutes are at least 60, otherwise overrides × 6 + active ×
                // 18 + links × 60; e.g. 2 active and 1 link give 96, shown as 1 hour and 36
                // minutes.
                val base = activeCount * 18 + stats.activeLinks * 60
                uptimeText = formatDuration(Math.max(60, stats.storedOverrides * 6 + base).toLong())
            } else {
                val now = System.currentTimeMillis()
                val seenTimes = hostList.mapNotNull { MainActivity.parseTimestampMillis(it.lastSeenAt) }
                // Without a session only lastSeenAt times from the last 24 hours (86,400,000 ms)
                // count, and the text shows whole minutes since the newest one; with none it shows
                // formatDuration(0).
                val recentTimes = seenTimes.filter { now - it <= 86400000L }
                val latest = recentTimes.maxOrNull()
                uptimeText = formatDuration(if (latest != null) Math.max(0L, (now - latest) / 60000L) else 0L)
            }

            dashboard.activeCountText.text = activeCount.toString()
            dashboard.consumersCountText.text = consumerCount.toString()
            dashboard.trafficText.text = trafficText
            dashboard.uptimeText.text = uptimeText
            dashboard.uptimeLabel.text = getString(2131821329)

            // The three bars share one maximum of at least 1, picked the same way as the active
            // count.
            val progressMax = if (session != null) {
                Math.max(1, activeNodeCount)
            } else if (getAuthSessionStore().isGuest()) {
                Math.max(1, profileCount)
            } else {
                1
            }
            // profileCount is reused as the direct bar's value: the direct session count with a
            // session, the profile count for guests and 0 otherwise.
            if (session != null) {
                profileCount = directSessionCount
            } else if (!getAuthSessionStore().isGuest()) {
                profileCount = 0
            }
            val relayCount = if (session != null) relaySessionCount else 0
            val idleCount = if (session != null) idleSessionCount else 0

            // Skip rebuilding the views when nothing shown has changed
            val currentSession = getAuthSessionStore().currentSession()
            val sessionKey = if (currentSession != null) currentSession.userId else "no-session"
            val signature = listOf(
                sessionKey,
                statsRange,
                profiles.joinToString(";") { it.id + ":" + it.lastConnected },
                activeCount.toString(),
                consumerCount.toString(),
                trafficText,
                uptimeText,
                profileCount.toString(),
                relayCount.toString(),
                idleCount.toString(),
                pendingCount.toString(),
                hostList.toString(),
            ).joinToString("||")
            // Compared before any view is rebuilt, and dashboardSignature is stored only when it
            // differs.
            if (signature == dashboardSignature) return
            dashboardSignature = signature

            bindProgress(this, dashboard.directProgress, dashboard.directLabel, profileCount, progressMax)
            bindProgress(this, dashboard.relayProgress, dashboard.relayLabel, relayCount, progressMax)
            bindProgress(this, dashboard.idleProgress, dashboard.idleLabel, idleCount, progressMax)

            val usageBinding = statsBinding
            if (usageBinding != null) {
                val container: ViewGroup = usageBinding.usageContainer
                container.removeAllViews()
                val rows: List<UsageRow>
                if (hostList.isNotEmpty()) {
                    // Each host weighs at least 1, so the total below is never zero for a
                    // non-empty list.
                    val weighted = hostList.map { host -> Pair(host, Math.max(1, hostWeight(host))) }
                    var totalWeight = 0
                    for (entry in weighted) {
                        totalWeight += entry.second
                    }
                    val weightSum = Math.max(1, totalWeight)
                    // The five heaviest hosts are shown, each as a share of all hosts' weight
                    // clamped to 1–100; e.g. weights 6, 3 and 1 give 60%, 30% and 10%.
                    rows = weighted.sortedWith(compareByDescending { it.second }).take(5).map { (host, weight) ->
                        var title = host.title
                        if (title.isBlank()) {
                            title = host.identity ?: getString(2131821470)
                        }
                        val subtitle = listOfNotNull(
                            getStatusLabel(host),
                            if (host.linkCount > 0) getString(2131821148, host.linkCount) else null,
                            if (host.pendingPairRequestsCount > 0) getString(2131821187, host.pendingPairRequestsCount) else null,
                            getHostTypeLabel(host),
                            getHostRouteLabel(host),
                        ).joinToString("")
                        val percent = (weight * 100.0f / weightSum).roundToInt().coerceIn(1, 100)
                        UsageRow(title, subtitle, percent, host)
                    }
                } else {
                    // Without hosts, up to five profiles split 100% evenly: three profiles get 33
                    // each; with no profiles the list stays empty and the no-data line shows.
                    val share = Math.max(1, Math.min(profiles.size, 5))
                    rows = profiles.take(5).map { profile ->
                        var displayName = profile.displayName.orEmpty()
                        if (displayName.isBlank()) {
                            displayName = getString(2131821470)
                        }
                        val subtitle = describeProfileTarget(this, profile)
                        var percent = (100.0f / share).roundToInt()
                        if (percent < 1) {
                            percent = 1
                        }
                        UsageRow(displayName, subtitle, percent, null)
                    }
                }

                if (rows.isEmpty()) {
                    container.addView(createTextLine(this, getString(2131821313)))
                } else {
                    rows.forEachIndexed { index, row ->
                        container.addView(createUsageRow(this, row))
                        // Dividers go between rows only, never after the last one.
                        if (index < rows.lastIndex) {
                            container.addView(createDivider())
                        }
                    }
                    val breakdown = consumerBreakdown
                    if (breakdown != null && breakdown.hasData) {
                        val viewers = breakdown.viewers
                        val controllers = breakdown.controllers
                        val transfers = breakdown.transfers
                        val limited = breakdown.limited
                        val blocked = breakdown.blocked
                        // The breakdown is appended only when its counts sum above zero, which
                        // also keeps the share division below from dividing by zero.
                        if (viewers + controllers + transfers + limited + blocked > 0) {
                            val total = viewers + controllers + transfers + limited + blocked
                            container.addView(createDivider())
                            container.addView(createTextLine(this, getString(2131821326)))
                            val entries = listOf(
                                Pair(getString(2131821321), viewers),
                                Pair(getString(2131821323), controllers),
                                Pair(getString(2131821324), transfers),
                                Pair(getString(2131821322), limited),
                                Pair(getString(2131821325), blocked),
                            )
                            for ((label, count) in entries) {
                                container.addView(createDivider())
                                // Each share is count over the breakdown total; e.g. 3 viewers out
                                // of 4 give 75%.
                                val share = count * 100.0f / total
                                val subtitle = count.toString() + "" + share.roundToInt() + "%"
                                val percent = share.roundToInt().coerceIn(0, 100)
                                container.addView(createUsageRow(this, UsageRow(label, subtitle, percent, null)))
                            }
                        }
                    }
                }
            }

            val recentBinding = statsBinding
            if (recentBinding != null) {
                val container: ViewGroup = recentBinding.recentContainer
                container.removeAllViews()
                val rows: List<RecentRow>
                if (hostList.isNotEmpty()) {
                    // The first four hosts in the order of the nested NodeSortComparator become
                    // the recent rows.
                    rows = hostList.sortedWith(NodeSortComparator(NodeSortComparator(this, emptySet<String>(), 2), this, 4)).take(4).map { host ->
                        var title = host.title
                        if (title.isBlank()) {
                            title = host.identity ?: getString(2131821470)
                        }
                        val subtitle = listOf(getStatusLabel(host), getHostTypeLabel(host), getHostRouteLabel(host))
                            .joinToString("")
                        RecentRow(title, subtitle, host)
                    }
                } else {
                    // Without hosts, up to three profiles plus an optional pending line are
                    // listed, capped at four rows.
                    val recent = ArrayList<RecentRow>()
                    for (profile in profiles.take(3)) {
                        var displayName = profile.displayName.orEmpty()
                        if (displayName.isBlank()) {
                            displayName = getString(2131821470)
                        }
                        val subtitle = listOf(getString(2131821026), describeProfileTarget(this, profile))
                            .joinToString("")
                        recent.add(RecentRow(displayName, subtitle, null))
                    }
                    if (pendingCount > 0) {
                        val title = getString(2131821301)
                        val suffix = getString(2131821208).lowercase(Locale.ROOT)
                        recent.add(RecentRow(title, "$pendingCount $suffix", null))
                    }
                    rows = recent.take(4)
                }

                if (rows.isEmpty()) {
                    container.addView(createTextLine(this, getString(2131821319)))
                } else {
                    rows.forEachIndexed { index, row ->
                        val layout = LinearLayout(this)
                        layout.orientation = 1
                        layout.setPadding(0, dpToPx(2), 0, dpToPx(2))
                        if (row.host != null) {
                            layout.isClickable = true
                            layout.isFocusable = true
                            // Host rows select their host on click, the same way usage rows do.
                            layout.setOnClickListener { row.host?.let { selectHost(it, true) } }
                        }
                        val titleView = TextView(layout.context)
                        titleView.text = row.title
                        titleView.setTextColor(titleView.context.getColor(2131034911))
                        titleView.textSize = 14.0f
                        titleView.setTypeface(titleView.typeface, 1)
                        layout.addView(titleView)
                        val subtitleView = TextView(layout.context)
                        subtitleView.text = row.meta
                        subtitleView.setTextColor(subtitleView.context.getColor(2131034910))
                        subtitleView.textSize = 12.0f
                        subtitleView.setPadding(0, dpToPx(4), 0, 0)
                        layout.addView(subtitleView)
                        container.addView(layout)
                        if (index < rows.lastIndex) {
                            container.addView(createDivider())
                        }
                    }
                }
            }
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun compareNullable(first: Comparable<*>?, second: Comparable<*>?): Int {
            // Identical references, including two nulls, give 0 without calling compareTo.
            if (first === second) return 0
            // Null sorts before any value.
            if (first == null) return -1
            if (second == null) return 1
            // Values of different types throw ClassCastException from compareTo.
            return (first as Comparable<Any>).compareTo(second)
        }

        // Writes one unmasked WebSocket frame with the FIN bit set
        @JvmStatic
        @Throws(IOException::class)
        fun writeWebSocketFrame(output: OutputStream, opcode: Int, payload: ByteArray) {
            // 0x80 sets FIN, so each payload goes out as a single final frame.
            output.write(opcode or 0x80)
            val length = payload.size
            // Lengths under 126 fit the second byte; up to 65535 use 126 plus a 16-bit big-endian
            // length, e.g. 300 writes 126, 0x01, 0x2C; larger ones use 127 plus 64-bit big-endian.
            if (length < 126) {
                output.write(length)
            } else if (length < 65536) {
                output.write(126)
                output.write((length shr 8) and 0xff)
                output.write(length and 0xff)
            } else {
                output.write(127)
                val longLength = length.toLong()
                for (shift in 7 downTo 0) {
                    output.write(((longLength shr (shift * 8)) and 0xffL).toInt())
                }
            }
            // An empty payload writes only the two header bytes.
            if (payload.isNotEmpty()) {
                output.write(payload)
            }
        }

        @JvmStatic
        fun MainActivity.openProfile(profile: ConnectionProfile) {
            // Relay profiles run OkHttpSetupJob on IO and return without marking the profile
            // connected or setting the connecting state.
            if (profile.isRelayProfile) {
                lifecycleScope.launch(Dispatchers.IO) { OkHttpSetupJob(profile, this@openProfile).run() }
                return
            }
            // Other profiles are marked connected and put into the connecting state before the
            // target is chosen and the remote activity starts.
            profileManager.markConnected(profile.id)
            setConnecting(true)
            connectProfile(profile)
        }

        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            // toIndex equal to size passes, since it is an exclusive end.
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        @JvmStatic
        fun MainActivity.hostWeight(host: CloudHostSummary): Int {
            val safeConnectedDevices = host.connectedDevicesCount.coerceAtLeast(0)
            val safeLinkCount = host.linkCount.coerceAtLeast(0)
            val safePendingRequests = host.pendingPairRequestsCount.coerceAtLeast(0)
            val safeBlockedConsumers = host.blockedConsumersCount.coerceAtLeast(0)
            val safeLimitedConsumers = host.limitedConsumersCount.coerceAtLeast(0)
            val wakeBonus = if (host.wakeCapable) 1 else 0
            // Zombies weigh 1; otherwise hasStatusKey is checked first, so a host that is also
            // ready gets 3, not 4.
            val baseWeight = if (!MainActivity.isZombieHost(host)) {
                when {
                    MainActivity.hasStatusKey(host) -> 3
                    MainActivity.isReadyHost(host) -> 4
                    else -> 1
                }
            } else 1
            // Each bonus is capped, so a host weighs between 1 and 19; e.g. a ready host with 1
            // device, 2 links, both targets and wake capable gives 4 + 2 + 2 + 2 + 1 = 11.
            val sessionBonus = (safeConnectedDevices * 2).coerceAtMost(4)
            val topologyBonus = safeLinkCount.coerceAtMost(3)
            val reviewBonus = safePendingRequests.coerceAtMost(2)
            val blockedBonus = safeBlockedConsumers.coerceAtMost(2)
            val limitedBonus = safeLimitedConsumers.coerceAtMost(1)
            val targetBonus = listOf(host.directTarget, host.relayTarget).count {
                !it.isNullOrBlank()
            }
            val totalWeight = baseWeight + sessionBonus + topologyBonus + reviewBonus +
                blockedBonus + limitedBonus + targetBonus + wakeBonus

            return totalWeight
        }

        @JvmStatic
        fun MainActivity.buildUrlCandidates(rawUrl: String): List<String> {
            val clean = rawUrl.trim()
                .substringBefore("?")
                .trim()
            // Blank input after trimming and dropping the query gives no candidates.
            if (clean.isEmpty()) return emptyList()

            return (
                if (!clean.startsWith("http://") &&
                    !clean.startsWith("https://") &&
                    !clean.startsWith("") &&
                    !clean.startsWith("")
                ) {
                    // A bare host yields https before http, and distinct removes any duplicate.
                    listOf(
                        "https://$clean",
                        "http://$clean",
                    )
                } else {
                    singletonListOf(normalizeUrl(clean))
                }
                ).distinct()
        }

        @JvmStatic
        fun MainActivity.currentHost(): CloudHostSummary? {
            // Lookup order: the stored host list first, then selectedHost if its name matches,
            // then the device's zombie entry from AppHelpers.
            val currentHostIdLocal = currentHostId ?: return null
            findHostInList(currentHostIdLocal, hostList)?.let { return it }
            selectedHost?.takeIf { MainActivity.hostDisplayName(it) == currentHostIdLocal }?.let { return it }
            return AppHelpers.createZombieHost(this)?.takeIf { MainActivity.hostDisplayName(it) == currentHostIdLocal }
        }

        @JvmStatic
        fun formatDuration(minutes: Long): String {
            // Zero or negative minutes return an empty string.
            if (minutes <= 0L) return ""
            // Splits into whole hours and leftover minutes; e.g. 125 gives 2 and 5, and an exact
            // 120 uses only the hours.
            val hours = minutes / 60L
            val remaining = minutes % 60L
            return when {
                hours <= 0L -> "${remaining}"
                remaining == 0L -> "${hours}"
                else -> "${hours}${remaining}"
            }
        }

        @JvmStatic
        fun describeProfileTarget(context: Context, profile: ConnectionProfile): String {
            val target = profile.serverUrl
                .removePrefix("http://")
                .removePrefix("https://")
                .removePrefix("")
                .removePrefix("")
            // Non-relay profiles show the target with its scheme removed.
            if (!profile.isRelayProfile) return target
            val relayHost = target.substringBefore("/relay/")
            val relayRoomId = profile.relayRoomId
            // Relay profiles show the host before "/relay/" and the first eight characters of the
            // room id, or a fallback string when there is none.
            val roomLabel = relayRoomId?.take(8) ?: context.getString(2131820737)
            return context.getString(2131821472, relayHost, roomLabel)
        }

        @JvmStatic
        fun elementOrNull(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            // Looking up a key in a single element returns that element when the key matches and
            // null otherwise.
            return if (element.key != key) null else element
        }

    }
}
