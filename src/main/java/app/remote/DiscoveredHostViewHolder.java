/*
 * Caches the five text views of a discovered host row once per view, so binding can set title,
 * subtitle, detail, status and time text without repeated lookups.
 */
package app.remote;

import android.view.View;
import android.widget.TextView;

import com.brivaza.app.R;

import kotlin.jvm.internal.Intrinsics;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder for one discovered host row.
 */
public final class DiscoveredHostViewHolder extends RecyclerView.ViewHolder {

    public final TextView detailText;
    public final TextView statusText;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView titleText;
    /**
     * The view must contain all five ids; a missing one fails the not-null check and throws during
     * construction, not at bind time.
     */
    public DiscoveredHostViewHolder(View view) {
        super(view);
        // Each lookup is checked before the cast to TextView, so a view of another type under the
        // same id throws ClassCastException.
        View titleView = view.findViewById(R.id.discoveredHostTitle);
        Intrinsics.checkNotNullExpressionValue(titleView, "findViewById(...)");
        this.titleText = (TextView) titleView;
        View subtitleView = view.findViewById(R.id.discoveredHostSubtitle);
        Intrinsics.checkNotNullExpressionValue(subtitleView, "findViewById(...)");
        this.subtitleText = (TextView) subtitleView;
        View detailView = view.findViewById(R.id.discoveredHostDetail);
        Intrinsics.checkNotNullExpressionValue(detailView, "findViewById(...)");
        this.detailText = (TextView) detailView;
        View statusView = view.findViewById(R.id.discoveredHostStatus);
        Intrinsics.checkNotNullExpressionValue(statusView, "findViewById(...)");
        this.statusText = (TextView) statusView;
        View timeView = view.findViewById(R.id.discoveredHostTime);
        Intrinsics.checkNotNullExpressionValue(timeView, "findViewById(...)");
        this.timeText = (TextView) timeView;
    }
}
