package app.remote;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import kotlin.ranges.RangesKt;

public final class SplitDividerTouchListener implements View.OnTouchListener {
    public float downPosition;
    public float startRatio;
    public final SplitViewController controller;

    public SplitDividerTouchListener(SplitViewController splitViewController) {
        this.controller = splitViewController;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        SplitViewController splitViewController = this.controller;
        LayoutMode splitHorizontal = LayoutMode.SPLIT_HORIZONTAL;
        // Touches outside SPLIT_HORIZONTAL return false and are left for other handlers.
        if (splitViewController.mode != splitHorizontal) {
            return false;
        }
        ViewParent parent = splitViewController.primaryPane.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup == null) {
            return false;
        }
        float height = viewGroup.getHeight();
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN and 2 is ACTION_MOVE. Up, cancel and other actions return false.
        if (actionMasked != 0) {
            if (actionMasked != 2) {
                return false;
            }
            boolean landscape = splitViewController.activity.getResources().getConfiguration().orientation == 2;
            // New ratio = start + drag / parent height, clamped to 0.3..0.8. Example: height 1000,
            // start 0.5, drag 150 gives 0.65, and drag 400 gives 0.9, which is clamped to 0.8.
            // In landscape the panes sit side by side, so the sideways drag over the width counts.
            splitViewController.ratio = RangesKt.coerceIn((landscape ? (motionEvent.getRawX() - this.downPosition) / viewGroup.getWidth() : (motionEvent.getRawY() - this.downPosition) / height) + this.startRatio, 0.3f, 0.8f);
            // Mode and ratio are saved on every move event, and apply() writes in the background.
            splitViewController.prefs.edit().putString("split_mode", splitViewController.mode.name()).putFloat("split_ratio", splitViewController.ratio).apply();
            if (splitViewController.mode == splitHorizontal) {
                splitViewController.applySplitRatio(splitViewController.ratio);
            }
            return true;
        }
        // Raw screen Y is used so the divider's own movement does not shift the reference point.
        // In landscape, where the drag is sideways, raw screen X is used instead.
        this.downPosition = splitViewController.activity.getResources().getConfiguration().orientation == 2 ? motionEvent.getRawX() : motionEvent.getRawY();
        this.startRatio = splitViewController.ratio;
        return true;
    }
}
