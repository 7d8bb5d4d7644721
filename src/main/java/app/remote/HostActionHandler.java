/*
 * Dispatches MainActivity callbacks by caseId, so one Function1 class serves fifteen lambdas, each
 * case casting its argument to the type that case expects. Most cases forward to an activity or
 * helper method: describing or selecting a host, saving a discovered host, opening, editing or
 * removing a profile, updating or filtering the host list, or storing the active OkHttp call. Case
 * 4 handles a tapped hero-map node: it resolves the matching saved profile and cloud host,
 * highlights the node on the map, and builds a bottom sheet with badges, request and link cards
 * and action buttons. Case 9 starts a Wake-on-LAN probe only while on Wi-Fi.
 */
package app.remote;

import app.util.UiUtils;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.lifecycle.LifecycleOwnerKt;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AppHelpers;
import app.ui.binding.HomeBinding;
import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;
import com.brivaza.app.PulsoHeroMapView;
import com.brivaza.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

/**
 * Each instance keeps one caseId fixed at construction; invoke casts its argument to that case's
 * type, so passing the wrong kind of object raises ClassCastException.
 */
public final class HostActionHandler implements Function1 {
    public final MainActivity activity;
    /**
     * Values 0 to 13 pick a case; any other value falls to the default, which saves a
     * DiscoveredHost.
     */
    public final int caseId;

