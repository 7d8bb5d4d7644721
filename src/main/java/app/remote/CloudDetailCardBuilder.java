package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Body of a card of the alerts sheet. Kind 2 lists the alert's tone, state and whether it is
 * unread as badges.
 */
public final class CloudDetailCardBuilder implements Function1<LinearLayout, Unit> {
    public final int kind;
    public final MainActivity activity;
    public final CloudAlertSummary alert;

    public CloudDetailCardBuilder(int kind, MainActivity activity, CloudAlertSummary alert) {
        this.kind = kind;
        this.activity = activity;
        this.alert = alert;
    }

    @Override
    public Unit invoke(LinearLayout body) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, activity.dpToPx(8), 0, 0);
        if (alert.unread) row.addView(activity.createBadge("•", true));
        if (alert.tone != null) row.addView(activity.createBadge(alert.tone, false));
        if (alert.state != null) row.addView(activity.createBadge(alert.state, false));
        if (row.getChildCount() > 0) body.addView(row);
        return Unit.INSTANCE;
    }
}
