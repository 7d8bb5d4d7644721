/*
 * Static helpers used by the main activity: they normalize and apply theme, language and quality
 * preferences, derive a device id, and build the main screen's host panels, alert sheet and
 * confirm dialogs. Host lookups share one persisted identity record read through getHostIdentity,
 * which also creates and saves missing ids, so every lookup can write preferences. Host resolution
 * falls through in a set order: a listed host matched by cloud id or fingerprint, then an offline
 * placeholder built from the stored cloud id, then a zombie placeholder. The alert sheet and
 * session action both start from that resolution, so changing it changes what they show and do.
 */
package app.ui;

import app.util.UiUtils;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlin.text.Charsets;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import kotlin.NoWhenBranchMatchedException;

import androidx.core.os.LocaleListCompat;












import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import app.remote.AuthSession;
import app.remote.CardBuilder;
import app.remote.CloudAlertSummary;
import app.remote.CloudAlertTargetSummary;
import app.remote.CloudDetailCardBuilder;
import app.remote.CloudHostSummary;
import app.remote.CloudNodeActivityEvent;
import app.remote.CloudNodePoliciesSnapshot;
import app.remote.ConfirmDialogListener;
import app.remote.DeviceIdentity;
import app.remote.DismissClickListener;
import app.remote.DismissDialogAction;
import app.remote.HostActionHandler;
import app.remote.ItemActionListener;
import app.remote.MenuActionListener;
import app.remote.NodeAction;
import app.remote.NodeLinkRequestItem;
import app.remote.NotificationClickListener;
import app.remote.RemoteHostUi;
import app.remote.SecurePrefs;
import app.remote.SettingsSection;
import app.remote.StringMapper;
import app.remote.TokenActionListener;

import app.ui.binding.DashboardViews;

import com.brivaza.app.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.appcompat.app.AppCompatDelegate;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;



import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;



import kotlin.jvm.internal.Intrinsics;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the app: theme, language and quality preferences, device identity, deep links,
 * and the host panels, alerts and dialogs of the main screen.
 */
public abstract class AppHelpers {
    /** kotlin.Result's check for Kotlin code that cannot reach it: throws the failure a raw result holds. */
    public static void throwOnFailure(Object value) {
        ResultKt.throwOnFailure(value);
    }

