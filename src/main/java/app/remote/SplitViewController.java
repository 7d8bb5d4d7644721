/*
 * Shows either the primary pane alone, both panes with a draggable divider, or the secondary pane
 * alone, restoring the mode and split ratio saved in "split_view_prefs". The constructor reads
 * both saved values, builds the divider, attaches it to the primary pane's parent with a
 * SplitDividerTouchListener, and applies the restored mode by setting visibilities.
 * applySplitRatio sizes the panes from the parent's current size, the divider thickness and a
 * fraction, along the width in landscape and along the height otherwise.
 */
package app.remote;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.brivaza.app.RemoteDesktopActivity;

public final class SplitViewController {
    public final int handleHeightDp;
    public final long animationMs;
    public final RemoteDesktopActivity activity;
    public final View handle;
    public LayoutMode mode;
    public final ViewGroup primaryPane;
    public float ratio;
    public final SharedPreferences prefs;
    public final ViewGroup secondaryPane;

    public SplitViewController(RemoteDesktopActivity remoteDesktopActivity, ViewGroup viewGroup, ViewGroup secondaryGroup) {
        this.activity = remoteDesktopActivity;
        this.primaryPane = viewGroup;
        this.secondaryPane = secondaryGroup;
        this.prefs = remoteDesktopActivity.getSharedPreferences("split_view_prefs", 0);
        this.mode = LayoutMode.FULL_DESKTOP;
        this.ratio = 0.6f;
        this.handleHeightDp = 8;
        this.animationMs = 250;
        // An absent or null entry falls back to the name of FULL_DESKTOP. A stored name that
        // matches no LayoutMode constant makes valueOf throw, and the catch below applies the same
        // fallback.
        String string = this.prefs.getString("split_mode", LayoutMode.FULL_DESKTOP.name());
        if (string == null) {
            string = LayoutMode.FULL_DESKTOP.name();
        }
        try {
            this.mode = LayoutMode.valueOf(string);
        } catch (IllegalArgumentException unused) {
            this.mode = LayoutMode.FULL_DESKTOP;
        }
        // The saved ratio is clamped to 0.3 through 0.8, so a saved 0.95 becomes 0.8 and a saved
        // 0.1 becomes 0.3.
        this.ratio = kotlin.ranges.RangesKt.coerceIn(this.prefs.getFloat("split_ratio", 0.6f), 0.3f, 0.8f);
        // Draggable divider placed between the two panes
        int i = (int) (this.handleHeightDp * this.activity.getResources().getDisplayMetrics().density);
        View view = new View(this.activity);
        view.setBackgroundColor(-13421756);
        view.setLayoutParams(new FrameLayout.LayoutParams(-1, i));
        view.setVisibility(8);
        view.setOnTouchListener(new SplitDividerTouchListener(this));
        ViewParent parent = this.primaryPane.getParent();
        ViewGroup handleParent = null;
        if (parent instanceof ViewGroup) {
            handleParent = (ViewGroup) parent;
        }
        // If the primary pane has no ViewGroup parent, the divider is still stored in handle but
        // is never attached.
        if (handleParent != null) {
            handleParent.addView(view);
        }
        this.handle = view;
        // Dispatch is by ordinal, so it depends on the declaration order of LayoutMode: 0 shows
        // the primary pane only, 1 shows the split, and 2 shows the secondary pane only.
        switch (this.mode.ordinal()) {
            case 0:
                this.primaryPane.setVisibility(0);
                this.secondaryPane.setVisibility(8);
                View primaryOnlyHandle = this.handle;
                if (primaryOnlyHandle != null) {
                    primaryOnlyHandle.setVisibility(8);
                    return;
                }
                return;
            case 1:
                this.primaryPane.setVisibility(0);
                this.secondaryPane.setVisibility(0);
                View splitHandle = this.handle;
                if (splitHandle != null) {
                    splitHandle.setVisibility(0);
                }
                // This runs inside the constructor, so the parent may not have been measured yet.
                // A zero parent size then gives both panes zero size until applySplitRatio runs
                // again.
                applySplitRatio(this.ratio);
                return;
            case 2:
                this.primaryPane.setVisibility(8);
                this.secondaryPane.setVisibility(0);
                View secondaryOnlyHandle = this.handle;
                if (secondaryOnlyHandle != null) {
                    secondaryOnlyHandle.setVisibility(8);
                    return;
                }
                return;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    /**
     * The divider thickness is taken out of the parent's length first, the primary pane gets
     * fraction f of the rest (truncated), and the secondary pane gets what remains after the
     * primary and the divider. For example, a height of 1000, a divider of 16 and f = 0.6 give the
     * primary pane 984 × 0.6 = 590 px and the secondary pane 1000 - 590 - 16 = 394 px. The method
     * does nothing if the primary pane has no ViewGroup parent.
     */
    public final void applySplitRatio(float f) {
        int i;
        int primarySize;
        int remainingSize;
        ViewGroup.LayoutParams layoutParams;
        ViewParent parent = this.primaryPane.getParent();
        ViewGroup viewGroup = null;
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            int height = viewGroup.getHeight();
            View measuredHandle = this.handle;
            if (measuredHandle == null || (layoutParams = measuredHandle.getLayoutParams()) == null) {
                // Without a divider or its layout params, no space is reserved for it.
                i = 0;
            } else {
                i = layoutParams.height;
            }
            // Landscape splits side by side, portrait splits top and bottom
            if (this.activity.getResources().getConfiguration().orientation == 2) {
                int width = viewGroup.getWidth();
                primarySize = (int) (((float) (width - i)) * f);
                remainingSize = width - primarySize;
                ViewGroup.LayoutParams primaryParams = this.primaryPane.getLayoutParams();
                primaryParams.width = primarySize;
                // -1 is MATCH_PARENT, so both panes fill the cross axis.
                primaryParams.height = -1;
                this.primaryPane.setLayoutParams(primaryParams);
                ViewGroup.LayoutParams secondaryParams = this.secondaryPane.getLayoutParams();
                secondaryParams.width = remainingSize - i;
                secondaryParams.height = -1;
                this.secondaryPane.setLayoutParams(secondaryParams);
            } else {
                primarySize = (int) (((float) (height - i)) * f);
                remainingSize = height - primarySize;
                ViewGroup.LayoutParams primaryParams = this.primaryPane.getLayoutParams();
                primaryParams.width = -1;
                primaryParams.height = primarySize;
                this.primaryPane.setLayoutParams(primaryParams);
                ViewGroup.LayoutParams secondaryParams = this.secondaryPane.getLayoutParams();
                secondaryParams.width = -1;
                secondaryParams.height = remainingSize - i;
                this.secondaryPane.setLayoutParams(secondaryParams);
            }
            this.primaryPane.requestLayout();
            this.secondaryPane.requestLayout();
            View handleView = this.handle;
            if (handleView != null) {
                handleView.requestLayout();
            }
        }
    }
}
