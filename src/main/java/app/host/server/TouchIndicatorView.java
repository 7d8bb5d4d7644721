/*
 * Draws a translucent filled circle under a stroked ring, both centred in the view and sized from
 * its current bounds.
 */
package app.host.server;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Circle that marks on screen where the remote viewer touches. */
public final class TouchIndicatorView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchIndicatorView(Context context) {
        super(context);
        // Both colours share one RGB value, but the ring's alpha byte is higher, so the ring looks
        // more solid than the fill.
        fill.setColor(0x553D8BFF);
        ring.setColor(0xCC3D8BFF);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 4 px stroke is centred on the circle's edge, so 2 px are subtracted to keep it
        // inside the view. A 48×48 view gives r = 22, with the stroke's outer edge at 24.
        float r = Math.min(getWidth(), getHeight()) / 2f - 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, ring);
    }
}