    /**
     * True for any non-zero input type; an EditText whose input type is 0 counts as having none.
     */
    public static boolean hasInputType(EditText editText) {
        return editText.getInputType() != 0;
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
     * it is without being declared or wrapped; the RuntimeException return type only lets callers
     * write "throw rethrowUnchecked(t)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Alpha is clamped to 0..1 before scaling and rounding, so 0.5 gives 128 (127.5 rounded), 1.7
     * gives 255 and -1 gives 0; the red, green and blue parts of the color are kept.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(MathKt.roundToInt(RangesKt.coerceIn(alpha, 0.0F, 1.0F) * 255.0F), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Stores the connection fields on the activity first, blanks becoming null, then shows the
     * node list, selects the host without its second flag, applies the section, and finally moves
     * focus, so the focus target exists before focusMainSection runs.
     */
    public static final void showSectionPanel(MainActivity activity, CloudHostSummary host, SettingsSection section, String str, String accessTokenText, String hostIdText) {
        activity.baseUrl = nullIfBlank(str);
        activity.accessToken = nullIfBlank(accessTokenText);
        activity.currentHostId = nullIfBlank(hostIdText);
        activity.openedNodeId = MainActivity.getNodeId(host);
        activity.showNodes(true, true);
        activity.selectHost(host, false);
        activity.applySection(section);
        // Ordinals 0 to 3 each pick one section view from the binding; any other ordinal throws
        // NoWhenBranchMatchedException.
        int ordinal = section.ordinal();
        View focusTarget;
        if (ordinal == 0) {
            DashboardViews binding = activity.dashboardViews;
            focusTarget = binding != null ? binding.notificationsSection : null;
        } else if (ordinal == 1) {
            DashboardViews binding = activity.dashboardViews;
            focusTarget = binding != null ? binding.sessionsSection : null;
        } else if (ordinal == 2) {
            DashboardViews binding = activity.dashboardViews;
            focusTarget = binding != null ? binding.networkSection : null;
        } else if (ordinal == 3) {
            DashboardViews binding = activity.dashboardViews;
            focusTarget = binding != null ? binding.policiesSection : null;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // When the binding is missing or the section view is null, focus falls back to the
        // subscription card, then the hosts container, then the summary card; if the binding
        // itself is null the target stays null.
        if (focusTarget == null) {
            DashboardViews binding = activity.dashboardViews;
            ViewGroup container = binding != null ? binding.subscriptionCard : null;
            if (container == null) {
                container = binding != null ? binding.hostsContainer : null;
                if (container == null) {
                    focusTarget = binding != null ? binding.summaryCard : null;
                } else {
                    focusTarget = container;
                }
            } else {
                focusTarget = container;
            }
        }
        activity.focusMainSection(focusTarget);
    }

    /**
     * Reads the stored quality (default "auto") and normalizes it, so a stored value outside the
     * known set also reads back as "auto".
     */
    public static String getDefaultQuality(Context context) {
        return normalizeQuality(context.getSharedPreferences("app_quality_prefs", 0).getString("default_quality", "auto"));
    }

    /**
     * Trims and lowercases before matching: " High " gives "high", "max" or null gives "auto".
     */
    public static String normalizeQuality(String quality) {
        String lowerCase = null;
        if (quality != null) {
            lowerCase = StringsKt.trim((CharSequence) quality).toString().toLowerCase(Locale.ROOT);
        }
        if (lowerCase != null && (lowerCase.equals("low") || lowerCase.equals("medium") || lowerCase.equals("high") || lowerCase.equals("ultra"))) {
            return lowerCase;
        }
        return "auto";
    }

    /**
     * Matches by prefix on the lowercased text without trimming: "es-MX" gives "es", "EN_us" gives
     * "en", "fr", null or " es" gives "auto".
     */
    public static String normalizeLanguage(String language) {
        String normalized = "auto";
        String lowerCase;
        if (language != null) {
            lowerCase = language.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = "auto";
        }
        if (!lowerCase.equals("auto")) {
            String prefix = "es";
            if (!StringsKt.startsWith(lowerCase, "es", false)) {
                prefix = "en";
                if (!StringsKt.startsWith(lowerCase, "en", false)) {
                    return normalized;
                }
            }
            normalized = prefix;
        }
        return normalized;
    }

    /**
     * Case-insensitive: "Dark" gives "dark"; null and any value other than light or dark give
     * "system".
     */
    public static String normalizeTheme(String theme) {
        String lowerCase = theme != null ? theme.toLowerCase(Locale.ROOT) : null;
        if (Intrinsics.areEqual(lowerCase, "light")) {
            return "light";
        }
        if (Intrinsics.areEqual(lowerCase, "dark")) {
            return "dark";
        }
        return "system";
    }

    /**
     * Trims first, so "  abc " gives "abc" while null, "" and "   " all give null.
     */
    public static final String nullIfBlank(String value) {
        String trimmed = value != null ? StringsKt.trim((CharSequence) value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        return !StringsKt.isBlank(trimmed) ? trimmed : null;
    }

    /**
     * Normalizes again, so raw or already normalized values both work; "auto" clears the app
     * locales so the system list applies.
     */
    public static void applyLocale(Context context, String preference) {
        String language = normalizeLanguage(preference);
        if (language.equals("auto")) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        } else if (language.equals("es")) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("es"));
        } else if (language.equals("en")) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"));
        }
    }

