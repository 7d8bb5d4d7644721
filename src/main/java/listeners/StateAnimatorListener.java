package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.remote.LayoutMode;
import app.remote.SplitViewController;

/** When the split view's mode change ends, leaves only that mode's panes visible. */
public final class StateAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final SplitViewController controller;
    public final LayoutMode mode;

    public StateAnimatorListener(int kind, SplitViewController controller, LayoutMode mode) {
        this.kind = kind;
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.controller.primaryPane.setVisibility(this.mode == LayoutMode.FULL_TERMINAL ? View.GONE : View.VISIBLE);
        this.controller.secondaryPane.setVisibility(this.mode == LayoutMode.FULL_DESKTOP ? View.GONE : View.VISIBLE);
        this.controller.applySplitRatio(this.mode == LayoutMode.FULL_DESKTOP ? 1.0f : this.mode == LayoutMode.FULL_TERMINAL ? 0.0f : this.controller.ratio);
    }
}
