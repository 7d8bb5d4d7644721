/*
 * Turns gestures reported by a GestureDetector into remote mouse input through the activity, in
 * one of two modes chosen by isTrackpadMode. In trackpad mode clicks land at the activity's
 * lastTapX/lastTapY and finger motion moves that position through panBy; otherwise each touch
 * point is mapped with normalizePoint and used directly. Long press sets state the other callbacks
 * read: skipNextTap makes onSingleTapConfirmed ignore one tap, and mouseButtonHeld makes onScroll
 * send mouse moves outside trackpad mode.
 */
package com.brivaza.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.remote.RemoteDesktopClient;

import app.ui.binding.RemoteDesktopViews;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

public final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final RemoteDesktopActivity activity;

    public TouchGestureListener(RemoteDesktopActivity remoteDesktopActivity) {
        this.activity = remoteDesktopActivity;
    }

    /**
     * Sends two clicks of button 0 at one point to form a double click. In trackpad mode the point
     * is the current remote cursor, not the finger, while the local cursor marker is drawn at the
     * finger.
     */
    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onDoubleTap(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        if (remoteDesktopActivity.isTrackpadMode()) {
            float x = remoteDesktopActivity.lastTapX;
            float y = remoteDesktopActivity.lastTapY;
            remoteDesktopActivity.sendMouseClick(x, y, 0);
            remoteDesktopActivity.sendMouseClick(x, y, 0);
            remoteDesktopActivity.performHaptic(1);
            remoteDesktopActivity.showCursorAt(e.getX(), e.getY());
            remoteDesktopActivity.scheduleIdleCheck();
        } else {
            Pair point = remoteDesktopActivity.normalizePoint(e.getX(), e.getY());
            float x = ((Number) point.getFirst()).floatValue();
            float y = ((Number) point.getSecond()).floatValue();
            remoteDesktopActivity.sendMouseClick(x, y, 0);
            remoteDesktopActivity.sendMouseClick(x, y, 0);
        }
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public void onLongPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // The next confirmed single tap is swallowed, so a tap reported after the press is not
        // sent as an extra click.
        remoteDesktopActivity.skipNextTap = true;
        if (remoteDesktopActivity.isTrackpadMode()) {
            // Clears pending cursor deltas and rebases touch tracking on the finger, so later
            // trackpad motion starts from here.
            remoteDesktopActivity.cursorDeltaX = 0.0f;
            remoteDesktopActivity.cursorDeltaY = 0.0f;
            remoteDesktopActivity.lastTouchX = e.getX();
            remoteDesktopActivity.lastTouchY = e.getY();
            // Moves the remote pointer to the cursor first so the press lands there.
            remoteDesktopActivity.sendMouseMove(remoteDesktopActivity.lastTapX, remoteDesktopActivity.lastTapY);
            RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
            if (remoteDesktopClient != null) {
                // Only mousedown is sent here. mouseButtonHeld set below is what onScroll checks
                // outside trackpad mode to turn finger movement into mouse moves.
                remoteDesktopClient.sendInput(new InputEvent.MouseClickEvent("mousedown", 0, Float.valueOf(remoteDesktopActivity.lastTapX), Float.valueOf(remoteDesktopActivity.lastTapY)));
            }
            remoteDesktopActivity.mouseButtonHeld = true;
            remoteDesktopActivity.performHaptic(0);
            remoteDesktopActivity.showCursorAt(e.getX(), e.getY());
            return;
        }
        // Outside trackpad mode the press lands on the remote point under the finger.
        Pair point = remoteDesktopActivity.normalizePoint(e.getX(), e.getY());
        float x = ((Number) point.getFirst()).floatValue();
        float y = ((Number) point.getSecond()).floatValue();
        remoteDesktopActivity.sendMouseMove(x, y);
        RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
        if (remoteDesktopClient != null) {
            remoteDesktopClient.sendInput(new InputEvent.MouseClickEvent("mousedown", 0, Float.valueOf(x), Float.valueOf(y)));
        }
        // Set even when session is null and no mousedown went out.
        remoteDesktopActivity.mouseButtonHeld = true;
        RemoteDesktopViews remoteDesktopViews = remoteDesktopActivity.binding;
        // Throws if binding has not been set.
        if (remoteDesktopViews == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        remoteDesktopViews.videoView.performHapticFeedback(0);
        remoteDesktopActivity.showCursorAt(e.getX(), e.getY());
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so negating them
     * gives the finger's direction of movement.
     */
    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float speedFactor;
        Intrinsics.checkNotNullParameter(e2, "e2");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        if (remoteDesktopActivity.isTrackpadMode()) {
            float dx = -distanceX;
            float dy = -distanceY;
            // Drops jitter below 0.15px on both axes but still reports the scroll as handled.
            if (Math.abs(dx) < 0.15f && Math.abs(dy) < 0.15f) {
                return true;
            }
            // Example: dx 3 and dy 4 give distance 5 and factor 0.9 + 5/12, about 1.317. Distance
            // 20 gives 1.55 + 12/18, about 2.217; the added part caps at 1.25 once distance passes
            // 30.5, so the factor tops out at 2.8.
            float distance = (float) Math.hypot(dx, dy);
            // Pointer acceleration grows with the scroll distance, capped for large moves
            if (distance < 0.5f) {
                speedFactor = 0.32f;
            } else if (distance < 2.0f) {
                speedFactor = 0.58f;
            } else if (distance < 8.0f) {
                speedFactor = 0.9f + (distance / 12.0f);
            } else {
                float extra = (distance - 8.0f) / 18.0f;
                speedFactor = 1.55f + (extra > 1.25f ? 1.25f : extra);
            }
            // The activity's touchSlop value scales both axes together with speedFactor.
            float sensitivity = remoteDesktopActivity.touchSlop;
            float moveX = dx * sensitivity * speedFactor;
            float moveY = dy * sensitivity * speedFactor;
            RemoteDesktopViews bindingForWidth = remoteDesktopActivity.binding;
            if (bindingForWidth == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            int width = bindingForWidth.videoView.getWidth();
            RemoteDesktopViews bindingForHeight = remoteDesktopActivity.binding;
            if (bindingForHeight == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Argument order is x move, view width, view height, y move.
            remoteDesktopActivity.panBy(moveX, width, bindingForHeight.videoView.getHeight(), moveY);
            remoteDesktopActivity.showCursorAt(e2.getX(), e2.getY());
            remoteDesktopActivity.scheduleIdleCheck();
        } else if (remoteDesktopActivity.mouseButtonHeld) {
            Pair point = remoteDesktopActivity.normalizePoint(e2.getX(), e2.getY());
            remoteDesktopActivity.sendMouseMove(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue());
        }
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // One tap right after a long press is swallowed and the flag cleared.
        if (remoteDesktopActivity.skipNextTap) {
            remoteDesktopActivity.skipNextTap = false;
            return true;
        }
        if (remoteDesktopActivity.isTrackpadMode()) {
            // Trackpad clicks go to the remote cursor position, not to where the finger tapped.
            remoteDesktopActivity.sendMouseClick(remoteDesktopActivity.lastTapX, remoteDesktopActivity.lastTapY, 0);
            remoteDesktopActivity.performHaptic(1);
            remoteDesktopActivity.showCursorAt(e.getX(), e.getY());
            remoteDesktopActivity.scheduleIdleCheck();
            return true;
        }
        Pair point = remoteDesktopActivity.normalizePoint(e.getX(), e.getY());
        remoteDesktopActivity.sendMouseClick(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue(), 0);
        return true;
    }
}
