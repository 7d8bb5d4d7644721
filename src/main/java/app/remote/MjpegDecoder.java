/*
 * Draws a stream of JPEG frames onto a Surface with a canvas, acting as a RemoteVideoSink. Frames
 * arrive through submitFrame into a one-slot queue that keeps only the newest frame, and a
 * background thread created by start consumes them. onSurfaceChanged must run before start,
 * because start refuses to create a thread until a surface is configured. stopDecoding ends the
 * thread and clears the surface and the configured flag, so a restart needs a new surface callback
 * first. The listeners are volatile so they can be swapped while the decode thread runs.
 */
package app.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.util.UiUtils;
import app.worker.ActionRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MjpegDecoder implements RemoteVideoSink {
   public Surface surface;
   public Thread decodeThread;
   public boolean configured;
   /**
    * Time of the last reported frame replacement, used to limit the drop listener to one call
    * every 2 s.
    */
   public volatile long lastResyncTime;
   public volatile RemoteDesktopCallback dropListener;
   public volatile RemoteDesktopCallback resyncListener;
   public volatile RemoteDesktopCallback frameListener;
   /**
    * Capacity 1, so a late frame is replaced rather than queued behind others.
    */
   public final LinkedBlockingQueue frameQueue;
   /**
    * Prevents a second decode thread and gates submitFrame.
    */
   public final AtomicBoolean running;
   public final Paint paint;

   public MjpegDecoder() {
      this.frameQueue = new LinkedBlockingQueue(1);
      this.running = new AtomicBoolean(false);
      this.paint = new Paint(6);
   }

   @Override
   public final void attachResyncListener(RemoteDesktopCallback listener) {
      this.resyncListener = listener;
   }

   @Override
   public final synchronized void stopDecoding() {
      try {
         // Cleared before the interrupt so submitFrame stops enqueueing and a later start() can
         // spawn a new thread.
         this.running.set(false);
         Thread thread = this.decodeThread;
         if (thread != null) {
            thread.interrupt();
         }

         thread = this.decodeThread;
         if (thread != null) {
            // Waits at most 2 s for the thread to end; the reference is cleared afterwards whether
            // or not it has finished.
            thread.join(2000L);
         }

         this.decodeThread = null;
         this.frameQueue.clear();
         this.surface = null;
         this.configured = false;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final void attachFrameListener(RemoteDesktopCallback listener) {
      this.frameListener = listener;
   }

   @Override
   public final void attachErrorListener(RemoteDesktopCallback listener) {
      this.dropListener = listener;
   }

   @Override
   public final void submitFrame(byte[] accessUnit) {
      // Frames are dropped while stopped, and empty arrays are ignored.
      if (this.running.get() && accessUnit.length != 0) {
         // Stamped on arrival with elapsedRealtime, which wall-clock changes do not affect.
         JpegFramePacket packet = new JpegFramePacket(accessUnit, SystemClock.elapsedRealtime());
         // Clearing first lets the offer normally succeed; the loop below only repeats when
         // another caller refills the slot in between.
         this.frameQueue.clear();

         // keep only the newest frame; report replacements at most every 2 s
         while(!this.frameQueue.offer(packet)) {
            long now = SystemClock.elapsedRealtime();
            if (now - this.lastResyncTime >= 2000L) {
               this.lastResyncTime = now;
               RemoteDesktopCallback listener = this.dropListener;
               if (listener != null) {
                  listener.invoke("mjpeg decoder latest-frame replace");
               }
            }

            // Removes whatever took the slot so the next offer can store the newer packet.
            this.frameQueue.poll();
         }
      }

   }

   @Override
   public final synchronized void resyncDecoder(String reason, boolean flag) {
      // Any pending frame is discarded, so decoding resumes from the next submitted frame.
      this.frameQueue.clear();
      RemoteDesktopCallback listener = this.resyncListener;
      if (listener != null) {
         listener.invoke(reason);
      }

      Log.w("MjpegDecoder", "Decoder resync requested: " + reason);
   }

   @Override
   public final void onSurfaceChanged(Surface surface, int width, int height) {
      this.surface = surface;
      // Only marks the sink ready. Width and height are logged but not stored, because drawFrame
      // stretches each frame to the canvas size.
      this.configured = true;
      Log.d("MjpegDecoder", "Surface ready: " + width + "x" + height + ", MJPEG canvas decoder can start");
   }

   public final void drawFrame(Bitmap bitmap) {
      Surface surface = this.surface;
      // Without a valid surface the bitmap is skipped and nothing is drawn.
      if (surface != null && surface.isValid()) {
         Canvas canvas;
         try {
            // A null dirty rect locks the whole surface.
            canvas = surface.lockCanvas((Rect)null);
         } catch (Exception e) {
            UiUtils.logWarning("Surface canvas unavailable: ", e.getMessage(), "MjpegDecoder");
            return;
         }

         try {
            // The background is filled first, then the bitmap is stretched over the full canvas,
            // ignoring its aspect ratio.
            canvas.drawColor(-16777216);
            canvas.drawBitmap(bitmap, (Rect)null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), this.paint);
         } finally {
            try {
               // Posting in finally releases the lock even if drawing throws, so the next
               // lockCanvas can succeed.
               surface.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
               UiUtils.logWarning("Failed to post MJPEG frame: ", e.getMessage(), "MjpegDecoder");
            }
         }
      }

   }

   @Override
   public final void start() {
      if (!this.configured) {
         Log.e("MjpegDecoder", "Decoder not configured");
      } else {
         // getAndSet makes start idempotent: only the call that flips running from false to true
         // creates a thread.
         if (!this.running.getAndSet(true)) {
            Thread thread = new Thread(new ActionRunnable(this, 16), "MjpegDecoderThread");
            thread.start();
            this.decodeThread = thread;
         }

      }
   }

   // Rethrows checked exceptions (such as InterruptedException from join) without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
