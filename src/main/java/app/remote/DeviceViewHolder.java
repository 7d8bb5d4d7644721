/*
 * Holds one device row for a RecyclerView. It looks up eight child views of the item once, in its
 * constructor, and keeps them in final fields so binding code can fill them without repeated
 * lookups. Each lookup goes through checkNotNullExpressionValue, so a layout that lacks any of the
 * ids fails at construction with a NullPointerException, not later during binding.
 */
package app.remote;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final TextView addressText;
    public final LinearLayout badgeLayout;
    public final MaterialCardView card;
    public final ImageView iconView;
    public final TextView nameText;
    public final TextView statusText;
    public final TextView subtitleText;
    public final TextView timeText;

    /**
     * The view must be inflated from a layout that has all eight ids, with types that match the
     * casts: a MaterialCardView, an ImageView, a LinearLayout and five TextViews.
     */
    public DeviceViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(2131230906);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.card = (MaterialCardView) findViewById;
        View findViewById2 = view.findViewById(2131230913);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.nameText = (TextView) findViewById2;
        View findViewById3 = view.findViewById(2131230909);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.subtitleText = (TextView) findViewById3;
        View findViewById4 = view.findViewById(2131230912);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.addressText = (TextView) findViewById4;
        View findViewById5 = view.findViewById(2131230908);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.iconView = (ImageView) findViewById5;
        View findViewById6 = view.findViewById(2131230907);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        this.badgeLayout = (LinearLayout) findViewById6;
        View findViewById7 = view.findViewById(2131230911);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
        this.statusText = (TextView) findViewById7;
        View findViewById8 = view.findViewById(2131230910);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
        this.timeText = (TextView) findViewById8;
    }
}
