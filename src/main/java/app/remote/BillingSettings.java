/*
 * Static helpers for the main activity's settings section. They fill its binding from shared
 * preferences, the auth session and the cloud subscription, format plan names and prices, and
 * launch lifecycle-scoped coroutines for plan changes, the billing portal and update checks.
 * renderSettings is the entry point: it fills the account, theme, language and quality controls,
 * then calls renderBilling, and finally either reuses a recent update result through
 * showUpdateBanner or starts a new check. Static volatile fields hold the update-check state
 * across calls, and each render method does nothing while the binding is null.
 */
package app.remote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.AppHelpers;
import app.ui.actions.ClickActionListener;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.brivaza.app.MainActivity;

import app.ui.binding.SettingsSectionBinding;

import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public abstract class BillingSettings {

    /**
     * Time in milliseconds of the last finished update check. renderSettings treats zero as never
     * checked and reuses a nonzero value for six hours.
     */
    public static volatile long lastUpdateCheckAt;

    /**
     * Set by renderSettings before it launches a check, so that a second render during a running
     * check does not launch another one.
     */
    public static volatile boolean updateCheckInProgress;

    /**
     * Result of the last update check, passed to showUpdateBanner while the cache is fresh; null
     * hides the banner.
     */
    public static volatile UpdateInfo latestUpdate;

    // Plan id -> monthly price, node limit and yearly price.
    public static final Object planPricing = MapsKt.mapOf(new Pair[]{new Pair("personal", new BillingPlanPricing("3,99€", 3, "39,99€")), new Pair("pro", new BillingPlanPricing("8,99€", 10, "89,99€")), new Pair("team", new BillingPlanPricing("24,99€", 30, "249,99€"))});

    /**
     * Builds one plan line from the period price, the node limit and the plan name. Plans missing
     * from planPricing fall back to the bare name from planName.
     */
    public static final String planSummary(MainActivity mainActivity, String str) {
        BillingPlanPricing pricing = (BillingPlanPricing) ((Map) planPricing).get(str);
        if (pricing == null) {
            return planName(mainActivity, str);
        }
        // Only the exact value "year" selects yearly pricing; any other period, including null,
        // uses the monthly price and format. For example, "pro" in a yearly period formats
        // "89,99€" together with a node limit of 10.
        boolean yearly = Intrinsics.areEqual(mainActivity.billingPeriod, "year");
        int priceFormatRes = yearly ? 2131821266 : 2131821265;
        String price = yearly ? pricing.yearly : pricing.monthly;
        String string = mainActivity.getString(priceFormatRes, new Object[]{price});
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        String nodesText = mainActivity.getString(2131821267, new Object[]{Integer.valueOf(pricing.nodes)});
        Intrinsics.checkNotNullExpressionValue(nodesText, "getString(...)");
        String summaryText = mainActivity.getString(2131821262, new Object[]{planName(mainActivity, str), string, nodesText});
        Intrinsics.checkNotNullExpressionValue(summaryText, "getString(...)");
        return summaryText;
    }

    public static final String planName(MainActivity mainActivity, String str) {
        // String switch over "pro", "team" and "personal"; anything else is the free plan.
        int hash = str.hashCode();
        // Default string resource, used when no hash-and-equals pair matches, such as for an empty
        // id. The equals checks guard against another string that happens to share one of these
        // hashes.
        int planNameRes = 2131821286;
        if (hash != 111277) {
            if (hash != 3555933) {
                if (hash == 443164224 && str.equals("personal")) {
                    planNameRes = 2131821287;
                }
            } else if (str.equals("team")) {
                planNameRes = 2131821289;
            }
        } else if (str.equals("pro")) {
            planNameRes = 2131821288;
        }
        String string = mainActivity.getString(planNameRes);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * Without a session, the web settings page opens in a browser. With a session, the portal
     * request runs in the activity's lifecycle scope, so it is cancelled when that lifecycle is
     * destroyed.
     */
    public static final void openBillingPortal(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        AuthSession session = mainActivity.getAuthManager().getSession();
        if (session == null) {
            openUrl(mainActivity, "https://app.vendor.example/app/ajustes");
            return;
        }
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BillingPortalLambda(mainActivity, session, null));
    }

    /** The node limit was reached: shows the plans of the settings section. */
    public static final void openBilling(MainActivity mainActivity) {
        mainActivity.showSettings(true, true);
    }

    /**
     * Opens any URI with an ACTION_VIEW intent, adding FLAG_ACTIVITY_NEW_TASK. If no app can
     * handle the intent, a long toast is shown instead of crashing.
     */
    public static final void openUrl(MainActivity mainActivity, String str) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str)).addFlags(268435456);
        Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
        try {
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mainActivity, mainActivity.getString(2131821256), 1).show();
        }
    }

    /**
     * Maps a quality key to its display label. Any key outside the four listed, including "auto",
     * gets the default label.
     */
    public static final String qualityLabel(MainActivity mainActivity, String str) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        int qualityLabelRes;
        switch (str) {
            case "medium":
                qualityLabelRes = 2131821496;
                break;
            case "low":
                qualityLabelRes = 2131821495;
                break;
            case "high":
                qualityLabelRes = 2131821493;
                break;
            case "ultra":
                qualityLabelRes = 2131821497;
                break;
            default:
                qualityLabelRes = 2131821492;
                break;
        }
        String string = mainActivity.getString(qualityLabelRes);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * Shows or hides the update card. A null update hides it (GONE), and a blank version name is
     * replaced by the numeric version code. The button listener receives both the activity and the
     * update info before the card becomes visible.
     */
    public static final void showUpdateBanner(MainActivity mainActivity, UpdateInfo updateInfo) {
        SettingsSectionBinding binding = mainActivity.binding;
        if (binding != null) {
            View updateCard = binding.updateCard;
            if (updateInfo == null) {
                updateCard.setVisibility(8);
                return;
            }
            TextView textView = binding.updateText;
            String str = updateInfo.versionName;
            // For example, a version name of "" with version code 42 shows "42" in the formatted
            // text.
            textView.setText(mainActivity.getString(2131821297, new Object[]{StringsKt.isBlank(str) ? String.valueOf(updateInfo.versionCode) : str}));
            SettingsSectionBinding updateBinding = mainActivity.binding;
            if (updateBinding != null) {
                updateBinding.updateButton.setOnClickListener(new ClickActionListener(5, mainActivity, updateInfo));
            }
            updateCard.setVisibility(0);
        }
    }

    /**
     * Without a session, this falls back to the web settings page. Otherwise it shows a short
     * toast and starts the change request for the plan id.
     */
    public static final void changePlan(MainActivity mainActivity, String str) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        AuthSession session = mainActivity.getAuthManager().getSession();
        if (session == null) {
            openUrl(mainActivity, "https://app.vendor.example/app/ajustes");
            return;
        }
        // The period is read now, so the request uses the period selected at tap time even if the
        // toggle changes before the coroutine runs.
        String period = mainActivity.billingPeriod;
        Toast.makeText(mainActivity, mainActivity.getString(2131821257), 0).show();
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PlanChangeLambda(mainActivity, session, str, period, null));
    }

    /**
     * Fills the billing status line, the period toggle and the three plan summaries.
     */
    public static final void renderBilling(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        SettingsSectionBinding binding = mainActivity.binding;
        if (binding == null) {
            return;
        }
        CloudSubscription subscription = mainActivity.subscription;
        String status;
        if (subscription == null) {
            // With no subscription, the status shows the cloud node count clamped at zero, so a
            // count of -1 displays as 0.
            status = mainActivity.getString(2131821263, new Object[]{Integer.valueOf(Math.max(mainActivity.cloudNodeCount, 0))});
        } else {
            String string = mainActivity.getString(2131821260, new Object[]{planName(mainActivity, subscription.plan), Integer.valueOf(subscription.usedNodes), Integer.valueOf(subscription.nodeLimit)});
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            // A subscription set to cancel at period end gets an extra notice appended to the
            // used/limit text.
            status = subscription.cancelAtPeriodEnd ? string + mainActivity.getString(2131821261) : string;
        }
        binding.billingStatus.setText(status);
        int periodButtonId;
        if (Intrinsics.areEqual(mainActivity.billingPeriod, "year")) {
            periodButtonId = 2131231400;
        } else {
            periodButtonId = 2131231398;
        }
        MaterialButtonToggleGroup periodToggle = binding.billingPeriodToggle;
        // check() is called only when the selection differs, so repeated renders do not re-select
        // the button that is already checked.
        if (periodToggle.getCheckedButtonId() != periodButtonId) {
            periodToggle.check(periodButtonId);
        }
        // All three summaries are rebuilt on each render because their prices depend on the
        // current billing period.
        binding.personalPlanSummary.setText(planSummary(mainActivity, "personal"));
        binding.proPlanSummary.setText(planSummary(mainActivity, "pro"));
        binding.teamPlanSummary.setText(planSummary(mainActivity, "team"));
    }

    /**
     * Syncs every settings control with the stored preferences and the account state, then renders
     * billing and the update banner. It is safe to call repeatedly.
     */
    public static final void renderSettings(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        SettingsSectionBinding binding = mainActivity.binding;
        if (binding == null) {
            return;
        }
        binding.reducedMotionSwitch.setChecked(mainActivity.getSharedPreferences("app_motion_prefs", 0).getBoolean("reduced_motion", false));
        SettingsSectionBinding themeBinding = mainActivity.binding;
        if (themeBinding != null) {
            // If the key is missing, the theme defaults to "dark". The stored value is
            // lower-cased, so "LIGHT" maps to light, and any other value maps to system.
            String stored = mainActivity.getSharedPreferences("app_theme_prefs", 0).getString("theme_preference", "dark");
            String normalized;
            if (stored != null) {
                normalized = stored.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            } else {
                normalized = null;
            }
            String theme;
            if (Intrinsics.areEqual(normalized, "light")) {
                theme = "light";
            } else if (Intrinsics.areEqual(normalized, "dark")) {
                theme = "dark";
            } else {
                theme = "system";
            }
            int themeButtonId = theme.equals("dark") ? 2131231433 : theme.equals("light") ? 2131231434 : 2131231435;
            MaterialButtonToggleGroup themeToggle = themeBinding.themeToggle;
            if (themeToggle.getCheckedButtonId() != themeButtonId) {
                themeToggle.check(themeButtonId);
            }
        }
        SettingsSectionBinding languageBinding = mainActivity.binding;
        if (languageBinding != null) {
            // Language values are matched by prefix after lower-casing. For example, "es-ES"
            // becomes "es", "en_US" becomes "en", and "fr" or a missing key becomes auto.
            String stored = mainActivity.getSharedPreferences("app_language_prefs", 0).getString("language_preference", "auto");
            String normalized;
            if (stored != null) {
                normalized = stored.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            } else {
                normalized = "auto";
            }
            String language;
            if (!normalized.equals("auto")) {
                language = StringsKt.startsWith(normalized, "es", false) ? "es" : StringsKt.startsWith(normalized, "en", false) ? "en" : "auto";
            } else {
                language = "auto";
            }
            int languageButtonId = language.equals("es") ? 2131231410 : language.equals("en") ? 2131231409 : 2131231411;
            MaterialButtonToggleGroup languageToggle = languageBinding.languageToggle;
            if (languageToggle.getCheckedButtonId() != languageButtonId) {
                languageToggle.check(languageButtonId);
            }
        }
        SettingsSectionBinding qualityBinding = mainActivity.binding;
        if (qualityBinding != null) {
            String quality = AppHelpers.getDefaultQuality(mainActivity);
            int qualityButtonId;
            switch (quality) {
                case "medium":
                    qualityButtonId = 2131231420;
                    break;
                case "low":
                    qualityButtonId = 2131231419;
                    break;
                case "high":
                    qualityButtonId = 2131231418;
                    break;
                case "ultra":
                    qualityButtonId = 2131231423;
                    break;
                default:
                    qualityButtonId = 2131231416;
                    break;
            }
            MaterialButtonToggleGroup qualityToggle = qualityBinding.qualityToggle;
            if (qualityToggle.getCheckedButtonId() != qualityButtonId) {
                qualityToggle.check(qualityButtonId);
            }
            // The "auto" quality has its own summary text; any other quality is formatted with its
            // label from qualityLabel.
            String qualityText = quality.equals("auto") ? mainActivity.getString(2131821269) : mainActivity.getString(2131821270, new Object[]{qualityLabel(mainActivity, quality)});
            qualityBinding.qualitySummary.setText(qualityText);
        }
        AuthSession session = mainActivity.getAuthManager().getSession();
        if (session != null) {
            TextView textView = binding.accountName;
            String name = session.displayName;
            // A null or blank display name falls back to the same placeholder string that is used
            // for a blank email.
            if (name != null) {
                if (StringsKt.isBlank(name)) {
                    name = null;
                }
                if (name == null) {
                    name = mainActivity.getString(2131821244);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                }
            } else {
                name = mainActivity.getString(2131821244);
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            }
            textView.setText(name);
            TextView emailView = binding.accountEmail;
            String email = session.email;
            if (StringsKt.isBlank(email)) {
                email = mainActivity.getString(2131821244);
                Intrinsics.checkNotNullExpressionValue(email, "getString(...)");
            }
            emailView.setText(email);
        } else if (mainActivity.getAuthManager().isSignedIn()) {
            binding.accountName.setText(mainActivity.getString(2131821245));
            binding.accountEmail.setText(mainActivity.getString(2131821246));
        } else {
            binding.accountName.setText(mainActivity.getString(2131821248));
            binding.accountEmail.setText(mainActivity.getString(2131821249));
        }
        // Signed-in users see the cloud node count, while others see the number of local profiles.
        // A count of 0 or less shows the empty-state text instead of the plural string.
        int count = session != null ? mainActivity.cloudNodeCount : mainActivity.getProfileManager().getProfiles().size();
        binding.savedCount.setText(count > 0 ? mainActivity.getResources().getQuantityString(2131689482, count, new Object[]{Integer.valueOf(count)}) : mainActivity.getString(2131821281));
        // Counts as connected when there is a session or the auth manager reports signed in. This
        // is the same split as the account texts above.
        boolean connected = (mainActivity.getAuthManager().getSession() == null && !mainActivity.getAuthManager().isSignedIn()) ? false : true;
        binding.cloudSummary.setText(mainActivity.getString(connected ? 2131821085 : 2131821088));
        binding.accountSummary.setText(mainActivity.getString(connected ? 2131821243 : 2131821241));
        binding.accountHint.setText(mainActivity.getString(connected ? 2131821242 : 2131821240));
        renderBilling(mainActivity);
        if (mainActivity.binding != null) {
            // A finished update check is reused for six hours.
            if (lastUpdateCheckAt != 0L && System.currentTimeMillis() - lastUpdateCheckAt < 21600000L) {
                showUpdateBanner(mainActivity, latestUpdate);
            } else if (!updateCheckInProgress) {
                // The flag is set before the launch, so a second render that arrives before the
                // coroutine runs still sees a check in progress.
                updateCheckInProgress = true;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateCheckLambda(mainActivity, null));
            }
        }
    }
}
