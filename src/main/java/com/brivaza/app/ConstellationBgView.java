/*
 * Draws an animated background of 14 drifting stars into an offscreen bitmap, capped in
 * resolution, and stretches it to fill the view. onSizeChanged creates the bitmap and the scale
 * factors. onDraw advances time, eases a pointer toward the touch point set by handleTouch or
 * toward a wandering path, then moves the stars and draws links, pointer lines, glows, expanding
 * rings and a central pulse. Each frame first covers the bitmap with a translucent fill, so
 * earlier frames fade into trails. The lifecycle callbacks repost frameRunnable after 32 ms only
 * while shouldAnimate holds; under reduced motion a single static frame is kept and redrawn.
 */
package com.brivaza.app;

import app.util.UiUtils;
import kotlin.random.Random;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.remote.AnimationRunner;
import app.remote.ReducedMotionProbe;
import remote.Star;

import app.ui.AppHelpers;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.math.MathKt;

import kotlin.jvm.internal.Intrinsics;

public final class ConstellationBgView extends View {
    /**
     * The count of 14 is also hard-coded in onDraw's pairing loop, so the two must change
     * together.
     */
    public final Star[] stars = new Star[14];
    public final Paint fadePaint;
    public final Paint linePaint;
    public final Paint glowPaint;
    public final Paint bitmapPaint;
    public final Matrix shaderMatrix;
    public final RadialGradient[] starGradients;
    public final RadialGradient coreGradient;
    public final RadialGradient centerGradient;
    /**
     * Offscreen buffer kept between frames; onDraw returns without drawing until onSizeChanged has
     * created both this bitmap and frameCanvas.
     */
    public Bitmap frameBitmap;
    public Canvas frameCanvas;
    /**
     * Set after a full render; under reduced motion it stops further rendering until onSizeChanged
     * clears it.
     */
    public boolean frameDrawn;
    /**
     * Bitmap pixels per view pixel, never above 1; onDraw uses it to convert touch positions into
     * bitmap space.
     */
    public float renderScale;
    public boolean touchActive;
    public float touchX;
    public float touchY;
    /**
     * Eased pointer position in bitmap pixels, reset to the bitmap center whenever the size
     * changes.
     */
    public float pointerX;
    public float pointerY;
    /**
     * Display density times renderScale, so lengths given in dp come out at the right size inside
     * the downscaled bitmap.
     */
    public float pixelScale;
    public boolean frameScheduled;
    public final Rect destRect;
    public final int[] screenLocation;
    public final long startTime;
    public final Lazy reducedMotion;
    public final AnimationRunner frameRunnable;

    public static final int[] STAR_COLORS = {Color.rgb(232, 220, 198), Color.rgb(154, 168, 106), Color.rgb(168, 90, 85)};

    public static final int ACCENT_COLOR = Color.rgb(255, 36, 54);
    public static final int CORE_COLOR = Color.rgb(255, 242, 236);

