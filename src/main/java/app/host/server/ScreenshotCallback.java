/*
 * Completes an accessibility screenshot request. onSuccess wraps the hardware buffer, copies it to
 * a software ARGB_8888 bitmap, then scales and JPEG-encodes it into resultHolder[0]. Both
 * callbacks count down the latch, so a waiting caller always wakes.
 */
package app.host.server;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

/** Turns the accessibility screenshot into a scaled JPEG; leaves the result in resultHolder[0]. */
@RequiresApi(30)
public final class ScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    public final float scale;
    public final int quality;
    /**
     * A one-element slot that is written only after a successful encode; after any failure it
     * keeps whatever it held.
     */
    public final byte[][] resultHolder;
    public final CountDownLatch latch;

    public ScreenshotCallback(float scale, int quality, byte[][] resultHolder, CountDownLatch latch) {
        this.scale = scale;
        this.quality = quality;
        this.resultHolder = resultHolder;
        this.latch = latch;
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult result) {
        try {
            HardwareBuffer buffer = result.getHardwareBuffer();
            Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            buffer.close();
            // wrapHardwareBuffer can return null, in which case nothing is stored.
            if (hardware != null) {
                Bitmap bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false);
                // The scale is clamped to 0.1–1, and each side stays at least 1 px. 1080×2400 at
                // 0.5 gives 540×1200, and a scale of 2 becomes 1.
                float s = Math.max(0.1f, Math.min(1f, scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * s)), Math.max(1, (int) (bitmap.getHeight() * s)), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                resultHolder[0] = out.toByteArray();
            }
        } catch (Exception e) {
            Log.e("HostA11yService", "screenshot encode failed", e);
        } finally {
            // The countdown sits in finally, so the latch drops exactly once even when encoding
            // throws.
            latch.countDown();
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // A failure leaves resultHolder untouched and still releases the waiting caller.
        Log.w("HostA11yService", "takeScreenshot failed: " + errorCode);
        latch.countDown();
    }
}
