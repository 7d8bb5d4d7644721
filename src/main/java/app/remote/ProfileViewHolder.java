/*
 * Holds one connection-profile row for a RecyclerView. It looks up fourteen child views once, in
 * its constructor, and keeps them in final fields for binding code; ProfileStatusUpdater, for
 * instance, reads card, statusBar, statusText and connectButton. Each lookup is checked with
 * checkNotNullExpressionValue, so a layout missing any id fails at construction with a
 * NullPointerException instead of during binding.
 */
package app.remote;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView card;
    public final TextView detailText1;
    public final TextView detailText2;
    public final TextView detailText3;
    public final TextView hostText;
    public final ImageButton moreButton;
    public final TextView portText;
    /**
     * A plain View, not a TextView; ProfileStatusUpdater gives it an oval status dot as its
     * background and toggles its visibility.
     */
    public final View statusBar;
    public final TextView statusText;
    public final TextView titleText;
    public final MaterialButton connectButton;
    public final TextView macText;
    /**
     * Also kept as a plain View with no cast, so a view of any type with this id is accepted.
     */
    public final View statusIndicator;
    public final TextView versionText;

    /**
     * The layout must contain all fourteen ids with matching types: a MaterialCardView, an
     * ImageButton, a MaterialButton, two untyped Views and nine TextViews.
     */
    public ProfileViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(2131231319);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.card = (MaterialCardView) findViewById;
        View findViewById2 = view.findViewById(2131231320);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.statusIndicator = findViewById2;
        View findViewById3 = view.findViewById(2131231321);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.titleText = (TextView) findViewById3;
        View findViewById4 = view.findViewById(2131231323);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.hostText = (TextView) findViewById4;
        View findViewById5 = view.findViewById(2131231324);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.portText = (TextView) findViewById5;
        View findViewById6 = view.findViewById(2131231314);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        this.statusBar = findViewById6;
        View findViewById7 = view.findViewById(2131231315);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
        this.statusText = (TextView) findViewById7;
        View findViewById8 = view.findViewById(2131231322);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
        this.macText = (TextView) findViewById8;
        View findViewById9 = view.findViewById(2131231329);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(...)");
        this.versionText = (TextView) findViewById9;
        View findViewById10 = view.findViewById(2131231293);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(...)");
        this.moreButton = (ImageButton) findViewById10;
        View findViewById11 = view.findViewById(2131230888);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(...)");
        this.detailText1 = (TextView) findViewById11;
        View findViewById12 = view.findViewById(2131230889);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "findViewById(...)");
        this.detailText2 = (TextView) findViewById12;
        View findViewById13 = view.findViewById(2131230890);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "findViewById(...)");
        this.detailText3 = (TextView) findViewById13;
        View findViewById14 = view.findViewById(2131231592);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "findViewById(...)");
        this.connectButton = (MaterialButton) findViewById14;
    }
}
