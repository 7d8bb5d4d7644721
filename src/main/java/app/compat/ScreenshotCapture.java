/*
 * A static holder for a single call that asks an accessibility service for a screenshot of the
 * default display, with the result handed to the callback on the given executor.
 */
package app.compat;

import android.accessibilityservice.AccessibilityService;
import android.view.Display;

import androidx.annotation.RequiresApi;

import java.util.concurrent.Executor;

/** AccessibilityService.takeScreenshot (API 30) kept out of the classes that load on older APIs. */
@RequiresApi(30)
public final class ScreenshotCapture {
    /**
     * The constructor is private because the class only serves as a namespace for capture.
     */
    private ScreenshotCapture() {
    }

    public static void capture(AccessibilityService service, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        service.takeScreenshot(Display.DEFAULT_DISPLAY, executor, callback);
    }
}
