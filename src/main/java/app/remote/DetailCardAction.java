/*
 * Function1 with two behaviours, selected by which constructor set variant. Variant 0 receives the
 * LinearLayout being filled by buildCloudDetailCard and appends a row of two clickable chips for a
 * host shown in a dialog. Variant 1 receives a Boolean and restyles one chip TextView through
 * RemoteHostUi.styleChip, using the stored string. Both variants return Unit.
 */
package app.remote;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.UiUtils;

import com.brivaza.app.MainActivity;

public final class DetailCardAction implements kotlin.jvm.functions.Function1 {
    public final int variant;
    /**
     * Typed as KeyEvent.Callback so it can hold either the TextView or the AlertDialog, since both
     * implement that interface. invoke casts it back according to variant.
     */
    public final KeyEvent.Callback target;
    public final Object data;
    public final MainActivity activity;

    public DetailCardAction(TextView textView, String str, MainActivity mainActivity) {
        this.variant = 1;
        this.target = textView;
        this.data = str;
        this.activity = mainActivity;
    }

    public DetailCardAction(MainActivity mainActivity, androidx.appcompat.app.AlertDialog dialog, CloudHostSummary cloudHostSummary) {
        this.variant = 0;
        this.activity = mainActivity;
        this.target = dialog;
        this.data = cloudHostSummary;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        Object cardData = this.data;
        KeyEvent.Callback callback = this.target;
        switch (this.variant) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) obj;
                MainActivity.Companion activityConstants = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linearLayout, "$this$buildCloudDetailCard");
                TextView[] root = new TextView[2];
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) callback;
                root[0] = UiUtils.createActionButton(mainActivity, 2131821230, "getString(...)", false);
                // Both chips get a HostActionClickListener2 with the same dialog and host, and the
                // two listeners differ only in their last argument, 0 or 1.
                root[0].setOnClickListener(new HostActionClickListener2(dialog, mainActivity, (CloudHostSummary) cardData, 0));
                String badgeLabel = mainActivity.getString(2131821095);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(badgeLabel, "getString(...)");
                root[1] = mainActivity.createBadge(badgeLabel, false);
                root[1].setOnClickListener(new HostActionClickListener2(dialog, mainActivity, (CloudHostSummary) cardData, 1));
                linearLayout.addView(mainActivity.createChipRow(root));
                break;
            default:
                // An argument that is not a Boolean throws ClassCastException here, and null
                // throws NullPointerException on unboxing.
                RemoteHostUi.styleChip((TextView) callback, (String) cardData, mainActivity, ((Boolean) obj).booleanValue());
                break;
        }
        return unit;
    }
}
