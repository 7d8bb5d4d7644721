package anim;

import android.animation.ValueAnimator;

import app.remote.SplitViewController;
import com.brivaza.app.TrackpadView;

/** Pasos de animación: 4 reparte los paneles de SplitViewController, 5 agranda la onda del trackpad. */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public AnimationUpdateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (this.kind == 4) {
            ((SplitViewController) this.target).applySplitRatio(value);
            return;
        }
        TrackpadView view = (TrackpadView) this.target;
        view.rippleRadius = value;
        // 0..40 px de radio: el alfa baja de 200 a 0.
        view.rippleAlpha = (int) (200 * (1f - value / 40f));
        view.invalidate();
    }
}
