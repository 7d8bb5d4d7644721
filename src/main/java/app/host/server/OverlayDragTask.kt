package app.host.server

import android.content.Context
import android.view.View
import android.view.WindowManager
import com.brivaza.app.host.HostAccessibilityService

class OverlayDragTask(
    private val params: WindowManager.LayoutParams,
    private val x: Float,
    private val halfSize: Int,
    private val y: Float,
    private val service: HostAccessibilityService,
    private val touchOverlay: TouchIndicatorView
) : Runnable {
    
    /**
     * Moves the touch indicator to the new position and shows it if it is hidden.
     */
    override fun run() {
        params.x = (x - halfSize).toInt()
        params.y = (y - halfSize).toInt()
        if (!service.touchOverlayVisible) {
            touchOverlay.visibility = View.VISIBLE
            service.touchOverlayVisible = true
        }
        try {
            val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Layout update failures are ignored, so a detached overlay does not stop the timer
            // below.
            windowManager.updateViewLayout(touchOverlay, params)
        } catch (e: Exception) {}
        // Cancels and re-posts hideTouchTask, so it runs 3 s after the last drag rather than the first.
        service.mainHandler.removeCallbacks(service.hideTouchTask)
        service.mainHandler.postDelayed(service.hideTouchTask, 3000)
    }
}
