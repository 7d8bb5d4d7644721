/*
 * Routes touch events for one of two owners, chosen by kind. For a MonitorStrip it only forwards
 * the event to the strip's gesture detector. For a RemoteDesktopActivity it feeds single-finger
 * events to the activity's gesture detector, then runs a state machine over the activity's gesture
 * fields. Across down, pointer-down, move, pointer-up and up or cancel, that state machine handles
 * trackpad scrolling, three-finger taps, cursor dragging with a held button, and pinch zoom.
 * Pointer-down records start positions that later move events compare against, so the fields must
 * be set in that order.
 */
package app.ui.input;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brivaza.app.InputEvent;
import com.brivaza.app.RemoteDesktopActivity;

import app.ui.binding.RemoteDesktopViews;
import app.util.UiUtils;
import app.remote.MonitorStrip;
import app.remote.RemoteDesktopClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.Pair;

/**
 * One touch listener shared by two owners. kind picks the branch and the type target is cast to:
 * 1 for MonitorStrip, anything else for RemoteDesktopActivity. If
 * kind and target don't match, the first event throws ClassCastException.
 */
public final class RemoteTouchListener implements View.OnTouchListener {
   /**
    * Cast on every event to the type that kind selects. It is never checked when the listener is
    * constructed.
    */
   public final Object target;
   /**
    * Fixed at construction. The value 1 selects the strip branch, and every other value selects
    * the activity branch.
    */
   public final int kind;