    public ConstellationBgView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        Star[] starArr = this.stars;
        for (int index = 0; index < 14; index++) {
            Random randomSource = Random.Default;
            // The arguments are two fractions in [0,1), two angles in [0,6.3), a value in
            // [0.4,1.3), a palette index cycling 0,1,2 and a value in [2.2,3.7).
            starArr[index] = new Star(randomSource.nextFloat(), randomSource.nextFloat(), randomSource.nextFloat() * 6.3f, 6.3f * randomSource.nextFloat(), (randomSource.nextFloat() * 0.9f) + 0.4f, index % STAR_COLORS.length, (randomSource.nextFloat() * 1.5f) + 2.2f);
        }
        Paint paint = new Paint();
        // An alpha of round(255*0.32) = 82 gives a translucent fill; painting it over the kept
        // bitmap each frame dims older content gradually instead of clearing it.
        paint.setColor(Color.argb(MathKt.roundToInt(255.0f * 0.32f), 6, 6, 7));
        paint.setStyle(Paint.Style.FILL);
        this.fadePaint = paint;
        Paint strokePaint = new Paint(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        // ADD blending makes overlapping lines and glows brighten one another rather than cover
        // each other.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        this.linePaint = strokePaint;
        Paint fillPaint = new Paint(1);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        this.glowPaint = fillPaint;
        // Flag 2 is FILTER_BITMAP_FLAG, which smooths the downscaled bitmap when it is stretched
        // to view size.
        this.bitmapPaint = new Paint(2);
        this.shaderMatrix = new Matrix();
        int[] colors = STAR_COLORS;
        RadialGradient[] gradients = new RadialGradient[colors.length];
        for (int index = 0; index < colors.length; index++) {
            // Each gradient has unit radius at the origin; onDraw scales and moves it with
            // shaderMatrix, so one gradient per palette color serves every star of that color.
            gradients[index] = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{AppHelpers.withAlpha(colors[index], 0.34f), AppHelpers.withAlpha(colors[index], 0.0f)}, (float[]) null, Shader.TileMode.CLAMP);
        }
        this.starGradients = gradients;
        this.coreGradient = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{AppHelpers.withAlpha(CORE_COLOR, 0.95f), AppHelpers.withAlpha(ACCENT_COLOR, 0.6f), AppHelpers.withAlpha(ACCENT_COLOR, 0.0f)}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
        // Same colors as coreGradient, but the accent stop sits at 0.35 instead of 0.5, with a
        // higher alpha.
        this.centerGradient = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{AppHelpers.withAlpha(CORE_COLOR, 0.95f), AppHelpers.withAlpha(ACCENT_COLOR, 0.75f), AppHelpers.withAlpha(ACCENT_COLOR, 0.0f)}, new float[]{0.0f, 0.35f, 1.0f}, Shader.TileMode.CLAMP);
        this.renderScale = 1.0f;
        this.pixelScale = 1.0f;
        this.destRect = new Rect();
        this.screenLocation = new int[2];
        this.startTime = SystemClock.uptimeMillis();
        this.reducedMotion = LazyKt.lazy(new ReducedMotionProbe(context, 0));
        this.frameRunnable = new AnimationRunner(this, 0);
    }

    private final boolean getReduced() {
        return (Boolean) this.reducedMotion.getValue();
    }

    // Tracks a touch reported in screen coordinates so the pointer can follow it.
    public final void handleTouch(MotionEvent ev) {
        // DOWN (0), MOVE (2) and POINTER_DOWN (5) update the target, while UP (1) and CANCEL (3)
        // release it. Raw screen coordinates minus the view's screen origin give view-local
        // pixels; for example, raw x 500 on a view at x 100 gives 400.
        switch (ev.getActionMasked()) {
            case 0:
            case 2:
            case 5:
                int[] location = this.screenLocation;
                getLocationOnScreen(location);
                this.touchX = ev.getRawX() - location[0];
                this.touchY = ev.getRawY() - location[1];
                this.touchActive = true;
                break;
            case 1:
            case 3:
                this.touchActive = false;
                break;
            default:
                break;
        }
    }

    /**
     * Visibility 0 is VISIBLE; all five conditions must hold for frames to be scheduled.
     */
    public final boolean shouldAnimate() {
        return isAttachedToWindow() && getWindowVisibility() == 0 && getVisibility() == 0 && getAlpha() > 0.0f
                && !getReduced();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any pending post first means repeated callbacks never leave two frames queued.
        removeCallbacks(this.frameRunnable);
        this.frameScheduled = false;
        if (shouldAnimate() && !this.frameScheduled) {
            this.frameScheduled = true;
            postOnAnimationDelayed(this.frameRunnable, 32L);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(this.frameRunnable);
        this.frameScheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Bitmap bitmap = this.frameBitmap;
        // Until the view first gets a nonzero size there is no bitmap, so nothing at all is drawn.
        if (bitmap == null) {
            return;
        }
        Canvas frame = this.frameCanvas;
        if (frame == null) {
            return;
        }
        // With reduced motion only a single static frame is rendered.
        if (!getReduced() || !this.frameDrawn) {
            // Seconds since construction; time is frozen at 0 under reduced motion, so the one
            // static frame is always the same.
            float elapsed = (SystemClock.uptimeMillis() - this.startTime) / 1000.0f;
            float time = getReduced() ? 0.0f : elapsed;
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            float targetX;
            float targetY;
            if (this.touchActive) {
                targetX = this.touchX * this.renderScale;
                targetY = this.touchY * this.renderScale;
            } else {
                // With no touch, the target wanders between 0.2 and 0.8 of the width and between
                // 0.24 and 0.76 of the height.
                targetX = ((((float) Math.sin(time * 0.3f)) * 0.3f) + 0.5f) * width;
                targetY = ((((float) Math.sin((time * 0.42f) + 1.0f)) * 0.26f) + 0.5f) * height;
            }
            float previousX = this.pointerX;
            // The target, the previous value and 0.07 are passed to UiUtils.interpolate each
            // frame, so the pointer follows the target over many frames instead of jumping.
            this.pointerX = UiUtils.interpolate(targetX, previousX, 0.07f, previousX);
            float previousY = this.pointerY;
            this.pointerY = UiUtils.interpolate(targetY, previousY, 0.07f, previousY);
            frame.drawRect(0.0f, 0.0f, width, height, this.fadePaint);
            // For a 324x720 bitmap, pointerRadius is 194.4 and linkDistance is 97.2.
            float pointerRadius = Math.min(width, height) * 0.6f;
            float linkDistance = 0.3f * Math.min(width, height);
            float centerX = width * 0.5f;
            float centerY = height * 0.46f;
            Star[] starArr = this.stars;
            for (Star star : starArr) {
                float baseX = star.xRatio * width;
                float speed = star.speed;
                // Each star sways up to 15*pixelScale horizontally and 13*pixelScale vertically
                // around its base point, at its own speed and phase.
                float x = ((float) Math.sin((time * 0.4f * speed) + star.phaseX)) * 15.0f * this.pixelScale + baseX;
                float baseY = star.yRatio * height;
                float y = ((float) Math.cos((0.36f * time * speed) + star.phaseY)) * 13.0f * this.pixelScale + baseY;
                float distance = (float) Math.hypot(this.pointerX - x, this.pointerY - y);
                if (distance < pointerRadius) {
                    // Stars near the pointer are pulled towards it.
                    float pull = (1.0f - (distance / pointerRadius)) * 0.4f;
                    x = UiUtils.interpolate(this.pointerX, x, pull, x);
                    y = UiUtils.interpolate(this.pointerY, y, pull, y);
                }
                star.screenX = x;
                star.screenY = y;
            }
            // index is incremented before the inner loop, so first is starArr[index-1] and other
            // starts one past it; this visits each unordered pair once, 91 pairs for 14 stars.
            int index = 0;
            while (index < 14) {
                index++;
                for (int other = index; other < 14; other++) {
                    Star first = starArr[index - 1];
                    Star second = starArr[other];
                    float gap = (float) Math.hypot(first.screenX - second.screenX, first.screenY - second.screenY);
                    if (gap < linkDistance) {
                        // A gap of 48.6 with linkDistance 97.2 gives strength 0.5: alpha 0.17 and
                        // stroke width 0.6*pixelScale.
                        float strength = 1.0f - (gap / linkDistance);
                        this.linePaint.setColor(AppHelpers.withAlpha(ACCENT_COLOR, 0.34f * strength));
                        this.linePaint.setStrokeWidth((1.2f * strength) * this.pixelScale);
                        frame.drawLine(first.screenX, first.screenY, second.screenX, second.screenY, this.linePaint);
                    }
                }
            }
            for (Star star : starArr) {
                float distance = (float) Math.hypot(this.pointerX - star.screenX, this.pointerY - star.screenY);
                if (distance < pointerRadius) {
                    float strength = 1.0f - (distance / pointerRadius);
                    this.linePaint.setColor(AppHelpers.withAlpha(ACCENT_COLOR, 0.45f * strength));
                    this.linePaint.setStrokeWidth((1.4f * strength) * this.pixelScale);
                    frame.drawLine(star.screenX, star.screenY, this.pointerX, this.pointerY, this.linePaint);
                }
            }
            for (Star star : starArr) {
                float glowRadius = star.size * 7.0f * this.pixelScale;
                Shader shader = this.starGradients[star.paletteIndex];
                // Reset is required because postScale and postTranslate add to the existing
                // matrix; without it, transforms would pile up from star to star.
                this.shaderMatrix.reset();
                this.shaderMatrix.postScale(glowRadius, glowRadius);
                this.shaderMatrix.postTranslate(star.screenX, star.screenY);
                shader.setLocalMatrix(this.shaderMatrix);
                this.glowPaint.setShader(shader);
                frame.drawCircle(star.screenX, star.screenY, glowRadius, this.glowPaint);
                float coreRadius = star.size * 2.1f * this.pixelScale;
                this.linePaint.setColor(AppHelpers.withAlpha(ACCENT_COLOR, 0.42f));
                this.linePaint.setStrokeWidth(1.1f * this.pixelScale);
                frame.drawCircle(star.screenX, star.screenY, coreRadius, this.linePaint);
                this.shaderMatrix.reset();
                this.shaderMatrix.postScale(coreRadius, coreRadius);
                this.shaderMatrix.postTranslate(star.screenX, star.screenY);
                RadialGradient radialGradient = this.coreGradient;
                radialGradient.setLocalMatrix(this.shaderMatrix);
                this.glowPaint.setShader(radialGradient);
                frame.drawCircle(star.screenX, star.screenY, coreRadius, this.glowPaint);
            }
            for (int ring = 0; ring < 3; ring++) {
                // The three rings are offset by thirds and wrap at 1. At time 0 progress is 0,
                // 0.33 and 0.67, so each ring grows from 16*pixelScale and fades as it expands.
                float progress = ((ring / 3.0f) + (time * 0.42f)) % 1.0f;
                this.linePaint.setColor(AppHelpers.withAlpha(ACCENT_COLOR, (1.0f - progress) * 0.12f));
                this.linePaint.setStrokeWidth(1.2f * this.pixelScale);
                frame.drawCircle(centerX, centerY, (progress * pointerRadius * 0.7f) + (this.pixelScale * 16.0f), this.linePaint);
            }
            float pulse = (((float) Math.sin(0.9f * time)) * 2.0f) + 11.0f;
            // pulse swings between 9 and 13, and the fast term adds up to ±0.8, so the radius
            // ranges from about 36.9 to 62.1 times pixelScale.
            float pulseRadius = ((((float) Math.sin(time * 7.5f)) * 0.8f) + pulse) * this.pixelScale * 4.5f;
            this.shaderMatrix.reset();
            this.shaderMatrix.postScale(pulseRadius, pulseRadius);
            this.shaderMatrix.postTranslate(centerX, centerY);
            RadialGradient pulseGradient = this.centerGradient;
            pulseGradient.setLocalMatrix(this.shaderMatrix);
            this.glowPaint.setShader(pulseGradient);
            frame.drawCircle(centerX, centerY, pulseRadius, this.glowPaint);
            this.glowPaint.setShader(null);
            this.frameDrawn = true;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Rect rect = this.destRect;
        rect.set(0, 0, viewWidth, viewHeight);
        // A null source rect stretches the whole bitmap into the view bounds, filtered by
        // bitmapPaint.
        canvas.drawBitmap(bitmap, (Rect) null, rect, this.bitmapPaint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) {
            return;
        }
        // The offscreen bitmap is capped at 720 px on its longer side.
        this.renderScale = Math.min(1.0f, 720.0f / Math.max(width, height));
        this.pixelScale = getResources().getDisplayMetrics().density * this.renderScale;
        int bitmapWidth = Math.max(1, MathKt.roundToInt(width * this.renderScale));
        int bitmapHeight = Math.max(1, MathKt.roundToInt(height * this.renderScale));
        Bitmap oldBitmap = this.frameBitmap;
        if (oldBitmap != null) {
            // The old bitmap is recycled before it is replaced, and frameCanvas is swapped in
            // straight after, so later frames draw only into the new one.
            oldBitmap.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(-16382457);
        this.frameCanvas = new Canvas(bitmap);
        this.frameBitmap = bitmap;
        this.pointerX = bitmapWidth / 2.0f;
        this.pointerY = bitmapHeight / 2.0f;
        // Clearing the flag makes the reduced-motion static frame render again at the new size.
        this.frameDrawn = false;
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        Intrinsics.checkNotNullParameter(view, "changedView");
        super.onVisibilityChanged(view, visibility);
        removeCallbacks(this.frameRunnable);
        this.frameScheduled = false;
        if (shouldAnimate() && !this.frameScheduled) {
            this.frameScheduled = true;
            postOnAnimationDelayed(this.frameRunnable, 32L);
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(this.frameRunnable);
        this.frameScheduled = false;
        if (shouldAnimate() && !this.frameScheduled) {
            this.frameScheduled = true;
            postOnAnimationDelayed(this.frameRunnable, 32L);
        }
    }
}
