/*
 * Builds and drives a horizontal strip of monitor tabs. setMonitors drops virtual monitors and
 * calls rebuildStrip, which recreates one sized tab per monitor plus a trailing tab keyed
 * "__ALL__" and records each tab in tabViews. selectMonitors parses a selection id into
 * allSelected and selectedIds, and refreshTabStyles repaints every tab border from that shared
 * state, so the selection is reapplied after each rebuild. Tab clicks, long presses and drops go
 * to listener objects that capture this strip or the monitor, and hide() fades the strip out with
 * a slide-up animation.
 */
package app.remote;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaza.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.actions.ClickActionListener;
import app.ui.input.AllTabClickListener;
import app.ui.input.RemoteTouchListener;
import app.worker.ActionRunnable;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class MonitorStrip {
    /**
     * True when the reserved "__ALL__" id was last selected; selectedIds is then empty.
     */
    public boolean allSelected;
    /**
     * hide() returns at once while this is false.
     */
    public boolean visible;
    public final RemoteDesktopCallback onSelect;
    public final RemoteDesktopCallback onChange;
    public final Context context;
    /**
     * Typed as Object but holds a List of MonitorInfo: the empty list at first, then the
     * non-virtual monitors passed to setMonitors.
     */
    public Object monitors;
    /**
     * Holds at most two trimmed, non-empty ids, filled by selectMonitors.
     */
    public final ArrayList<String> selectedIds;
    /**
     * Iteration order follows the on-screen order, with the all tab last. Keys are monitor ids, so
     * with a duplicate id only the later tab stays reachable for restyling.
     */
    public final LinkedHashMap<String, View> tabViews;
    public final LinearLayout rootLayout;
    public final HorizontalScrollView scrollView;
    public final LinearLayout stripLayout;
    public final TextView hintLabel;
    public final GestureDetector gestureDetector;

    public MonitorStrip(ViewGroup rootView, RemoteDesktopCallback onSelect, RemoteDesktopCallback onChange) {
        this.onSelect = onSelect;
        this.onChange = onChange;
        Context context = rootView.getContext();
        this.context = context;
        this.monitors = EmptyList.INSTANCE;
        this.selectedIds = new ArrayList<>();
        this.tabViews = new LinkedHashMap<>();
        LinearLayout rootLayout = new LinearLayout(context);
        // Vertical orientation (1) puts the hint label above the scrolling row. Width matches the
        // parent and height wraps its content.
        rootLayout.setOrientation(1);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        rootLayout.setBackgroundColor(-16119286);
        // Starts GONE (8), so it takes no space until shown.
        rootLayout.setVisibility(8);
        this.rootLayout = rootLayout;
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        scrollView.setHorizontalScrollBarEnabled(false);
        this.scrollView = scrollView;
        LinearLayout stripLayout = new LinearLayout(context);
        // Horizontal orientation (0) lays the tabs side by side. Wrap-content width lets the row
        // grow past the screen so the scroll view can scroll it.
        stripLayout.setOrientation(0);
        stripLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        stripLayout.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Centres the tabs vertically within the row.
        stripLayout.setGravity(16);
        this.stripLayout = stripLayout;
        TextView hintLabel = new TextView(context);
        hintLabel.setText(hintLabel.getContext().getString(R.string.monitor_hint_drag));
        hintLabel.setTextColor(-7829368);
        hintLabel.setTextSize(10f);
        hintLabel.setGravity(17);
        hintLabel.setPadding(dp(4), dp(3), dp(4), 0);
        // Hidden by default; rebuildStrip shows it only when there is more than one monitor.
        hintLabel.setVisibility(8);
        this.hintLabel = hintLabel;
        // The hint is added before the scroll view, so it appears above the tabs.
        this.scrollView.addView(this.stripLayout);
        this.rootLayout.addView(this.hintLabel);
        this.rootLayout.addView(this.scrollView);
        rootView.addView(this.rootLayout);
        // Gestures are passed to a PaneSwipeListener that is given this strip.
        this.gestureDetector = new GestureDetector(context, new PaneSwipeListener(this));
        this.rootLayout.setOnTouchListener(new RemoteTouchListener(this, 1));
    }

    public final GradientDrawable createTabBackground(boolean selected) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setColor(-15066578);
        // Corner radius and stroke widths are converted from dp to whole pixels. Selected tabs get
        // a 3dp accent stroke and others a 1dp stroke.
        gradientDrawable.setCornerRadius(this.dp(4));
        if (selected) {
            gradientDrawable.setStroke(this.dp(3), -15232047);
        } else {
            gradientDrawable.setStroke(this.dp(1), -13421773);
        }
        return gradientDrawable;
    }

    public final int dp(int n) {
        // The cast truncates toward zero: 3dp at density 1.5 is 4.5 and becomes 4px.
        return (int) (n * this.context.getResources().getDisplayMetrics().density);
    }

    public final void hide() {
        if (!this.visible) {
            return;
        }
        // Cleared before the animation starts, so a second call during the fade returns early.
        this.visible = false;
        // Fade out while sliding up by the strip height, at least 60dp.
        this.rootLayout.animate().alpha(0f).translationY(-RangesKt.coerceAtLeast(this.rootLayout.getHeight(), this.dp(60))).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new ActionRunnable(this, 17)).start();
    }

    public final void rebuildStrip() {
        // Views and the id map are cleared together so tabs from a previous monitor list never get
        // restyled.
        this.stripLayout.removeAllViews();
        this.tabViews.clear();
        for (Object next : (List) this.monitors) {
            MonitorInfo monitor = (MonitorInfo) next;
            float density = context.getResources().getDisplayMetrics().density;
            // Height is fixed at 50dp. At density 2, a 1920x1080 monitor gets height 100px and
            // width max(140, 100*1.78) = 177px, while a 1080x1920 one gets max(140, 56) = 140px. A
            // zero height is treated as 1 so the division stays finite.
            int height = (int) (50 * density);
            // Tab width follows the monitor's aspect ratio, but is never narrower than 70dp.
            int width = Math.max((int) (70 * density), (int) (height * (monitor.width / RangesKt.coerceAtLeast(monitor.height, 1.0F))));
            FrameLayout frameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(dp(3), dp(2), dp(3), dp(2));
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackground(createTabBackground(false));
            frameLayout.setClickable(true);
            frameLayout.setFocusable(true);
            // Click, long-click and drag handlers each capture this MonitorInfo, so they act on
            // the monitor as it was when the strip was built.
            frameLayout.setOnClickListener(new ClickActionListener(8, this, monitor));
            frameLayout.setOnLongClickListener(new MonitorDragListener(monitor, frameLayout));
            frameLayout.setOnDragListener(new ItemDragListener(this, monitor));
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(1);
            linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, 17));
            linearLayout.setGravity(17);
            TextView idView = new TextView(context);
            // The id is both the tab's visible label and its key in tabViews, which links the tab
            // to selectedIds.
            String id = monitor.id;
            idView.setText(id);
            idView.setTextColor(-4144960);
            idView.setTextSize(11f);
            Typeface typeface = Typeface.MONOSPACE;
            idView.setTypeface(typeface);
            idView.setGravity(17);
            linearLayout.addView(idView);
            TextView sizeView = new TextView(context);
            sizeView.setText(monitor.width + "x" + monitor.height);
            sizeView.setTextColor(-10066330);
            sizeView.setTextSize(8f);
            sizeView.setTypeface(typeface);
            sizeView.setGravity(17);
            linearLayout.addView(sizeView);
            // Primary monitors get a third line with a star marker.
            if (monitor.primary) {
                TextView primaryView = new TextView(context);
                primaryView.setText("★");
                primaryView.setTextColor(-15232047);
                primaryView.setTextSize(8f);
                primaryView.setGravity(17);
                linearLayout.addView(primaryView);
            }
            frameLayout.addView(linearLayout);
            this.tabViews.put(id, frameLayout);
            this.stripLayout.addView(frameLayout);
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The all tab is added after every monitor tab, even when the list is empty, at the
        // 70x50dp minimum tab size.
        FrameLayout allTab = new FrameLayout(context);
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams((int) (70 * density), (int) (50 * density));
        allParams.setMargins(dp(3), dp(2), dp(3), dp(2));
        allTab.setLayoutParams(allParams);
        allTab.setBackground(createTabBackground(false));
        allTab.setClickable(true);
        allTab.setFocusable(true);
        allTab.setOnClickListener(new AllTabClickListener(this, 7));
        TextView allLabel = new TextView(context);
        allLabel.setText(allLabel.getContext().getString(R.string.monitor_all));
        allLabel.setTextColor(-4144960);
        allLabel.setTextSize(12f);
        allLabel.setTypeface(Typeface.MONOSPACE);
        allLabel.setGravity(17);
        allLabel.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, 17));
        allTab.addView(allLabel);
        // Registered under the same reserved key that selectMonitors and refreshTabStyles test.
        this.tabViews.put("__ALL__", allTab);
        this.stripLayout.addView(allTab);
        // The hint only shows when there are at least two monitors.
        this.hintLabel.setVisibility(((List) this.monitors).size() < 2 ? 8 : 0);
        // Tabs are created unselected, so the current selection is reapplied here.
        this.refreshTabStyles();
    }

    public final void selectMonitors(String monitorId) {
        // The reserved "__ALL__" id selects the all tab and leaves selectedIds empty.
        this.allSelected = monitorId.equals("__ALL__");
        this.selectedIds.clear();
        if (!this.allSelected) {
            // Ids may be joined by '+'. For example, " A + B+ +C" splits into " A ", " B", " ",
            // "C", which trim to A, B, "", C. The empty one is dropped, and A and B are kept.
            List<String> parts = StringsKt.split(monitorId, new String[]{"+"}, false, 0);
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : parts) {
                trimmed.add(StringsKt.trim((CharSequence) part).toString());
            }
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String id : trimmed) {
                if (id.length() > 0) {
                    nonEmpty.add(id);
                }
            }
            // At most two monitors can be selected at once.
            for (String id : CollectionsKt.take(nonEmpty, 2)) {
                this.selectedIds.add(id);
            }
        }
        // Also runs for an empty or unmatched id, which leaves every tab unselected.
        this.refreshTabStyles();
    }

    public final void setMonitors(List monitors) {
        ArrayList arrayList = new ArrayList<>();
        for (Object next : monitors) {
            // Virtual monitors are dropped here, so they never get tabs and never count toward the
            // hint's two-monitor threshold.
            if (!((MonitorInfo) next).virtual) {
                arrayList.add(next);
            }
        }
        // A new list is stored, so later changes to the caller's list do not reach the strip.
        this.monitors = arrayList;
        this.rebuildStrip();
    }

    public final void refreshTabStyles() {
        for (Map.Entry<String, View> entry : this.tabViews.entrySet()) {
            String key = entry.getKey();
            // The all tab is highlighted from allSelected, and every other tab from membership in
            // selectedIds.
            entry.getValue().setBackground(this.createTabBackground(Intrinsics.areEqual(key, "__ALL__") ? this.allSelected : this.selectedIds.contains(key)));
        }
    }
}