   public RemoteTouchListener(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      // Each event is dispatched on kind rather than on the view, so one listener class can serve
      // both owners.
      switch(this.kind) {
      case 1: {
         MonitorStrip strip = (MonitorStrip)this.target;
         // The strip branch returns the detector's result, so whether the event is consumed
         // depends on the strip's gesture detector.
         return strip.gestureDetector.onTouchEvent(event);
      }
      default:
         RemoteDesktopActivity activity = (RemoteDesktopActivity)this.target;
         // Action 0 is ACTION_DOWN and 5 is ACTION_POINTER_DOWN. Any new finger on the screen
         // turns auto-hide on before the gesture is processed.
         if(event.getActionMasked() == 0 || event.getActionMasked() == 5) {
            activity.setAutoHideEnabled(true);
         }

         // The gesture detector only sees single-finger events outside a pinch or two-finger drag.
         // In trackpad mode it is also skipped while mouseButtonHeld is set.
         if(event.getPointerCount() < 2 && !activity.isPinching && !activity.dragging && (!activity.isTrackpadMode() || !activity.mouseButtonHeld)) {
            // The gestureDetector field is read into a local so it is null-checked only once per
            // event.
            GestureDetector detector = activity.gestureDetector;
            if(detector == null) {
               // An unset gestureDetector raises UninitializedPropertyAccessException through the
               // Kotlin Intrinsics helper instead of a NullPointerException.
               Intrinsics.throwUninitializedPropertyAccessException("gestureDetector");
               throw null;
            }

            detector.onTouchEvent(event);
         }

         // The action codes are 0 down, 1 up, 2 move, 3 cancel, 5 pointer-down and 6 pointer-up.
         // Any other action falls through to the default case.
         switch(event.getActionMasked()) {
         case 0: {
            // A first finger starts a new gesture. Recording its position and clearing every
            // per-gesture flag keeps state from an earlier gesture out of this one.
            activity.lastTouchX = event.getX();
            activity.lastTouchY = event.getY();
            activity.isPinching = false;
            activity.dragging = false;
            activity.twoFingerTapPending = false;
            activity.pendingCount = 0;
            activity.threeFingerTapArmed = false;
            activity.pinchMode = 0;
            activity.cursorDeltaX = 0.0F;
            activity.cursorDeltaY = 0.0F;
            activity.skipNextTap = false;
            if(activity.isTrackpadMode()) {
               RemoteDesktopViews views = activity.binding;
               if(views == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }

               // View visibility 8 is View.GONE, so the overlay controller is removed from layout,
               // not just made invisible.
               views.overlayController.setVisibility(8);
            } else {
               RemoteDesktopViews views = activity.binding;
               if(views == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }

               views.overlayController.setVisibility(8);
            }
            break;
         }
         case 1:
         case 3: {
            // The three-finger tap and the trackpad drag are finished here, before their flags are
            // cleared below. If the flags were cleared first, neither call could ever run. Passing
            // 0 reports that no fingers remain.
            if(activity.isTrackpadMode() && activity.threeFingerTapArmed) {
               activity.handlePointerUp(0);
            }

            if(activity.isTrackpadMode() && activity.dragging) {
               activity.handleTouchRelease();
            }

            activity.dragging = false;
            activity.twoFingerTapPending = false;
            activity.pendingCount = 0;
            activity.threeFingerTapArmed = false;
            // Outside trackpad mode, a pinch that is still active when the last finger lifts or
            // the gesture is cancelled gets closed with endZoom.
            if(!activity.isTrackpadMode() && activity.isPinching) {
               activity.endZoom();
            }

            activity.pinchMode = 0;
            // The overlay is hidden at once only when neither trackpad mode nor a held button
            // applies. Otherwise scheduleIdleCheck takes over.
            if(activity.isTrackpadMode() || activity.mouseButtonHeld) {
               activity.scheduleIdleCheck();
            } else {
               RemoteDesktopViews views = activity.binding;
               if(views == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }

               views.overlayController.setVisibility(8);
            }

            // Releasing the cursor drag ends the held mouse button
            if(activity.mouseButtonHeld) {
               // The button state and the cursor accumulators are reset even when there is no
               // session. Only the mouseup message needs a live session, and it is sent with
               // button 0 at the activity's current cursorX and cursorY.
               activity.mouseButtonHeld = false;
               activity.cursorDeltaX = 0.0F;
               activity.cursorDeltaY = 0.0F;
               RemoteDesktopClient session = activity.session;
               if(session != null) {
                  session.sendInput(new InputEvent.MouseClickEvent("mouseup", 0, Float.valueOf(activity.cursorX), Float.valueOf(activity.cursorY)));
               }
            }
            break;
         }
         case 2: {
            // Three-finger gesture: dropped once the fingers move past the touch slop
            if(activity.isTrackpadMode() && activity.threeFingerTapArmed && event.getPointerCount() >= 3) {
               // Compares the current three-finger centroid with the one stored at pointer-down in
               // gestureStartX and gestureStartY. Moving past the slop on either axis disarms the gesture
               // so pointer-up won't fire it.
               Pair center = RemoteDesktopActivity.averagePointer(event, 3);
               // getScaledTouchSlop gives the slop in pixels for the current display density, so
               // the threshold stays the same physical distance across screens.
               float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
               float deltaX = ((Number)center.getFirst()).floatValue() - activity.gestureStartX;
               float deltaY = ((Number)center.getSecond()).floatValue() - activity.gestureStartY;
               if(Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                  activity.threeFingerTapArmed = false;
               }
               // While the three-finger tap is armed, the other move branches are skipped, so its
               // fingers don't also scroll, drag or zoom.
               break;
            }

            // Two-finger vertical scroll in trackpad mode
            if(activity.isTrackpadMode() && activity.dragging && event.getPointerCount() >= 2) {
               Pair center = RemoteDesktopActivity.averagePointer(event, 2);
               // The offsets are measured from the two-finger centroid stored at pointer-down in
               // sensitivity and scrollSensitivity. They are not measured from the previous move.
               float deltaX = ((Number)center.getFirst()).floatValue() - activity.sensitivity;
               Number centerY = (Number)center.getSecond();
               float deltaY = centerY.floatValue() - activity.scrollSensitivity;
               float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
               float scrollSlop = 0.85F * touchSlop;
               float cancelSlop = touchSlop * 1.8F;
               // The axis is locked once per drag while pendingCount is 0. Vertical wins when |dy|
               // exceeds 0.85 × slop and is at least 1.1 × |dx|. With slop 16: dy 14 and dx 12
               // lock scrolling (14 > 13.6, 14 ≥ 13.2). Movement past 1.8 × slop (28.8) that isn't
               // vertical only clears twoFingerTapPending and never starts a scroll.
               if(activity.pendingCount == 0) {
                  float absX = Math.abs(deltaX);
                  float absY = Math.abs(deltaY);
                  if(absY > scrollSlop && absY >= 1.1F * absX) {
                     activity.twoFingerTapPending = false;
                     activity.pendingCount = 1;
                  } else if(absX > cancelSlop || absY > cancelSlop) {
                     activity.twoFingerTapPending = false;
                  }
               }

               // scrollRemainder accumulates the inverted vertical motion (previous y − new y). Above
               // 0.25, 78 % is sent through the deadzone curve and the rest is kept for later. For
               // example, 10 accumulated sends 7.8 and leaves 2.2.
               if(activity.pendingCount == 1) {
                  // The panX field holds the centroid Y from the previous move, so each move adds
                  // only its own inverted step. Moving down 6 pixels adds −6.
                  activity.scrollRemainder += activity.panX - centerY.floatValue();
                  float pending = Math.abs(activity.scrollRemainder);
                  if(pending > 0.25F) {
                     float step = activity.scrollRemainder * 0.78F;
                     // Before the step is sent, the deadzone curve shapes it. The unsent 22 %
                     // carries over and smooths out small movements.
                     activity.sendScroll(RemoteDesktopActivity.applyDeadzoneCurve(step));
                     activity.scrollRemainder -= step;
                  }
               }

               // The centroid Y is stored for the next move's delta. This also happens before the
               // axis lock engages, so the delta never includes motion from before scrolling
               // began.
               activity.panX = centerY.floatValue();
               break;
            }

            // One-finger cursor drag in trackpad mode
            if(activity.isTrackpadMode() && activity.mouseButtonHeld && event.getPointerCount() == 1) {
               // Finger motion accumulates until either axis goes past 0.18. The total is then
               // scaled by the activity's touchSlop field times 0.72 and applied as one pan. For
               // example, an accumulated 5 with touchSlop 2 pans by 7.2.
               activity.cursorDeltaX += event.getX() - activity.lastTouchX;
               activity.cursorDeltaY += event.getY() - activity.lastTouchY;
               if(Math.abs(activity.cursorDeltaX) > 0.18F || Math.abs(activity.cursorDeltaY) > 0.18F) {
                  float moveX = activity.cursorDeltaX * activity.touchSlop * 0.72F;
                  float moveY = activity.cursorDeltaY * activity.touchSlop * 0.72F;
                  RemoteDesktopViews views = activity.binding;
                  if(views == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("binding");
                     throw null;
                  }

                  int width = views.videoView.getWidth();
                  views = activity.binding;
                  if(views == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("binding");
                     throw null;
                  }

                  // The video view's width and height are passed between the two offsets, in that
                  // argument order, so panBy can relate the move to the view size.
                  activity.panBy(moveX, width, views.videoView.getHeight(), moveY);
                  activity.cursorDeltaX = 0.0F;
                  activity.cursorDeltaY = 0.0F;
               }

               // The last position is updated on every move, even when no pan was sent, so the
               // next delta is measured from here.
               activity.lastTouchX = event.getX();
               activity.lastTouchY = event.getY();
               activity.showCursorAt(event.getX(), event.getY());
               // Returning here skips the pinch and cursor branches below for this move.
               return true;
            }

            // Pinch zoom outside trackpad mode
            if(!activity.isTrackpadMode() && event.getPointerCount() >= 2) {
               Pair center = RemoteDesktopActivity.averagePointer(event, 2);
               // pinchMode 0 means undecided. It switches to zoom (1) when the span changes by
               // more than 1.5 × slop, when already zoomed past 1.05 and the centroid moves more
               // than the slop, or when the centroid moves more than 1.8 × slop. Otherwise the
               // decision is retried on the next move.
               if(activity.pinchMode == 0) {
                  float spanSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 1.5F;
                  float spanChange = Math.abs(RemoteDesktopActivity.pointerSpan(event) - activity.pinchStartSpan);
                  float moved = (float)Math.hypot(((Number)center.getFirst()).floatValue() - activity.pinchStartX, ((Number)center.getSecond()).floatValue() - activity.pinchStartY);
                  float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                  float panSlop = 1.8F * touchSlop;
                  int mode;
                  if(spanChange > spanSlop) {
                     activity.beginZoom(event);
                     mode = 1;
                  } else if(activity.zoomScale > 1.05F && moved > touchSlop) {
                     activity.beginZoom(event);
                     mode = 1;
                  } else if(moved > panSlop) {
                     activity.beginZoom(event);
                     mode = 1;
                  } else {
                     mode = 0;
                  }

                  activity.pinchMode = mode;
               }

               if(activity.pinchMode == 1 && activity.isPinching && event.getPointerCount() >= 2) {
                  // The span is kept at 1 or more so that a collapsed pinch can't produce a zero
                  // ratio.
                  float span = RangesKt.coerceAtLeast(RemoteDesktopActivity.pointerSpan(event), 1.0F);
                  float spanSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 1.5F;
                  float baseSpan = activity.pinchStartSpan;
                  float adjustedSpan;
                  // The slop is taken away as a dead band. At exactly base + 24 (slop 16), the
                  // adjusted span equals the base and the ratio is 1, so zoom starts without a
                  // jump. For example, base 200 and span 260 give 236, a ratio of 1.18, and a zoom
                  // level of 2 becomes 2.36.
                  if(span > baseSpan + spanSlop) {
                     adjustedSpan = span - spanSlop;
                  } else if(span < baseSpan - spanSlop) {
                     adjustedSpan = span + spanSlop;
                  } else {
                     adjustedSpan = baseSpan;
                  }

                  float ratio = adjustedSpan / baseSpan;
                  float scale = activity.zoomLevel * ratio;
                  // UiUtils.resist softens values below 1 and above 5. coerceIn then caps the
                  // result to the range 0.95 to 5.25, so overshoot stays small.
                  if(scale < 1.0F) {
                     scale = UiUtils.resist(scale, 1.0F, 0.35F, 1.0F);
                  } else if(scale > 5.0F) {
                     scale = UiUtils.resist(scale, 5.0F, 0.2F, 5.0F);
                  }

                  float clampedScale = RangesKt.coerceIn(scale, 0.95F, 5.25F);
                  Pair focus = RemoteDesktopActivity.averagePointer(event, 2);
                  RemoteDesktopViews views = activity.binding;
                  if(views == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("binding");
                     throw null;
                  }

                  float halfWidth = views.videoView.getWidth() / 2.0F;
                  views = activity.binding;
                  if(views == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("binding");
                     throw null;
                  }

                  float halfHeight = views.videoView.getHeight() / 2.0F;
                  // The focus is measured from the view centre. The pan is chosen so the content
                  // point held in zoomFocusX and zoomFocusY stays under the fingers at the new scale.
                  float focusX = ((Number)focus.getFirst()).floatValue() - halfWidth;
                  float focusY = ((Number)focus.getSecond()).floatValue() - halfHeight;
                  activity.zoomScale = clampedScale;
                  activity.panOffsetX = focusX - activity.zoomFocusX * clampedScale;
                  activity.panOffsetY = focusY - activity.zoomFocusY * clampedScale;
                  // The pan is clamped after it is derived from the focus, and the layout update
                  // is requested only after that, so the view never shows an unclamped offset.
                  activity.clampPan();
                  activity.requestLayoutUpdate();
                  return true;
               }
               // An undecided pinch, or a zoom with isPinching unset, consumes the move without
               // changing scale or pan.
               break;
            }

            // Outside trackpad mode, a held button makes the cursor follow the finger on moves
            // that none of the branches above consumed.
            if(!activity.isTrackpadMode() && activity.mouseButtonHeld) {
               activity.showCursorAt(event.getX(), event.getY());
            }
            break;
         }
         case 5: {
            if(activity.isTrackpadMode() && event.getPointerCount() >= 3) {
               if(activity.mouseButtonHeld) {
                  // With the button held, extra fingers only recenter the cursor, and the tap and
                  // scroll state stays as it was.
                  activity.recenterCursor();
                  return true;
               }

               Pair center = RemoteDesktopActivity.averagePointer(event, 3);
               RemoteDesktopViews views = activity.binding;
               if(views == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }

               views.overlayController.setVisibility(8);
               // Three fingers replace any two-finger drag or zoom in progress. The centroid and
               // the elapsedRealtime timestamp saved here are what the move branch tests against
               // the slop.
               activity.dragging = false;
               activity.twoFingerTapPending = false;
               activity.pendingCount = 0;
               activity.endZoom();
               activity.threeFingerTapArmed = true;
               activity.lastActivityTime = SystemClock.elapsedRealtime();
               activity.gestureStartX = ((Number)center.getFirst()).floatValue();
               activity.gestureStartY = ((Number)center.getSecond()).floatValue();
               break;
            }

            if(activity.isTrackpadMode() && event.getPointerCount() >= 2) {
               if(activity.mouseButtonHeld) {
                  activity.recenterCursor();
                  return true;
               }

               Pair center = RemoteDesktopActivity.averagePointer(event, 2);
               RemoteDesktopViews views = activity.binding;
               if(views == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }

               views.overlayController.setVisibility(8);
               activity.threeFingerTapArmed = false;
               // The two-finger start centroid goes into sensitivity and scrollSensitivity, the X
               // and Y bases for the axis lock, and panX starts at the same Y. Because of this,
               // the first scroll delta is measured from the touch point.
               activity.dragging = true;
               activity.pendingCount = 0;
               activity.twoFingerTapPending = true;
               activity.lastKeyTime = SystemClock.elapsedRealtime();
               activity.sensitivity = ((Number)center.getFirst()).floatValue();
               Number centerY = (Number)center.getSecond();
               activity.scrollSensitivity = centerY.floatValue();
               activity.panX = centerY.floatValue();
               activity.scrollRemainder = 0.0F;
               RemoteDesktopActivity.pointerSpan(event);
               break;
            }

            if(!activity.isTrackpadMode() && event.getPointerCount() >= 2) {
               Pair center = RemoteDesktopActivity.averagePointer(event, 2);
               activity.pinchMode = 0;
               activity.pinchStartX = ((Number)center.getFirst()).floatValue();
               activity.pinchStartY = ((Number)center.getSecond()).floatValue();
               // pinchStartSpan is kept at 1 or more because the move branch divides by it when it
               // computes the zoom ratio.
               activity.pinchStartSpan = RangesKt.coerceAtLeast(RemoteDesktopActivity.pointerSpan(event), 1.0F);
               // When the view is already zoomed past 1.05, the undecided phase is skipped and
               // zoom begins at once.
               if(activity.zoomScale > 1.05F) {
                  activity.pinchMode = 1;
                  activity.beginZoom(event);
                  return true;
               }
            }
            break;
         }
         case 6: {
            if(activity.isTrackpadMode() && activity.threeFingerTapArmed) {
               // During pointer-up, getPointerCount still counts the finger being lifted, so count
               // − 1 is the number of fingers left.
               activity.handlePointerUp(event.getPointerCount() - 1);
            }

            if(activity.isTrackpadMode() && activity.dragging) {
               activity.handleTouchRelease();
            }

            if(!activity.isTrackpadMode() && activity.isPinching) {
               activity.endZoom();
            }

            // Lifting any finger resets pinchMode to undecided. A pinch that goes on with the
            // remaining fingers has to pass the threshold checks again.
            activity.pinchMode = 0;
            break;
         }
         default:
            break;
         }

         // The activity branch always reports the event as consumed, whichever action it was.
         return true;
      }
   }
}
