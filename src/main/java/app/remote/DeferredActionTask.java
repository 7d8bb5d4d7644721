/*
 * Runnable that carries a target object, a boolean and a variant number, and runs one of three
 * deferred actions. It can schedule repeated video layout passes on a remote desktop screen,
 * perform one such pass, or switch a camera torch. The variant chosen at construction decides
 * which type target must have.
 */
package app.remote;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.brivaza.app.RemoteDesktopActivity;
import app.ui.binding.RemoteDesktopViews;

public final class DeferredActionTask implements Runnable {
   public final int variant;
   public final Object target;
   public final boolean trusted;

   public DeferredActionTask(Object target, boolean trusted, int variant) {
      this.variant = variant;
      this.target = target;
      this.trusted = trusted;
   }

   @Override
   public final void run() {
      switch(this.variant) {
      case 0: {
         RemoteDesktopActivity activity = (RemoteDesktopActivity)this.target;
         int attempt = 0;
         activity.isRemoteCursorVisible = false;
         // Zoom is reset only when requested and the view sits at a scale of at most 1.01; a
         // zoomed-in view keeps its zoom and is clamped instead.
         boolean resetZoom = this.trusted && activity.zoomScale <= 1.01F;
         // re-run the layout update four times, 90 ms apart
         for (; attempt < 4; attempt++) {
            RemoteDesktopViews binding = activity.binding;
            DeferredActionTask task = new DeferredActionTask(activity, resetZoom, 1);
            // Delays are 0, 90, 180 and 270 ms, and each posted task is variant 1 carrying the
            // computed resetZoom flag.
            binding.overlayFrame.postDelayed(task, attempt * 90);
         }

         return;
      }
      case 1: {
         boolean sessionActive = RemoteDesktopActivity.sessionActive;
         RemoteDesktopActivity activity = (RemoteDesktopActivity)this.target;
         activity.updateVideoLayout();
         // true resets zoom; false keeps the zoom but clamps the pan into range before asking for
         // another layout pass.
         if (this.trusted) {
            activity.resetZoom();
         } else {
            activity.clampPan();
            activity.requestLayoutUpdate();
         }

         return;
      }
      // Any variant other than 0 or 1 treats target as a CameraInstance and uses trusted as the
      // torch on/off flag.
      default:
         ((CameraInstance)this.target).setTorch(this.trusted);
         return;
      }
   }
}
