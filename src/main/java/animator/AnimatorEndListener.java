/*
 * Ends the trackpad ripple when its animation finishes. Android also calls onAnimationEnd after a
 * cancel, so the ripple is cleared on either path; the other callbacks keep the adapter's empty
 * bodies.
 */
package animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.brivaza.app.TrackpadView;

/** End of the trackpad ripple: turns it off and redraws. */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int kind;

    public AnimatorEndListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        TrackpadView view = (TrackpadView) this.target;
        view.rippleActive = false;
        // invalidate schedules a redraw, so the view's next draw sees rippleActive set to false.
        view.invalidate();
    }
}