    /**
     * The theme is normalized first, so any unknown value follows the system night mode.
     */
    public static void applyTheme(ContextWrapper wrapper, String preference) {
        String theme = normalizeTheme(preference);
        if (theme.equals("light")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme.equals("dark")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /**
     * The normalized value is stored with apply(), which writes in the background, and the locale
     * is applied at once without waiting for the write.
     */
    public static void setAppLanguage(Context context, String language) {
        String normalizedLanguage = normalizeLanguage(language);
        SharedPreferences.Editor editor = context.getSharedPreferences("app_language_prefs", 0).edit();
        editor.putString("language_preference", normalizedLanguage);
        editor.apply();
        applyLocale(context, normalizedLanguage);
    }

    /**
     * Any Throwable from the lookup or hashing, such as a missing SHA-256 algorithm, leaves
     * through rethrowUnchecked unchanged rather than wrapped.
     */
    public static String getDeviceId(Context context) {
        try {
            String deviceId = null;
            String androidId = null;
            try {
                // A failing settings lookup is swallowed and treated like a missing id, so the
                // install id takes over.
                androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
            } catch (Exception unused) {
            }
            if (androidId != null) {
                deviceId = StringsKt.trim((CharSequence) androidId).toString();
            }
            if (deviceId == null) {
                deviceId = "";
            }
            // Fall back to the install id when the Android id is missing or has the rejected value
            if (deviceId.length() <= 0 || deviceId.equals("9774d56d682e549c")) {
                Context applicationContext = context.getApplicationContext();
                // getHostIdentity also creates and persists the install id if none is stored yet,
                // so the fallback stays the same across calls.
                deviceId = getHostIdentity(applicationContext).installId;
            }
            // The prefixed id is hashed as UTF-8 bytes; each byte is turned into text by
            // StringMapper and joined without separators, and only the first 40 characters are
            // kept after "android-".
            String salted = UiUtils.concat("exampleapp:", deviceId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(salted.getBytes(Charsets.UTF_8));
            return "android-".concat(StringsKt.take(ArraysKt.joinToString(hash, "", "", "", -1, "...", new StringMapper(0)), 40));
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Store values are trimmed; blank host and install ids are replaced by new ones, while a blank
     * cloud host id or secret becomes null.
     */
    public static DeviceIdentity getHostIdentity(Context context) {
        SecurePrefs securePrefs = SecurePrefs.INSTANCE;
        Context applicationContext = context.getApplicationContext();
        // The preferences come from SecurePrefs with two store names passed as given.
        SharedPreferences preferences = securePrefs.getPrefs(applicationContext, "archdesk_host_identity", "brivaza_host_identity");
        String secret = null;
        String storedHostId = preferences.getString("host_id", null);
        String hostId = storedHostId != null ? StringsKt.trim((CharSequence) storedHostId).toString() : null;
        if (hostId == null) {
            hostId = "";
        }
        String storedInstallId = preferences.getString("install_id", null);
        String installId = storedInstallId != null ? StringsKt.trim((CharSequence) storedInstallId).toString() : null;
        if (installId == null) {
            installId = "";
        }
        String storedCloudHostId = preferences.getString("cloud_host_id", null);
        String cloudHostId;
        if (storedCloudHostId == null || (cloudHostId = StringsKt.trim((CharSequence) storedCloudHostId).toString()) == null || cloudHostId.length() <= 0) {
            cloudHostId = null;
        }
        String storedSecret = preferences.getString("host_secret", null);
        if (storedSecret != null) {
            String trimmedSecret = StringsKt.trim((CharSequence) storedSecret).toString();
            if (trimmedSecret != null && trimmedSecret.length() > 0) {
                secret = trimmedSecret;
            }
        }
        if (hostId.length() == 0) {
            // A random UUID with its four hyphens removed leaves 32 characters, so a new id is
            // "host_" plus 32 characters; the install id below is built the same way.
            hostId = "host_".concat(StringsKt.replace(UUID.randomUUID().toString(), "-", "", false));
        }
        if (installId.length() == 0) {
            installId = "install_".concat(StringsKt.replace(UUID.randomUUID().toString(), "-", "", false));
        }
        // Host and install ids are written back on every call, not only when new, so the first
        // generated pair is kept for later calls.
        preferences.edit().putString("host_id", hostId).putString("install_id", installId).apply();
        return new DeviceIdentity(hostId, installId, cloudHostId, secret);
    }

    /**
     * Returns null only when no listed host matches, no cloud host id is stored, and
     * createZombieHost also returns null.
     */
    public static final CloudHostSummary resolveHost(MainActivity activity) {
        CloudHostSummary host = findCurrentHost(activity);
        if (host == null) {
            String cloudHostId = getHostIdentity(activity).cloudHostId;
            if (cloudHostId != null) {
                String trimmedId = StringsKt.trim((CharSequence) cloudHostId).toString();
                if (trimmedId.length() == 0) {
                    trimmedId = null;
                }
                if (trimmedId != null) {
                    String model = Build.MODEL;
                    // A null or blank device model falls back to "Android"; the zombie host uses
                    // the same rule.
                    String deviceName = model != null ? StringsKt.isBlank(model) ? "Android" : model : "Android";
                    AuthSession session = activity.getAuthSessionStore().getSession();
                    String email = session != null ? session.email : null;
                    String clientId = activity.clientId();
                    // The placeholder uses the trimmed cloud id for both of its first two fields
                    // and "offline" for both status fields, so it can stand in for a host not
                    // present in hostList.
                    host = new CloudHostSummary(trimmedId, trimmedId, deviceName, email, "offline", "offline", false, clientId, null, 536868608);
                }
            }
            if (host == null) {
                host = createZombieHost(activity);
            }
        }
        return host;
    }

    /**
     * Ordinals from resolveAction choose the step: 0 and 1 open the start or stop confirmation, 2
     * renames the resolved host or, without one, shows the node list, 3 opens the node list on the
     * current host.
     */
    public static final void handleSessionAction(MainActivity activity) {
        int ordinal = resolveAction(activity).ordinal();
        if (ordinal == 0) {
            showConfirmDialog(activity, "start");
            return;
        }
        if (ordinal == 1) {
            showConfirmDialog(activity, "stop");
            return;
        }
        if (ordinal == 2) {
            // resolveHost runs again here after resolveAction already ran it, so the identity
            // preferences are read and written twice.
            CloudHostSummary resolvedHost = resolveHost(activity);
            if (resolvedHost != null) {
                showHostRenameDialog(activity, resolvedHost);
                return;
            } else {
                activity.showNodes(true, true);
                return;
            }
        }
        if (ordinal != 3) {
            throw new NoWhenBranchMatchedException();
        }
        // Only a host from hostList can be selected here; placeholders from resolveHost are not,
        // and without a listed match just the node list is shown.
        CloudHostSummary currentHost = findCurrentHost(activity);
        if (currentHost != null) {
            activity.openedNodeId = MainActivity.getNodeId(currentHost);
            activity.showNodes(true, true);
            // The host is selected only if the node list mode is now active after showNodes.
            if (activity.isNodesMode()) {
                activity.selectHost(currentHost, true);
                return;
            }
            return;
        }
        activity.showNodes(true, true);
    }

    public static final void showAlertsDialog(MainActivity activity) {
        // The sheet's host is chosen in order: the pinned host, the host whose node id matches the
        // active detail, the first online host, resolveHost, then the first listed host.
        CloudHostSummary host = activity.getPinnedHost();
        if (host == null) {
            CloudNodePoliciesSnapshot currentDetail = activity.activeDetail;
            if (currentDetail != null) {
                Iterator it = activity.hostList.iterator();
                while (it.hasNext()) {
                    CloudHostSummary candidate = (CloudHostSummary) it.next();
                    if (Intrinsics.areEqual(MainActivity.getNodeId(candidate), currentDetail.nodeId)) {
                        host = candidate;
                        break;
                    }
                }
            }
            if (host == null) {
                Iterator onlineHostIter = activity.hostList.iterator();
                while (onlineHostIter.hasNext()) {
                    CloudHostSummary candidate = (CloudHostSummary) onlineHostIter.next();
                    if (MainActivity.isOnlineHost(candidate)) {
                        host = candidate;
                        break;
                    }
                }
                if (host == null) {
                    host = resolveHost(activity);
                    if (host == null) {
                        host = (CloudHostSummary) CollectionsKt.firstOrNull(activity.hostList);
                    }
                }
            }
        }
        // Only the first five alerts are shown; the sequence is lazy, so HostActionHandler runs
        // only until its first non-null host, which is used only when the chain above found none.
        List recentAlerts = CollectionsKt.take(activity.accountAlerts, 5);
        Sequence alertHosts = SequencesKt.mapNotNull(CollectionsKt.asSequence(recentAlerts), new HostActionHandler(activity, 3));
        Iterator alertHostIterator = alertHosts.iterator();
        CloudHostSummary selectedHost = (CloudHostSummary) (!alertHostIterator.hasNext() ? null : alertHostIterator.next());
        if (host != null) {
            selectedHost = host;
        }
        CloudNodePoliciesSnapshot detail;
        // Detail is kept only when it belongs to the selected host's node; a detail for another
        // node is dropped, hiding its requests and activity.
        if (selectedHost != null) {
            detail = activity.activeDetail;
            if (detail != null) {
                String nodeId = MainActivity.getNodeId(selectedHost);
                if (!detail.nodeId.equals(nodeId)) {
                    detail = null;
                }
            }
        } else {
            detail = null;
        }
        Iterable linkRequests;
        ArrayList pending;
        // Pending link requests are those whose state equals "pending", case-sensitive.
        if (detail != null && (linkRequests = detail.linkRequests) != null) {
            pending = new ArrayList<>();
            for (Object request : linkRequests) {
                if (((NodeLinkRequestItem) request).state.equals("pending")) {
                    pending.add(request);
                }
            }
        } else {
            pending = null;
        }
        List emptyList = EmptyList.INSTANCE;
        List pendingRequests = pending == null ? emptyList : pending;
        List incomingRequests;
        // A non-null but empty incoming list is rebuilt from pending requests with direction
        // "incoming"; a non-empty list is used as given, and a null list or detail gives an empty
        // list.
        if (detail != null && (incomingRequests = detail.incomingLinkRequests) != null) {
            if (incomingRequests.isEmpty()) {
                ArrayList filtered = new ArrayList<>();
                incomingRequests = filtered;
                for (Object request : pendingRequests) {
                    if (((NodeLinkRequestItem) request).direction.equals("incoming")) {
                        filtered.add(request);
                    }
                }
            }
        } else {
            incomingRequests = null;
        }
        if (incomingRequests == null) {
            incomingRequests = emptyList;
        }
        List outgoingRequests;
        // Outgoing requests follow the same rule as incoming, filtering pending ones by direction
        // "outgoing".
        if (detail != null && (outgoingRequests = detail.outgoingLinkRequests) != null) {
            if (outgoingRequests.isEmpty()) {
                ArrayList filtered = new ArrayList<>();
                outgoingRequests = filtered;
                for (Object request : pendingRequests) {
                    if (((NodeLinkRequestItem) request).direction.equals("outgoing")) {
                        filtered.add(request);
                    }
                }
            }
        } else {
            outgoingRequests = null;
        }
        if (outgoingRequests == null) {
            outgoingRequests = emptyList;
        }
        List events = detail != null ? detail.activity : null;
        // At most five activity events are shown, in the detail's order; a missing detail or list
        // gives none.
        List recentEvents = CollectionsKt.take(events != null ? events : emptyList, 5);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(activity.dpToPx(20), activity.dpToPx(18), activity.dpToPx(20), activity.dpToPx(20));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(linearLayout);
        // With neither a host nor any alert the sheet shows only a hint and a close badge and
        // returns early.
        if (selectedHost == null && recentAlerts.isEmpty()) {
            String emptyText = activity.getString(2131821163);
            linearLayout.addView(activity.createHintView(emptyText));
            String closeText = activity.getString(2131820654);
            View closeBadge = activity.createBadge(closeText, true);
            closeBadge.setOnClickListener(new DismissClickListener(dialog, 2));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.topMargin = activity.dpToPx(16);
            closeBadge.setLayoutParams(layoutParams);
            linearLayout.addView(closeBadge);
            dialog.setContentView(scrollView);
            dialog.show();
            return;
        }
        if (selectedHost != null) {
            String title = activity.getString(2131821175);
            String statusLabel = activity.getStatusLabel(selectedHost);
            String hostTypeLabel = activity.getHostTypeLabel(selectedHost);
            String lastSeenAt = selectedHost.lastSeenAt;
            String lastSeenLabel = null;
            if (lastSeenAt != null && !StringsKt.isBlank(lastSeenAt)) {
                lastSeenLabel = activity.formatRelativeTime(lastSeenAt);
            }
            // Missing parts are left out before joining, so status "A", type "B" and no last seen
            // give "A · B"; a blank result uses a string resource instead.
            String summary = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{statusLabel, hostTypeLabel, lastSeenLabel}), " · ", "", "", -1, "...", null);
            if (StringsKt.isBlank(summary)) {
                summary = activity.getString(2131821163);
            }
            // CardBuilder gets the detail and pending requests, which may be null and empty when
            // no detail matched.
            linearLayout.addView(activity.createCard(title, summary, new CardBuilder(activity, detail, pendingRequests, dialog, selectedHost)));
        } else {
            String emptyText = activity.getString(2131821163);
            linearLayout.addView(activity.createHintView(emptyText));
        }
        if (!recentAlerts.isEmpty()) {
            TextView alertsHeader = activity.createHintView("Ultimas alertas");
            alertsHeader.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(alertsHeader);
            Iterator alertIterator = recentAlerts.iterator();
            while (alertIterator.hasNext()) {
                CloudAlertSummary alert = (CloudAlertSummary) alertIterator.next();
                String category = alert.kind;
                if (StringsKt.isBlank(category)) {
                    category = null;
                }
                String createdAt = alert.occurredAt;
                String createdLabel = null;
                if (createdAt != null) {
                    if (StringsKt.isBlank(createdAt)) {
                        createdAt = null;
                    }
                    if (createdAt != null) {
                        createdLabel = activity.formatRelativeTime(createdAt);
                    }
                }
                String source = alert.nodeName;
                if (source == null || StringsKt.isBlank(source)) {
                    source = null;
                }
                // Blank kind, time or node name are dropped and duplicates removed, so an alert
                // whose kind equals its node name shows that text once.
                String details = CollectionsKt.joinToString(CollectionsKt.distinct(ArraysKt.filterNotNull(new String[]{category, createdLabel, source})), " · ", "", "", -1, "...", null);
                if (StringsKt.isBlank(details)) {
                    details = activity.getString(2131821161);
                }
                String alertTitle = alert.title;
                if (StringsKt.isBlank(alertTitle)) {
                    alertTitle = activity.getString(2131821175);
                }
                View alertCard = activity.createCard(alertTitle, details, new CloudDetailCardBuilder(2, activity, alert));
                // Each alert card carries both the alert and the selected host, which may be null
                // when only alerts exist.
                alertCard.setOnClickListener(new MenuActionListener(activity, dialog, alert, selectedHost));
                linearLayout.addView(alertCard);
            }
        }
        // With a host found but no matching detail, a hint replaces the request and activity
        // sections; with no host but a host taken from an alert, the else branch runs and shows
        // the activity header with the empty-activity text.
        if (detail == null && host != null) {
            String emptyText = activity.getString(2131821163);
            TextView emptyHint = activity.createHintView(emptyText);
            emptyHint.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(emptyHint);
        } else if (selectedHost != null) {
            // The shared requests header appears only when at least one incoming or outgoing
            // request exists.
            if (!incomingRequests.isEmpty() || !outgoingRequests.isEmpty()) {
                String requestsTitle = activity.getString(2131821174);
                TextView requestsHeader = activity.createHintView(requestsTitle);
                requestsHeader.setPadding(0, activity.dpToPx(12), 0, 0);
                linearLayout.addView(requestsHeader);
            }
            if (!incomingRequests.isEmpty()) {
                // The incoming and outgoing headers take the count of their list as a format
                // argument.
                TextView incomingHeader = activity.createHintView(activity.getString(2131821169, Integer.valueOf(incomingRequests.size())));
                incomingHeader.setPadding(0, activity.dpToPx(10), 0, 0);
                linearLayout.addView(incomingHeader);
                Iterator incomingIterator = incomingRequests.iterator();
                while (incomingIterator.hasNext()) {
                    NodeLinkRequestItem request = (NodeLinkRequestItem) incomingIterator.next();
                    View requestCard = activity.requestCard(request, selectedHost, linearLayout, null, new DismissDialogAction(dialog, 3));
                    // The last listener argument tells the two lists apart: 0 for incoming cards,
                    // 1 for outgoing.
                    requestCard.setOnClickListener(new NotificationClickListener(activity, dialog, selectedHost, request, 0));
                    linearLayout.addView(requestCard);
                }
            }
            if (!outgoingRequests.isEmpty()) {
                TextView outgoingHeader = activity.createHintView(activity.getString(2131821173, Integer.valueOf(outgoingRequests.size())));
                outgoingHeader.setPadding(0, activity.dpToPx(12), 0, 0);
                linearLayout.addView(outgoingHeader);
                Iterator outgoingIterator = outgoingRequests.iterator();
                while (outgoingIterator.hasNext()) {
                    NodeLinkRequestItem request = (NodeLinkRequestItem) outgoingIterator.next();
                    View requestCard = activity.requestCard(request, selectedHost, linearLayout, null, new DismissDialogAction(dialog, 4));
                    requestCard.setOnClickListener(new NotificationClickListener(activity, dialog, selectedHost, request, 1));
                    linearLayout.addView(requestCard);
                }
            }
            String activityTitle = activity.getString(2131821162);
            TextView activityHeader = activity.createHintView(activityTitle);
            activityHeader.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(activityHeader);
            if (recentEvents.isEmpty()) {
                String noActivityText = activity.getString(2131821161);
                linearLayout.addView(activity.createHintView(noActivityText));
            } else {
                Iterator eventIterator = recentEvents.iterator();
                while (eventIterator.hasNext()) {
                    CloudNodeActivityEvent event = (CloudNodeActivityEvent) eventIterator.next();
                    View eventCard = activity.buildEventCard(event);
                    eventCard.setOnClickListener(new MenuActionListener(activity, dialog, selectedHost, event));
                    linearLayout.addView(eventCard);
                }
            }
        }
        // The two action buttons need a host, since both listeners receive selectedHost.
        if (selectedHost != null) {
            LinearLayout buttonRow = new LinearLayout(activity);
            buttonRow.setOrientation(0);
            buttonRow.setPadding(0, activity.dpToPx(16), 0, 0);
            View firstButton = UiUtils.createButton(activity, 2131821164, "getString(...)", false);
            firstButton.setOnClickListener(new ItemActionListener(activity, dialog, selectedHost, 1));
            buttonRow.addView(firstButton);
            String secondText = activity.getString(2131821165);
            View secondButton = activity.createBadge(secondText, false);
            secondButton.setOnClickListener(new ItemActionListener(activity, dialog, selectedHost, 4));
            buttonRow.addView(secondButton);
            linearLayout.addView(buttonRow);
        }
        // The close button is added in every path that reaches here, after all sections, so it
        // stays last in the sheet.
        View closeButton = UiUtils.createButton(activity, 2131820654, "getString(...)", true);
        closeButton.setOnClickListener(new DismissClickListener(dialog, 1));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = activity.dpToPx(16);
        closeButton.setLayoutParams(layoutParams);
        linearLayout.addView(closeButton);
        dialog.setContentView(scrollView);
        dialog.show();
    }

    /**
     * Bit value 4 in the mask drops the base URL and bit value 8 drops the token, so mask 12
     * passes both as null; the host id is always null.
     */
    public static void showSectionPanelDefaults(MainActivity activity, CloudHostSummary cloudHostSummary, SettingsSection settingsSection, String baseUrl, String token, int mask) {
        showSectionPanel(activity, cloudHostSummary, settingsSection, (mask & 4) != 0 ? null : baseUrl, (mask & 8) != 0 ? null : token, null);
    }

    /**
     * The target tab is checked first, trimmed and lowercased, accepting Spanish or English words:
     * " Red " gives NETWORK. An unknown or missing tab falls to the action, and anything else
     * gives NOTIFICATIONS.
     */
    public static final SettingsSection parseSection(CloudAlertSummary alert) {
        CloudAlertTargetSummary target = alert.target;
        String section;
        String lowerSection;
        if (target != null && (section = target.tab) != null) {
            lowerSection = StringsKt.trim((CharSequence) section).toString().toLowerCase(Locale.ROOT);
        } else {
            lowerSection = null;
        }
        if (lowerSection != null) {
            switch (lowerSection) {
                case "politicas":
                    return SettingsSection.POLICIES;
                case "red":
                    return SettingsSection.NETWORK;
                case "policies":
                    return SettingsSection.POLICIES;
                case "sesiones":
                    return SettingsSection.SESSIONS;
                case "sessions":
                    return SettingsSection.SESSIONS;
                case "network":
                    return SettingsSection.NETWORK;
                default:
                    break;
            }
        }
        String lowerAction = null;
        if (target != null) {
            String action = target.action;
            if (action != null) {
                lowerAction = StringsKt.trim((CharSequence) action).toString().toLowerCase(Locale.ROOT);
            }
        }
        if (lowerAction != null && (lowerAction.equals("policies") || lowerAction.equals("configure") || lowerAction.equals("policy"))) {
            return SettingsSection.POLICIES;
        }
        return SettingsSection.NOTIFICATIONS;
    }

    /**
     * Scans hostList in order and returns the first host whose node id equals the trimmed cloud id
     * or whose non-blank fingerprint equals the client id.
     */
    public static final CloudHostSummary findCurrentHost(MainActivity activity) {
        String cloudHostId = getHostIdentity(activity).cloudHostId;
        String trimmedId = null;
        if (cloudHostId != null) {
            trimmedId = StringsKt.trim((CharSequence) cloudHostId).toString();
            if (trimmedId.length() == 0) {
                trimmedId = null;
            }
        }
        String clientId = activity.clientId();
        Iterator it = activity.hostList.iterator();
        while (it.hasNext()) {
            CloudHostSummary cloudHostSummary = (CloudHostSummary) it.next();
            if (Intrinsics.areEqual(MainActivity.getNodeId(cloudHostSummary), trimmedId)) {
                return cloudHostSummary;
            }
            String hostClientId = cloudHostSummary.fingerprint;
            if (hostClientId != null && !StringsKt.isBlank(hostClientId) && hostClientId.equals(clientId)) {
                return cloudHostSummary;
            }
        }
        return null;
    }

    /**
     * Candidate ids are tried in priority order: the target's node id, or the alert's when the
     * target has none, then the alert's. Candidates are trimmed, emptied ones dropped and
     * duplicates removed, so target "n2" and alert "n1" try n2 then n1.
     */
    public static final CloudHostSummary findHostForAlert(MainActivity activity, CloudAlertSummary alert) {
        CloudAlertTargetSummary target = alert.target;
        String alertNodeId = alert.nodeId;
        String targetNodeId;
        if (target == null || (targetNodeId = target.nodeId) == null) {
            targetNodeId = alertNodeId;
        }
        List candidates = ArraysKt.filterNotNull(new String[]{targetNodeId, alertNodeId, alert.nodeId});
        ArrayList trimmedCandidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(candidates, 10));
        for (String candidate : (ArrayList<String>) candidates) {
            trimmedCandidates.add(StringsKt.trim((CharSequence) candidate).toString());
        }
        ArrayList nonEmptyCandidates = new ArrayList<>();
        for (Object candidate : trimmedCandidates) {
            if (((String) candidate).length() > 0) {
                nonEmptyCandidates.add(candidate);
            }
        }
        Iterator it = CollectionsKt.distinct(nonEmptyCandidates).iterator();
        while (it.hasNext()) {
            String candidateId = (String) it.next();
            Iterator hostIter = activity.hostList.iterator();
            while (hostIter.hasNext()) {
                CloudHostSummary cloudHostSummary = (CloudHostSummary) hostIter.next();
                if (Intrinsics.areEqual(MainActivity.getNodeId(cloudHostSummary), candidateId)) {
                    return cloudHostSummary;
                }
            }
        }
        return null;
    }

    /**
     * Returns null without a session, when a current host is found, or when a non-blank cloud host
     * id is stored; only a signed-in device with no cloud registration gets a zombie host.
     */
    public static final CloudHostSummary createZombieHost(MainActivity activity) {
        AuthSession session = activity.getAuthSessionStore().getSession();
        if (session == null || findCurrentHost(activity) != null) {
            return null;
        }
        String cloudHostId = getHostIdentity(activity).cloudHostId;
        if (cloudHostId != null && !StringsKt.isBlank(cloudHostId)) {
            return null;
        }
        String zombieId = UiUtils.concat("zombie:", activity.clientId());
        String model = Build.MODEL;
        String deviceName = model != null ? StringsKt.isBlank(model) ? "Android" : model : "Android";
        String clientId = activity.clientId();
        // The zombie id is "zombie:" plus the client id, used for both id fields, with "zombie"
        // for both status fields and true for the flag.
        return new CloudHostSummary(zombieId, zombieId, deviceName, session.email, "zombie", "zombie", true, clientId, null, 536868608);
    }

    /**
     * A promotable host gives PROMOTE_NODE, otherwise an active session on its node gives STOP,
     * and every other case, including no host, gives EMIT.
     */
    public static final NodeAction resolveAction(MainActivity activity) {
        CloudHostSummary resolvedHost = resolveHost(activity);
        String nodeId = resolvedHost != null ? MainActivity.getNodeId(resolvedHost) : null;
        return (resolvedHost == null || !MainActivity.isPromotable(resolvedHost)) ? (resolvedHost == null || !MainActivity.isSessionActive(resolvedHost, nodeId)) ? NodeAction.EMIT : NodeAction.STOP : NodeAction.PROMOTE_NODE;
    }

    /**
     * The field starts with the current title and the cursor at its end, and input is cut at 120
     * characters; the rename is handled by ConfirmDialogListener, which receives the field,
     * activity and host.
     */
    public static final void showHostRenameDialog(MainActivity activity, CloudHostSummary cloudHostSummary) {
        EditText editText = new EditText(activity);
        editText.setText(cloudHostSummary.title);
        editText.setSelection(editText.getText().length());
        editText.setHint(activity.getString(2131821419));
        editText.setInputType(16385);
        editText.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(120)});
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity, 2131886776);
        alertDialogBuilder.setTitle(2131821420);
        alertDialogBuilder.setMessage(2131821418);
        alertDialogBuilder.setView(editText);
        alertDialogBuilder.setNegativeButton(2131820641, null);
        alertDialogBuilder.setPositiveButton(2131821417, new ConfirmDialogListener(editText, activity, cloudHostSummary));
        alertDialogBuilder.show();
    }

    /**
     * Only "start" picks the start texts; any other action string gets the stop texts, and the
     * action string itself goes to TokenActionListener.
     */
    public static final void showConfirmDialog(MainActivity activity, String action) {
        boolean isStart = action.equals("start");
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity, 2131886776);
        alertDialogBuilder.setTitle(isStart ? 2131820996 : 2131820998);
        alertDialogBuilder.setMessage(isStart ? 2131820995 : 2131820997);
        alertDialogBuilder.setNegativeButton(2131820641, null);
        alertDialogBuilder.setPositiveButton(isStart ? 2131821227 : 2131821231, new TokenActionListener(3, activity, action));
        alertDialogBuilder.show();
    }

    /**
     * A null URI leaves the intent unchanged, so an earlier pending link stays in place.
     */
    public static final void putDeepLink(Intent intent, Uri uri) {
        if (uri == null) {
            return;
        }
        intent.putExtra("pending_deep_link", uri.toString());
    }

    /**
     * Returns the link stored by putDeepLink, parsed back from its string form, or null when the
     * extra is absent.
     */
    public static final Uri getDeepLink(Intent intent) {
        String stringExtra = intent.getStringExtra("pending_deep_link");
        if (stringExtra != null) {
            return Uri.parse(stringExtra);
        }
        return null;
    }

}
