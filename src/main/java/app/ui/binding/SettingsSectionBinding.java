/*
 * Binds the settings section's views by id once in the constructor and keeps the root. Fields fall
 * into groups: preference toggles, account text, billing period and plan cards, and the update
 * card; all are final and belong to this one root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import com.brivaza.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/** Views of the settings section (layout section_settings): preferences, account, plan, update. */
public final class SettingsSectionBinding {
    public final View root;
    /**
     * Theme, language, quality and billing period use MaterialButtonToggleGroup, so each choice is
     * read from the group's checked button id rather than from a plain field.
     */
    public final MaterialButtonToggleGroup themeToggle;
    public final MaterialButtonToggleGroup languageToggle;
    public final MaterialButtonToggleGroup qualityToggle;
    /**
     * qualitySummary sits next to qualityToggle as its text line; the toggle and its summary are
     * separate views that the caller keeps in step.
     */
    public final TextView qualitySummary;
    public final MaterialSwitch reducedMotionSwitch;
    /**
     * Account name, email, summary and hint are four separate TextViews, each set on its own.
     */
    public final TextView accountName;
    public final TextView accountEmail;
    public final TextView accountSummary;
    public final TextView accountHint;
    public final TextView cloudSummary;
    public final TextView savedCount;
    public final TextView billingStatus;
    public final MaterialButtonToggleGroup billingPeriodToggle;
    /**
     * Plans come in three summary and button pairs, personal, pro and team, with the summaries and
     * buttons held apart so their text and enabled state can change separately.
     */
    public final TextView personalPlanSummary;
    public final TextView proPlanSummary;
    public final TextView teamPlanSummary;
    public final MaterialButton personalPlanButton;
    public final MaterialButton proPlanButton;
    public final MaterialButton teamPlanButton;
    /**
     * The billing portal button is separate from the three plan buttons.
     */
    public final MaterialButton billingPortalButton;
    /**
     * updateCard is held as a plain View, enough to show or hide it, while updateText and
     * updateButton inside it carry the update's text and action.
     */
    public final View updateCard;
    public final TextView updateText;
    public final MaterialButton updateButton;

    public SettingsSectionBinding(View root) {
        this.root = root;
        themeToggle = root.findViewById(R.id.themeToggle);
        languageToggle = root.findViewById(R.id.languageToggle);
        qualityToggle = root.findViewById(R.id.qualityToggle);
        qualitySummary = root.findViewById(R.id.qualitySummary);
        reducedMotionSwitch = root.findViewById(R.id.reducedMotionSwitch);
        accountName = root.findViewById(R.id.accountName);
        accountEmail = root.findViewById(R.id.accountEmail);
        accountSummary = root.findViewById(R.id.accountSummary);
        accountHint = root.findViewById(R.id.accountHint);
        cloudSummary = root.findViewById(R.id.cloudSummary);
        savedCount = root.findViewById(R.id.savedCount);
        billingStatus = root.findViewById(R.id.billingStatus);
        billingPeriodToggle = root.findViewById(R.id.billingPeriodToggle);
        personalPlanSummary = root.findViewById(R.id.personalPlanSummary);
        proPlanSummary = root.findViewById(R.id.proPlanSummary);
        teamPlanSummary = root.findViewById(R.id.teamPlanSummary);
        personalPlanButton = root.findViewById(R.id.personalPlanButton);
        proPlanButton = root.findViewById(R.id.proPlanButton);
        teamPlanButton = root.findViewById(R.id.teamPlanButton);
        billingPortalButton = root.findViewById(R.id.billingPortalButton);
        updateCard = root.findViewById(R.id.updateCard);
        updateText = root.findViewById(R.id.updateText);
        updateButton = root.findViewById(R.id.updateButton);
    }
}
