/*
 * Draws the fixed text "PixelDock" one character at a time above a thin gradient underline. Each
 * glyph is tinted from the accent color toward a light color, with a glow shadow, the closer it is
 * to a moving shimmer point. measureGlyphs caches each character's offset and width for both
 * onMeasure and onDraw. Unless reduced motion is on, each onDraw advances the shimmer along the
 * underline, bouncing between 0 and textWidth, and schedules the next frame with
 * postInvalidateOnAnimation, so drawing itself drives the animation.
 */
package com.brivaza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.remote.ReducedMotionProbe;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

public final class WordmarkView extends View {
    public static final int ZERO = 0;
    public final String text;
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One slot per character of text, so the length must match text's 9 characters.
     */
    public final float[] charOffsets = new float[9];
    public final float[] charWidths = new float[9];
    /**
     * Reduced-motion setting, probed once on first use.
     */
    public final Lazy reducedMotion;
    /**
     * Shimmer position in pixels from the text start, beginning at 0.
     */
    public float shimmerX = 0;
    public float shimmerDirection = 1;
    /**
     * 0 means the glyphs are not measured yet.
     */
    public float textWidth = 0;
    public final int accentColor;

    public WordmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "PixelDock";
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        boldPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        boldPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        gradientPaint.setStyle(Paint.Style.FILL);
        glowPaint.setStyle(Paint.Style.FILL);
        accentColor = context.getColor(R.color.wordmark_accent);
        reducedMotion = LazyKt.lazy(new ReducedMotionProbe(context, 1));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private boolean getReduced() {
        return ((Boolean) reducedMotion.getValue()).booleanValue();
    }

    @Override
    public void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        // 0 is View.VISIBLE; invalidating restarts the onDraw frame loop when the window comes
        // back.
        if (v == ZERO && !getReduced()) {
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (textWidth <= 0) {
            measureGlyphs();
        }
        // Example: 18sp at density 2 and font scale 1 is 36px, so the wanted height is 75px (75.6
        // truncated) and the width is 20px plus the text; resolveSize then fits both to the
        // parent's specs.
        int w = (int) (dpToPx(10) + textWidth);
        int h = (int) (titlePaint.getTextSize() * 2.1f);
        setMeasuredDimension(View.resolveSize(w, widthMeasureSpec), View.resolveSize(h, heightMeasureSpec));
    }

    /**
     * Measures each character alone and sums the widths, so kerning between pairs is not counted;
     * characters 0 and 5 ('P' and 'D') use the bold paint, matching onDraw.
     */
    public final void measureGlyphs() {
        String str = text;
        int length = str.length();
        float offset = 0.0f;
        int i = ZERO;
        while (i < length) {
            Paint paint = (i == 0 || i == 5) ? boldPaint : titlePaint;
            int next = i + 1;
            float width = paint.measureText(str, i, next);
            charOffsets[i] = offset;
            charWidths[i] = width;
            offset += width;
            i = next;
        }
        textWidth = offset;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");

        if (textWidth <= 0) {
            measureGlyphs();
        }

        float startX = dpToPx(2);
        // Baseline at 52% of the height; the underline sits 7dp below it.
        float y = getHeight() * 0.52f;
        float underlineY = y + dpToPx(7);
        float shimmerWidth = dpToPx(40);

        // Underline gradient
        Shader underlineShader = new LinearGradient(startX, underlineY, startX + textWidth, underlineY, new int[]{285156406, 1644110902, 285156406}, null, Shader.TileMode.CLAMP);
        gradientPaint.setShader(underlineShader);
        canvas.drawRect(startX - dpToPx(4), underlineY, startX + textWidth + dpToPx(4), underlineY + dpToPx(1.2f), gradientPaint);
        gradientPaint.setShader(null);

        // Text colors
        int accentRed = Color.red(accentColor);
        int accentGreen = Color.green(accentColor);
        int accentBlue = Color.blue(accentColor);
        String str = text;
        int len = str.length();

        int i = ZERO;
        while (i < len) {
            float glyphLeft = startX + charOffsets[i];
            float dist = Math.abs(charWidths[i] / 2.0f + glyphLeft - (startX + shimmerX));
            // Weight is 1 when a glyph's center is at the shimmer and falls linearly to 0 at 40dp
            // away. Example: 20dp away gives 0.5, so red lands halfway between accentRed and 255.
            float weight = Math.max(0.0f, 1.0f - dist / shimmerWidth);

            int r = (int) (accentRed + ((255 - accentRed) * weight));
            int g = (int) (accentGreen + ((242 - accentGreen) * weight));
            int b = (int) (accentBlue + ((236 - accentBlue) * weight));

            Paint p = (i == 0 || i == 5) ? boldPaint : titlePaint;
            p.setColor(Color.rgb(r, g, b));
            // The paints are shared across glyphs, so the shadow is cleared at low weight or the
            // previous glyph's glow would carry over. At weight 0.5 the blur radius is 12 and
            // alpha 0.455, about 116 of 255.
            if (weight > 0.04f) {
                float alpha = 0.18f + weight * 0.55f;
                p.setShadowLayer(4 + weight * 16, 0, 0, Color.argb((int) (alpha * 255), 255, 36, 54));
            } else {
                p.clearShadowLayer();
            }
            canvas.drawText(str, i, i + 1, startX + charOffsets[i], y, p);
            i++;
        }

        // Shimmer dot
        if (!getReduced()) {
            float cx = startX + shimmerX;
            Shader glowShader = new RadialGradient(cx, underlineY, dpToPx(7), new int[]{-3348, -855694282, 9376800}, null, Shader.TileMode.CLAMP);
            glowPaint.setShader(glowShader);
            canvas.drawCircle(cx, underlineY, dpToPx(7), glowPaint);
            glowPaint.setShader(null);
            glowPaint.setColor(-3348);
            canvas.drawCircle(cx, underlineY, dpToPx(1.6f), glowPaint);

            // Moves 0.85dp per frame and reverses at either end, clamping so the position stays
            // within 0 to textWidth.
            shimmerX += shimmerDirection * dpToPx(0.85f);
            if (shimmerX >= textWidth) {
                shimmerX = textWidth;
                shimmerDirection = -1;
            }
            if (shimmerX <= 0) {
                shimmerX = 0;
                shimmerDirection = 1;
            }
            postInvalidateOnAnimation();
        }
    }

    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
