package app.remote;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import app.ui.AppHelpers;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Listeners of the settings section. Kinds: 0 theme, 1 language, 2 default quality, 3 billing
 * period (toggle groups); 4 reduced motion (switch); 5 personal, 6 pro, 7 team plan and 8 billing
 * portal (buttons). A toggle that only repeats the stored value changes nothing, so the render
 * that checks the stored button does not write it back.
 */
public final class SettingsControlListener implements MaterialButtonToggleGroup.OnButtonCheckedListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public SettingsControlListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                String theme = checkedId == R.id.themeDarkButton ? "dark" : checkedId == R.id.themeLightButton ? "light" : "system";
                SharedPreferences prefs = activity.getSharedPreferences("app_theme_prefs", 0);
                if (!theme.equals(AppHelpers.normalizeTheme(prefs.getString("theme_preference", "dark")))) {
                    prefs.edit().putString("theme_preference", theme).apply();
                    AppHelpers.applyTheme(activity, theme);
                }
                return;
            }
            case 1: {
                String language = checkedId == R.id.languageEsButton ? "es" : checkedId == R.id.languageEnButton ? "en" : "auto";
                String stored = activity.getSharedPreferences("app_language_prefs", 0).getString("language_preference", "auto");
                if (!language.equals(AppHelpers.normalizeLanguage(stored))) {
                    AppHelpers.setAppLanguage(activity, language);
                }
                return;
            }
            case 2: {
                String quality = checkedId == R.id.qualityLowButton ? "low" : checkedId == R.id.qualityMediumButton ? "medium"
                        : checkedId == R.id.qualityHighButton ? "high" : checkedId == R.id.qualityUltraButton ? "ultra" : "auto";
                if (!quality.equals(AppHelpers.getDefaultQuality(activity))) {
                    activity.getSharedPreferences("app_quality_prefs", 0).edit().putString("default_quality", quality).apply();
                    BillingSettings.renderSettings(activity);
                }
                return;
            }
            default: {
                String period = checkedId == R.id.billingYearButton ? "year" : "month";
                if (!period.equals(activity.billingPeriod)) {
                    activity.billingPeriod = period;
                    BillingSettings.renderBilling(activity);
                }
                return;
            }
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.activity.getSharedPreferences("app_motion_prefs", 0).edit().putBoolean("reduced_motion", isChecked).apply();
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 5:
                BillingSettings.changePlan(this.activity, "personal");
                return;
            case 6:
                BillingSettings.changePlan(this.activity, "pro");
                return;
            case 7:
                BillingSettings.changePlan(this.activity, "team");
                return;
            default:
                BillingSettings.openBillingPortal(this.activity);
                return;
        }
    }
}
