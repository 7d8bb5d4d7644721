/*
 * Renders a touchpad surface and reads gestures on it. onDraw paints a background, a 50 px grid
 * below a 24 px top bar, a handle pill and a dot, plus the finger cursor, a trail line and a tap
 * ripple, all from fields that onTouchEvent updates. Single-finger moves drive the cursor; two
 * fingers switch to scroll mode, which tracks the Y midpoint; three fingers set a flag. Short,
 * still releases count as taps and start a ripple. Sensitivity settings come through setters, and
 * sensitivity is clamped to 0.5–3.0.
 */
package com.brivaza.app;

import anim.AnimationUpdateListener;

import animator.AnimatorEndListener;

import kotlin.ranges.RangesKt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.remote.StreamSink;

import kotlin.jvm.internal.Intrinsics;

public final class TrackpadView extends View {
    public static final int DEFAULT_STATE;

    /**
     * Multiplies each single-finger move delta; the setter clamps it to 0.5–3.0.
     */
    public float sensitivity;
    public float scrollSensitivity;
    public boolean tapToClick;
    public boolean naturalScrolling;
    public final Paint backgroundPaint;
    public final Paint gridPaint;
    public final Paint cursorPaint;
    public final Paint trailPaint;
    public final Paint ripplePaint;
    public final Paint buttonPaint;
    public final Paint buttonDotPaint;
    /**
     * These sizes are used directly as pixel coordinates, not scaled by display density.
     */
    public final float topBarHeight;
    public final float buttonWidth;
    public final float buttonHeight;
    public final float dotSize;
    public float lastX;
    public float lastY;
    public boolean touching;
    public boolean scrolling;
    public float lastScrollY;
    /**
     * A value of 0 hides the trail; it is set to 120 on single-finger moves and reset on down and
     * release.
     */
    public int trailAlpha;
    public float trailStartX;
    public float cursorX;
    public float cursorY;
    public float trailStartY;
    public boolean rippleActive;
    public float rippleX;
    public float rippleY;
    public int rippleAlpha;
    public float rippleRadius;
    public float downX;
    public float downY;
    /**
     * Set from wall-clock time and compared with a later wall-clock reading to measure tap length.
     */
    public long downTime;
    public boolean scrollMoved;
    public boolean threeFingerActive;

    static {
        DEFAULT_STATE = 0;
    }

    public TrackpadView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.sensitivity = 1.5f;
        this.scrollSensitivity = 1.0f;
        this.tapToClick = true;
        this.naturalScrolling = true;

        Paint paint = new Paint();
        paint.setColor(-870704594);
        paint.setStyle(Paint.Style.FILL);
        this.backgroundPaint = paint;

        Paint gridStroke = new Paint(1);
        gridStroke.setColor(553648127);
        gridStroke.setStyle(Paint.Style.STROKE);
        gridStroke.setStrokeWidth(1.0f);
        this.gridPaint = gridStroke;

        Paint cursorFill = new Paint(1);
        cursorFill.setColor(-15232047);
        cursorFill.setStyle(Paint.Style.FILL);
        this.cursorPaint = cursorFill;

        Paint trailStroke = new Paint(1);
        trailStroke.setColor(-15232047);
        trailStroke.setStyle(Paint.Style.STROKE);
        trailStroke.setStrokeWidth(3.0f);
        trailStroke.setAlpha(120);
        this.trailPaint = trailStroke;

        Paint rippleStroke = new Paint(1);
        rippleStroke.setColor(-15232047);
        rippleStroke.setStyle(Paint.Style.STROKE);
        rippleStroke.setStrokeWidth(2.0f);
        this.ripplePaint = rippleStroke;

        Paint buttonFill = new Paint(1);
        buttonFill.setColor(-2130706433);
        buttonFill.setStyle(Paint.Style.FILL);
        this.buttonPaint = buttonFill;

        Paint buttonDotFill = new Paint(1);
        buttonDotFill.setColor(-2130706433);
        buttonDotFill.setStyle(Paint.Style.FILL);
        this.buttonDotPaint = buttonDotFill;

