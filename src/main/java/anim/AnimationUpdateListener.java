/*
 * Drives two value animations from one listener. Kind 4 passes each animated float to
 * SplitViewController.applySplitRatio. Any other kind treats the float as the trackpad ripple's
 * radius, derives the ripple's alpha from it and redraws.
 */
package anim;

import android.animation.ValueAnimator;

import app.remote.SplitViewController;
import com.brivaza.app.TrackpadView;

/** Animation steps: 4 lays out the panes of SplitViewController, 5 grows the trackpad ripple. */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public AnimationUpdateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast assumes the animator produces Float values; any other value type throws
        // ClassCastException.
        float value = (Float) animation.getAnimatedValue();
        if (this.kind == 4) {
            ((SplitViewController) this.target).applySplitRatio(value);
            return;
        }
        TrackpadView view = (TrackpadView) this.target;
        // A radius of 10 gives an alpha of 200 × (1 − 10/40) = 150, and a radius of 20 gives 100.
        view.rippleRadius = value;
        // 0..40 px of radius: the alpha drops from 200 to 0.
        view.rippleAlpha = (int) (200 * (1f - value / 40f));
        view.invalidate();
    }
}