    public HostActionHandler(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.caseId) {
            case 0:
                // Describes the host after a Kotlin null check on the argument, and returns
                // describeHost's result as the lambda's value.
                CloudHostSummary describedHost = (CloudHostSummary) obj;
                MainActivity.Companion companion = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(describedHost, "it");
                return mainActivity.describeHost(describedHost);
            case 1:
                // Same as case 0 but without the null check, so a null argument reaches
                // describeHost directly.
                CloudHostSummary listedHost = (CloudHostSummary) obj;
                MainActivity.Companion listCompanion = MainActivity.Companion;
                return mainActivity.describeHost(listedHost);
            case 2:
                // Stores the call on the activity and returns Unit; no call is started or
                // cancelled here.
                mainActivity.activeCall = (Call) obj;
                return unit;
            case 3:
                CloudAlertSummary cloudAlertSummary = (CloudAlertSummary) obj;
                Intrinsics.checkNotNullParameter(cloudAlertSummary, "it");
                // Returns whatever findHostForAlert yields for the alert, not Unit.
                return AppHelpers.findHostForAlert(mainActivity, cloudAlertSummary);
            case 4:
                HeroNode heroNode = (HeroNode) obj;
                Intrinsics.checkNotNullParameter(heroNode, "node");
                // The haptic tick fires before any lookup, so the tap is acknowledged even when no
                // host or profile is found.
                MainActivity.performHapticTick(mainActivity);
                String nodeId = heroNode.nodeId;
                // Picks the first saved profile whose id, as a string, equals the node id;
                // connectionProfile stays null when none match.
                Iterator profileIterator = mainActivity.getProfileManager().getProfiles().iterator();
                Object matchedProfile;
                while (true) {
                    if (!profileIterator.hasNext()) {
                        matchedProfile = null;
                        break;
                    }
                    matchedProfile = profileIterator.next();
                    if (Intrinsics.areEqual(((ConnectionProfile) matchedProfile).getId().toString(), nodeId)) {
                        break;
                    }
                }
                ConnectionProfile connectionProfile = (ConnectionProfile) matchedProfile;
                // First attempt: the first listed host whose display name equals the node id.
                Iterator<CloudHostSummary> hostIterator = mainActivity.hostList.iterator();
                CloudHostSummary host;
                while (true) {
                    if (hostIterator.hasNext()) {
                        host = hostIterator.next();
                        if (Intrinsics.areEqual(MainActivity.hostDisplayName(host), nodeId)) {
                            break;
                        }
                    } else {
                        host = null;
                        break;
                    }
                }
                // Fallbacks in order: the zombie host from createZombieHost if its display name
                // equals the node id; then, only when a profile matched, the first listed host
                // whose display name equals the profile's non-blank hostId or whose relayTarget
                // equals its non-blank relayUrl. For each candidate the hostId test runs before
                // the relay test, and host ends null if nothing matches.
                if (host == null) {
                    host = AppHelpers.createZombieHost(mainActivity);
                    if (host == null || !Intrinsics.areEqual(MainActivity.hostDisplayName(host), nodeId)) {
                        host = null;
                    }
                    if (host == null && connectionProfile != null) {
                        Iterator<CloudHostSummary> fallbackIterator = mainActivity.hostList.iterator();
                        while (true) {
                            if (fallbackIterator.hasNext()) {
                                CloudHostSummary candidate = fallbackIterator.next();
                                String hostId = connectionProfile.getHostId();
                                if (hostId != null && !StringsKt.isBlank(hostId) && Intrinsics.areEqual(MainActivity.hostDisplayName(candidate), connectionProfile.getHostId())) {
                                    host = candidate;
                                    break;
                                }
                                String relayUrl = connectionProfile.getRelayUrl();
                                if (relayUrl != null && !StringsKt.isBlank(relayUrl) && Intrinsics.areEqual(candidate.relayTarget, connectionProfile.getRelayUrl())) {
                                    host = candidate;
                                    break;
                                }
                            } else {
                                host = null;
                                break;
                            }
                        }
                    }
                }
                BottomSheetDialog confirmDialog = new BottomSheetDialog(mainActivity);
                HomeBinding homeBinding = mainActivity.homeBinding;
                // The map highlight changes only when a home binding exists, and invalidate runs
                // only when the selection actually changes, so tapping the same node again forces
                // no redraw.
                if (homeBinding != null) {
                    PulsoHeroMapView pulsoHeroMapView = homeBinding.heroMap;
                    if (!Intrinsics.areEqual(pulsoHeroMapView.selectedNodeId, nodeId)) {
                        pulsoHeroMapView.selectedNodeId = nodeId;
                        pulsoHeroMapView.invalidate();
                    }
                }
                confirmDialog.setOnDismissListener(new MainDismissListener(mainActivity, 1));
                // The cached policy snapshot is used only when its nodeId equals this host's
                // display name; otherwise it is dropped, which removes the count badges, request
                // and link cards and the agent button further down.
                CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot = mainActivity.activeDetail;
                if (host == null || cloudNodePoliciesSnapshot == null || !cloudNodePoliciesSnapshot.nodeId.equals(MainActivity.hostDisplayName(host))) {
                    cloudNodePoliciesSnapshot = null;
                }
                List emptyList = CollectionsKt.emptyList();
                // A missing host, a missing snapshot or a zombie host gives an empty agent list
                // instead of calling filterOtherHosts.
                List filterOtherHosts = (host == null || cloudNodePoliciesSnapshot == null || MainActivity.isZombieHost(host)) ? emptyList : mainActivity.filterOtherHosts(host, cloudNodePoliciesSnapshot);
                List pendingRequests;
                if (host != null && cloudNodePoliciesSnapshot != null && !MainActivity.isZombieHost(host)) {
                    // Pending requests that still offer at least one action
                    ArrayList actionableRequests = new ArrayList<>();
                    Iterator requestIterator = cloudNodePoliciesSnapshot.linkRequests.iterator();
                    while (requestIterator.hasNext()) {
                        Object next = requestIterator.next();
                        NodeLinkRequestItem request = (NodeLinkRequestItem) next;
                        // Keeps requests in state pending that allow accepting, rejecting or
                        // blocking: a pending request that can only be blocked is kept, while an
                        // accepted one, or a pending one with no allowed action, is dropped. Only
                        // the first two survive the take.
                        if (request.state.equals("pending") && (request.canAccept || request.canReject || request.canBlock)) {
                            actionableRequests.add(next);
                        }
                    }
                    pendingRequests = CollectionsKt.take(actionableRequests, 2);
                } else {
                    pendingRequests = emptyList;
                }
                // At most the first two links are shown; the card title below can still report a
                // larger total.
                List nodeLinks = (host == null || cloudNodePoliciesSnapshot == null || MainActivity.isZombieHost(host)) ? emptyList : CollectionsKt.take(cloudNodePoliciesSnapshot.links, 2);
                CloudHostSummary selectedHost = RemoteHostUi.getPinnedHost(mainActivity);
                String selectedHostName = selectedHost != null ? MainActivity.hostDisplayName(selectedHost) : null;
                // The node counts as the pinned host when both display names match, and only then
                // is the activity's resolved action consulted.
                boolean isSelectedHost = host != null && selectedHost != null && Intrinsics.areEqual(MainActivity.hostDisplayName(selectedHost), MainActivity.hostDisplayName(host));
                NodeAction resolveAction = isSelectedHost ? AppHelpers.resolveAction(mainActivity) : null;
                String localOrigin;
                if (host != null) {
                    String origin = mainActivity.resolveOrigin(host);
                    // A local origin is offered only if it is non-null and non-blank and
                    // matchesLocalNetwork accepts the host; otherwise it becomes null and no local
                    // button appears.
                    localOrigin = origin == null || !mainActivity.matchesLocalNetwork(host) || StringsKt.isBlank(origin) ? null : origin;
                } else {
                    localOrigin = null;
                }
                String relayTarget = host != null ? host.relayTarget : null;
                // A blank relay target is treated like a missing one.
                if (relayTarget == null || StringsKt.isBlank(relayTarget)) {
                    relayTarget = null;
                }
                // Non-selected hosts reachable directly or over the relay offer route choices instead of one action
                boolean showsRouteChoices = host != null && !MainActivity.isZombieHost(host) && !isSelectedHost && (localOrigin != null || relayTarget != null);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                // Orientation 1 is vertical; the padding is 20, 18, 20 and 24 dp for left, top,
                // right and bottom.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(mainActivity.dpToPx(20), mainActivity.dpToPx(18), mainActivity.dpToPx(20), mainActivity.dpToPx(24));
                TextView textView = new TextView(linearLayout.getContext());
                String title = heroNode.label;
                // A blank node label falls back to the generic overlay title.
                if (StringsKt.isBlank(title)) {
                    title = mainActivity.getString(R.string.node_overlay_fallback_title);
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                }
                textView.setText(title);
                textView.setTextColor(textView.getContext().getColor(R.color.ink));
                textView.setTextSize(18.0f);
                // Style 1 is bold.
                textView.setTypeface(textView.getTypeface(), 1);
                linearLayout.addView(textView);
                TextView heroSubtitle = new TextView(linearLayout.getContext());
                // The subtitle joins the state label, the host's availability if non-blank, and
                // the profile's display name if non-blank and different from the node label,
                // separated by a middle dot; parts online, idle and Desk read online · idle ·
                // Desk. A limit of -1 means nothing is truncated.
                ArrayList subtitleParts = new ArrayList();
                subtitleParts.add(mainActivity.stateLabel(heroNode.state));
                if (host != null) {
                    String availability = host.availability;
                    if (availability != null) {
                        if (StringsKt.isBlank(availability)) {
                            availability = null;
                        }
                        if (availability != null) {
                            subtitleParts.add(availability);
                        }
                    }
                }
                if (connectionProfile != null) {
                    String displayName = connectionProfile.getDisplayName();
                    if (displayName != null) {
                        if (StringsKt.isBlank(displayName) || displayName.equals(heroNode.label)) {
                            displayName = null;
                        }
                        if (displayName != null) {
                            subtitleParts.add(displayName);
                        }
                    }
                }
                heroSubtitle.setText(CollectionsKt.joinToString(subtitleParts, " · ", "", "", -1, "...", null));
                heroSubtitle.setTextColor(heroSubtitle.getContext().getColor(R.color.ink_soft));
                heroSubtitle.setTextSize(12.0f);
                heroSubtitle.setPadding(0, mainActivity.dpToPx(6), 0, 0);
                linearLayout.addView(heroSubtitle);
                LinearLayout stateBadgeRow = new LinearLayout(linearLayout.getContext());
                // Orientation 0 is horizontal, so the badges sit in one row.
                stateBadgeRow.setOrientation(0);
                stateBadgeRow.setPadding(0, mainActivity.dpToPx(12), 0, 0);
                stateBadgeRow.addView(mainActivity.createBadge(mainActivity.stateLabel(heroNode.state), false));
                // A zombie host shows the Zombi badge instead of the reachable badge, never both;
                // reachability is checked against the pinned host's name, which may be null.
                if (host != null) {
                    if (MainActivity.isZombieHost(host)) {
                        stateBadgeRow.addView(mainActivity.createBadge("Zombi", true));
                    } else if (MainActivity.isReachableFrom(host, selectedHostName)) {
                        stateBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.label_reachable), false));
                    }
                }
                // The saved badge appears whenever a profile matched, even when no host was found.
                if (connectionProfile != null) {
                    stateBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.label_saved), false));
                }
                linearLayout.addView(stateBadgeRow);
                if (cloudNodePoliciesSnapshot != null) {
                    LinearLayout countBadgeRow = new LinearLayout(linearLayout.getContext());
                    countBadgeRow.setOrientation(0);
                    countBadgeRow.setPadding(0, mainActivity.dpToPx(10), 0, 0);
                    int policyCount = cloudNodePoliciesSnapshot.summary.storedOverrides;
                    if (policyCount > 0) {
                        countBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.badge_policies, Integer.valueOf(policyCount)), false));
                    }
                    int requestCount = cloudNodePoliciesSnapshot.linkRequestSummary.pending;
                    if (requestCount > 0) {
                        countBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.badge_requests, Integer.valueOf(requestCount)), false));
                    }
                    int linkTotal = cloudNodePoliciesSnapshot.linkSummary.total;
                    if (linkTotal > 0) {
                        countBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.badge_links, Integer.valueOf(linkTotal)), false));
                    }
                    if (!filterOtherHosts.isEmpty()) {
                        countBadgeRow.addView(mainActivity.createBadge(mainActivity.getString(R.string.badge_agents, Integer.valueOf(filterOtherHosts.size())), false));
                    }
                    // Each count badge is added only for a positive count, and the row is set to
                    // GONE (8) when none were added, otherwise VISIBLE (0).
                    countBadgeRow.setVisibility(countBadgeRow.getChildCount() > 0 ? 0 : 8);
                    linearLayout.addView(countBadgeRow);
                }
                // The card header counts the trimmed list, so it shows at most two even when the
                // snapshot reports more pending requests.
                if (host != null && !pendingRequests.isEmpty()) {
                    linearLayout.addView(mainActivity.createCard(mainActivity.getString(R.string.activity_requests_title_format), mainActivity.getString(R.string.badge_requests, Integer.valueOf(pendingRequests.size())), new ItemRowBuilder(pendingRequests, mainActivity, host, linearLayout, confirmDialog, 0)));
                }
                if (host != null && !nodeLinks.isEmpty()) {
                    // The link count is the larger of the shown links and the summary total: 2
                    // shown links with a total of 5 gives 5, while a total of 1 gives 2.
                    int linkCount;
                    if (cloudNodePoliciesSnapshot != null) {
                        CloudNodeLinkSummary cloudNodeLinkSummary = cloudNodePoliciesSnapshot.linkSummary;
                        if (cloudNodeLinkSummary != null) {
                            linkCount = nodeLinks.size();
                            int total = cloudNodeLinkSummary.total;
                            if (total >= linkCount) {
                                linkCount = total;
                            }
                        } else {
                            linkCount = nodeLinks.size();
                        }
                    } else {
                        linkCount = nodeLinks.size();
                    }
                    linearLayout.addView(mainActivity.createCard(mainActivity.getString(R.string.section_active_links_format, Integer.valueOf(linkCount)), mainActivity.getString(2131821157), new ItemRowBuilder(nodeLinks, mainActivity, host, linearLayout, confirmDialog, 1)));
                }
                LinearLayout heroActionRow = new LinearLayout(linearLayout.getContext());
                heroActionRow.setOrientation(0);
                heroActionRow.setPadding(0, mainActivity.dpToPx(16), 0, 0);
                NodeAction openAction = NodeAction.OPEN_NODE;
                NodeAction promoteAction = NodeAction.PROMOTE_NODE;
                // Precedence: a zombie host gets PROMOTE_NODE; route choices leave no single
                // action; the pinned host uses its resolved action when there is one; any other
                // host gets OPEN_NODE; with no host the action is null.
                NodeAction resolution = (host != null && MainActivity.isZombieHost(host)) ? promoteAction : showsRouteChoices ? null : (host != null && resolveAction != null) ? resolveAction : host != null ? openAction : null;
                String actionLabel;
                // With no action the label is the saved label when a profile matched and the
                // choose-node text otherwise; STOP has its own label, and any other resolved
                // action uses the now label.
                if (resolution == null) {
                    if (connectionProfile != null) {
                        actionLabel = mainActivity.getString(R.string.label_saved);
                    } else {
                        actionLabel = mainActivity.getString(R.string.action_choose_node);
                    }
                } else if (resolution == openAction) {
                    actionLabel = mainActivity.getString(R.string.action_open_node);
                } else if (resolution == promoteAction) {
                    actionLabel = mainActivity.getString(2131821231);
                } else if (resolution == NodeAction.STOP) {
                    actionLabel = mainActivity.getString(R.string.action_stop_on_node);
                } else {
                    actionLabel = mainActivity.getString(R.string.action_now);
                }
                Intrinsics.checkNotNull(actionLabel);
                if (!showsRouteChoices) {
                    // Only STOP builds the badge with the same true flag as the Zombi badge; the
                    // listener receives the action, host and profile as they are, and any of them
                    // may be null.
                    View actionBadge = mainActivity.createBadge(actionLabel, resolution == NodeAction.STOP);
                    actionBadge.setOnClickListener(new NodeActionClickListener(mainActivity, resolution, confirmDialog, host, connectionProfile, 0));
                    heroActionRow.addView(actionBadge);
                } else if (host != null) {
                    if (localOrigin != null) {
                        View localButton = UiUtils.actionButton(mainActivity, R.string.action_local_timate, "getString(...)", false);
                        localButton.setOnClickListener(new ShowActionListener(mainActivity, confirmDialog, host, localOrigin));
                        heroActionRow.addView(localButton);
                    }
                    if (relayTarget != null) {
                        View relayButton = UiUtils.actionButton(mainActivity, R.string.action_relay, "getString(...)", false);
                        relayButton.setOnClickListener(new ShowActionListener(mainActivity, host, confirmDialog, relayTarget));
                        heroActionRow.addView(relayButton);
                    }
                }
                // The pinned host also gets a now button unless its resolved action is open or
                // promote; a null resolved action passes this test too.
                if (isSelectedHost && resolveAction != openAction && resolveAction != promoteAction) {
                    View nowButton = UiUtils.actionButton(mainActivity, R.string.action_now, "getString(...)", false);
                    nowButton.setOnClickListener(new ItemActionListener(mainActivity, confirmDialog, host, 0));
                    heroActionRow.addView(nowButton);
                }
                if (host != null && cloudNodePoliciesSnapshot != null && !MainActivity.isZombieHost(host)) {
                    TextView agentButton = UiUtils.actionButton(mainActivity, R.string.action_agent_visible, "getString(...)", false);
                    // With no other agents the button stays visible but is disabled and dimmed to
                    // 0.56 alpha; the xor with true is a plain negation.
                    agentButton.setEnabled(!filterOtherHosts.isEmpty());
                    agentButton.setAlpha(filterOtherHosts.isEmpty() ^ true ? 1.0f : 0.56f);
                    agentButton.setOnClickListener(new NodeActionClickListener(mainActivity, host, cloudNodePoliciesSnapshot, linearLayout, confirmDialog));
                    heroActionRow.addView(agentButton);
                }
                // Close is added last in every branch, after any action buttons.
                View closeButton = UiUtils.actionButton(mainActivity, R.string.action_close, "getString(...)", true);
                closeButton.setOnClickListener(new DismissClickListener(confirmDialog, 0));
                heroActionRow.addView(closeButton);
                linearLayout.addView(heroActionRow);
                // Content is set only once the whole layout is assembled, then the sheet is shown
                // and the case returns Unit.
                confirmDialog.setContentView(linearLayout);
                confirmDialog.show();
                return unit;
            case 5:
                DiscoveredHost discoveredHost = (DiscoveredHost) obj;
                Intrinsics.checkNotNullParameter(discoveredHost, "host");
                // Case 5 and the default case save the discovered host in the same way.
                mainActivity.saveHost(discoveredHost);
                return unit;
            case 6:
                ConnectionProfile profileToOpen = (ConnectionProfile) obj;
                Intrinsics.checkNotNullParameter(profileToOpen, "profile");
                RemoteHostUi.openProfile(mainActivity, profileToOpen);
                return unit;
            case 7:
                ConnectionProfile profileToEdit = (ConnectionProfile) obj;
                Intrinsics.checkNotNullParameter(profileToEdit, "profile");
                RemoteHostUi.showProfileDialog(mainActivity, profileToEdit);
                return unit;
            case 8:
                ConnectionProfile profileToRemove = (ConnectionProfile) obj;
                Intrinsics.checkNotNullParameter(profileToRemove, "profile");
                Intrinsics.checkNotNullParameter(mainActivity, "<this>");
                // Removal happens only from the positive button's listener; the cancel button has
                // no listener, so it just closes the dialog.
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity, 2131886776);
                alertDialogBuilder.setTitle(R.string.remove_host_title);
                alertDialogBuilder.setMessage(mainActivity.getString(R.string.remove_host_message));
                alertDialogBuilder.setPositiveButton(R.string.remove_host_action, new ProfileClickListener2(mainActivity, profileToRemove, 0));
                alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
                alertDialogBuilder.show();
                return unit;
            case 9:
                ConnectionProfile profileToWake = (ConnectionProfile) obj;
                Intrinsics.checkNotNullParameter(profileToWake, "profile");
                Intrinsics.checkNotNullParameter(mainActivity, "<this>");
                String mac = profileToWake.getMac();
                // Without a MAC address nothing happens and no message is shown.
                if (mac != null) {
                    kotlin.text.Regex macPattern = WakeOnLan.macPattern;
                    Object systemService = mainActivity.getSystemService("connectivity");
                    boolean wifiConnected = false;
                    // Any missing step, whether no connectivity service, no active network or no
                    // capabilities, leaves wifiConnected false.
                    ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                    if (connectivityManager != null) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            if (networkCapabilities != null) {
                                // Transport 1 is Wi-Fi; cellular or any other transport counts as
                                // not connected.
                                wifiConnected = networkCapabilities.hasTransport(1);
                            }
                        }
                    }
                    if (!wifiConnected) {
                        // When not on Wi-Fi, a toast explains the requirement and no probe is
                        // launched.
                        UiUtils.showToast(mainActivity, R.string.wol_wifi_needed, mainActivity, 1);
                    } else {
                        // The probe runs on the IO dispatcher inside the activity's lifecycle
                        // scope, so it is cancelled when the activity is destroyed.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ServerProbeCoroutine(mainActivity, mac, profileToWake, null));
                    }
                }
                return unit;
            case 10:
                CloudHostSummary hostToSelect = (CloudHostSummary) obj;
                Intrinsics.checkNotNullParameter(hostToSelect, "host");
                MainActivity.Companion selectCompanion = MainActivity.Companion;
                // Cases 10 and 11 are identical: both select the host with the flag set to false.
                mainActivity.selectHost(hostToSelect, false);
                return unit;
            case 11:
                CloudHostSummary listedHostToSelect = (CloudHostSummary) obj;
                Intrinsics.checkNotNullParameter(listedHostToSelect, "host");
                MainActivity.Companion listSelectCompanion = MainActivity.Companion;
                mainActivity.selectHost(listedHostToSelect, false);
                return unit;
            case 12:
                List hosts = (List) obj;
                Intrinsics.checkNotNullParameter(hosts, "hosts");
                RemoteHostUi.updateConnectionList(mainActivity, hosts);
                return unit;
            case 13:
                CharSequence charSequence = (CharSequence) obj;
                // A null text becomes an empty query.
                String query = charSequence != null ? charSequence.toString() : null;
                if (query == null) {
                    query = "";
                }
                mainActivity.getClass();
                // The query is stored before the list is rebuilt from the current error and hosts.
                mainActivity.pendingQuery = query;
                RemoteHostUi.refreshHostList(mainActivity, mainActivity.hostListError, mainActivity.hostList);
                return unit;
            default:
                DiscoveredHost hostToSave = (DiscoveredHost) obj;
                Intrinsics.checkNotNullParameter(hostToSave, "host");
                mainActivity.saveHost(hostToSave);
                return unit;
        }
    }
}