        this.topBarHeight = 24.0f;
        this.buttonWidth = 60.0f;
        this.buttonHeight = 4.0f;
        this.dotSize = 16.0f;
    }

    /**
     * Resets the ripple to radius 0 and alpha 200, then starts a 300 ms animator from 0 to 40.
     * onDraw reads rippleX, rippleY, rippleRadius and rippleAlpha while rippleActive is set.
     */
    public final void startRipple(float x, float y) {
        this.rippleX = x;
        this.rippleY = y;
        this.rippleRadius = 0.0f;
        this.rippleAlpha = 200;
        this.rippleActive = true;
        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(0.0f, 40.0f);
        valueAnimatorOfFloat.setDuration(300L);
        valueAnimatorOfFloat.addUpdateListener(new AnimationUpdateListener(this, 5));
        valueAnimatorOfFloat.addListener(new AnimatorEndListener(this, 7));
        valueAnimatorOfFloat.start();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        canvas.drawRect(0.0f, 0.0f, width, height, this.backgroundPaint);

        // Vertical lines run every 50 px starting at x = 50, from below the top bar to the bottom;
        // a 320 px width gets lines at 50 through 300, six in all.
        float gridX = 50.0f;
        while (true) {
            Paint paint = this.gridPaint;
            if (!(gridX < width)) {
                break;
            }
            canvas.drawLine(gridX, this.topBarHeight, gridX, height, paint);
            gridX += 50.0f;
        }

        for (float gridY = this.topBarHeight + 50.0f; gridY < height; gridY += 50.0f) {
            canvas.drawLine(0.0f, gridY, width, gridY, this.gridPaint);
        }

        float centerX = width / 2.0f;
        float barCenterY = this.topBarHeight / 2.0f;
        float halfButtonWidth = this.buttonWidth / 2.0f;
        float halfButtonHeight = this.buttonHeight / 2.0f;
        // The 60x4 pill is centered in the bar at y 12 with corner radius 2, so its ends are fully
        // round. On a 400 px width it spans x 170–230 and y 10–14.
        canvas.drawRoundRect(centerX - halfButtonWidth, barCenterY - halfButtonHeight, centerX + halfButtonWidth, barCenterY + halfButtonHeight, halfButtonHeight, halfButtonHeight, this.buttonPaint);
        // The dot has radius 8 and sits 24 px in from the right edge, vertically centered in the
        // bar.
        canvas.drawCircle(width - 24.0f, barCenterY, this.dotSize / 2.0f, this.buttonDotPaint);

        if (this.touching) {
            canvas.drawCircle(this.cursorX, this.cursorY, 12.0f, this.cursorPaint);
        }

        // trailStart changes only on down and on release, so during a drag the line runs from the
        // touch-down point to the current finger position.
        int alpha = this.trailAlpha;
        if (alpha > 0) {
            this.trailPaint.setAlpha(alpha);
            canvas.drawLine(this.trailStartX, this.trailStartY, this.cursorX, this.cursorY, this.trailPaint);
        }

        if (this.rippleActive) {
            this.ripplePaint.setAlpha(this.rippleAlpha);
            canvas.drawCircle(this.rippleX, this.rippleY, this.rippleRadius, this.ripplePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");

        int pointerCount = event.getPointerCount();
        switch (event.getActionMasked()) {
            // ACTION_DOWN starts a new gesture and clears every mode flag and the trail.
            case 0:
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.downX = event.getX();
                this.downY = event.getY();
                this.downTime = System.currentTimeMillis();
                this.touching = true;
                this.cursorX = event.getX();
                this.cursorY = event.getY();
                this.trailStartX = event.getX();
                this.trailStartY = event.getY();
                this.trailAlpha = 0;
                this.scrolling = false;
                this.scrollMoved = false;
                this.threeFingerActive = false;
                invalidate();
                break;
            // UP (1) and CANCEL (3) take the same path. A gesture counts as a tap only if
            // tap-to-click is on, it lasted under 200 ms and the first pointer moved under 10 px.
            case 1:
            case 3:
                long elapsed = System.currentTimeMillis() - this.downTime;
                float distance = (float) Math.hypot(event.getX() - this.downX, event.getY() - this.downY);
                if (this.tapToClick && elapsed < 200 && distance < 10.0f) {
                    // A three-finger tap, or a two-finger tap whose scroll never moved, ripples at
                    // the down point. A plain single-finger tap ripples at the release point, and
                    // a two-finger gesture that did scroll gives no ripple.
                    if (this.threeFingerActive) {
                        startRipple(this.downX, this.downY);
                    } else if (!this.scrolling || this.scrollMoved) {
                        if (!this.scrolling && !this.threeFingerActive) {
                            startRipple(event.getX(), event.getY());
                        }
                    } else {
                        startRipple(this.downX, this.downY);
                    }
                }
                this.touching = false;
                this.scrolling = false;
                this.threeFingerActive = false;
                this.trailAlpha = 0;
                // Moving the trail start to the cursor leaves the next trail starting where this
                // gesture ended.
                this.trailStartX = this.cursorX;
                this.trailStartY = this.cursorY;
                invalidate();
                break;
            case 2:
                // Single-finger tracking runs only outside scroll and three-finger modes. There is
                // no case for a pointer lifting, so once a gesture enters either mode, one-finger
                // moves are ignored until release. The cursor jumps to the finger, while the
                // deltas are scaled: a 4 px move at sensitivity 1.5 gives 6.
                if (pointerCount == 1 && !this.scrolling && !this.threeFingerActive) {
                    float x = (event.getX() - this.lastX) * this.sensitivity;
                    float y = (event.getY() - this.lastY) * this.sensitivity;
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                    this.cursorX = event.getX();
                    this.cursorY = event.getY();
                    this.trailAlpha = 120;
                    if (Math.abs(x) > 0.1f || Math.abs(y) > 0.1f) {
                    }
                } else if (pointerCount == 2 && this.scrolling) {
                    // Scroll uses the average Y of the first two pointers. A midpoint moving from
                    // 100 to 103 at scrollSensitivity 1 gives delta 3, which sets scrollMoved.
                    // lastScrollY updates on every event, so drift of 1 px or less per event never
                    // sets it.
                    float midY = (event.getY(0) + event.getY(1)) / 2.0f;
                    float delta = (midY - this.lastScrollY) * this.scrollSensitivity;
                    this.lastScrollY = midY;
                    if (Math.abs(delta) > 1.0f) {
                        this.scrollMoved = true;
                    }
                }
                invalidate();
                break;
            case 5:
                // POINTER_DOWN (5) with two pointers starts scroll mode from the current midpoint;
                // a third pointer sets the three-finger flag, which stays on until release.
                if (pointerCount == 2) {
                    this.scrolling = true;
                    this.scrollMoved = false;
                    this.lastScrollY = (event.getY(0) + event.getY(1)) / 2.0f;
                } else if (pointerCount == 3) {
                    this.threeFingerActive = true;
                }
                break;
        }

        // Always returning true keeps the view receiving the rest of every gesture it sees.
        return true;
    }

    public final boolean getTapToClick() {
        return this.tapToClick;
    }

    public final void setNaturalScrolling(boolean naturalScrolling) {
        this.naturalScrolling = naturalScrolling;
    }

    public final float getScrollSensitivity() {
        return this.scrollSensitivity;
    }

    public final void setScrollSensitivity(float scrollSensitivity) {
        this.scrollSensitivity = scrollSensitivity;
    }

    public final float getSensitivity() {
        return this.sensitivity;
    }

    public final void setSensitivity(float sensitivity) {
        // Out-of-range values are clamped, not rejected; for example 5.0 becomes 3.0 and 0.2
        // becomes 0.5.
        this.sensitivity = RangesKt.coerceIn(sensitivity, 0.5f, 3.0f);
    }

    public final boolean getNaturalScrolling() {
        return this.naturalScrolling;
    }

    public final void setTapToClick(boolean tapToClick) {
        this.tapToClick = tapToClick;
    }

    public final StreamSink getListener() {
        return null;
    }

    public final void setListener(StreamSink listener) {
    }
}
