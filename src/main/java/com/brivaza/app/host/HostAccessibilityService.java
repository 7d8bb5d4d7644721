package com.brivaza.app.host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.host.server.OverlayDragTask;
import app.host.server.TouchIndicatorView;
import app.worker.ActionRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host mode's accessibility service: performs the touches, gestures and global actions that
 * arrive on /input, types into the focused field and exposes the screen's tree to agents.
 */
public final class HostAccessibilityService extends AccessibilityService {
    private static final String TAG = "HostA11yService";
    private static final int MAX_TREE_NODES = 400;

    public static volatile HostAccessibilityService instance;
    /** Remote control turns on 1.2 s after sharing starts (setRemoteActive). */
    public static volatile boolean remoteActive;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Hides the touch indicator (ActionRunnable 22), 3 s after the last movement. */
    public final Runnable hideTouchTask = new ActionRunnable(this, 22);
    public TouchIndicatorView indicatorView;
    public WindowManager.LayoutParams indicatorParams;
    public boolean touchOverlayVisible;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Log.i(TAG, "Accessibility service connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(hideTouchTask);
        if (indicatorView != null) {
            try {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(indicatorView);
            } catch (Exception ignored) {
            }
            indicatorView = null;
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Visible elements of the active window: text, description, class, bounds and capabilities. */
    public static JSONArray treeToJson(HostAccessibilityService service) {
        JSONArray elements = new JSONArray();
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root != null) {
            try {
                appendNode(root, elements, 0);
            } catch (Exception e) {
                Log.w(TAG, "treeToJson failed: " + e.getMessage());
            }
        }
        return elements;
    }

    private static void appendNode(AccessibilityNodeInfo node, JSONArray elements, int depth) throws Exception {
        if (node == null || elements.length() >= MAX_TREE_NODES || !node.isVisibleToUser()) return;
        CharSequence text = node.getText();
        CharSequence desc = node.getContentDescription();
        if (text != null || desc != null || node.isClickable() || node.isEditable()) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            JSONObject element = new JSONObject();
            // The text of a password field is never exposed.
            if (text != null && !node.isPassword()) element.put("text", text.toString());
            if (desc != null) element.put("description", desc.toString());
            if (node.getViewIdResourceName() != null) element.put("id", node.getViewIdResourceName());
            element.put("class", String.valueOf(node.getClassName()));
            element.put("x", bounds.left);
            element.put("y", bounds.top);
            element.put("width", bounds.width());
            element.put("height", bounds.height());
            element.put("clickable", node.isClickable());
            element.put("editable", node.isEditable());
            element.put("focused", node.isFocused());
            element.put("depth", depth);
            elements.put(element);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            appendNode(node.getChild(i), elements, depth + 1);
        }
    }

    /** Editable field with input focus, or null. */
    public AccessibilityNodeInfo findFocusedEditable() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return null;
        AccessibilityNodeInfo focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        return focused != null && focused.isEditable() ? focused : null;
    }

    public DisplayMetrics screenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** Tap (short duration) or long press in screen pixels. */
    public boolean tap(float x, float y, long durationMs) {
        Path path = new Path();
        path.moveTo(x, y);
        return dispatch(path, durationMs);
    }

    public boolean swipe(float x1, float y1, float x2, float y2, long durationMs) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return dispatch(path, durationMs);
    }

    private boolean dispatch(Path path, long durationMs) {
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, durationMs)))
                .build();
        return dispatchGesture(gesture, null, null);
    }

    /** Shows or moves the touch indicator; it hides 3 s later (hideTouchTask). */
    public void showTouch(float x, float y) {
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        if (indicatorView == null) {
            try {
                TouchIndicatorView view = new TouchIndicatorView(this);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
                indicatorView = view;
                indicatorParams = params;
                touchOverlayVisible = true;
            } catch (Exception e) {
                Log.w(TAG, "touch overlay unavailable: " + e.getMessage());
                return;
            }
        }
        mainHandler.post(new OverlayDragTask(indicatorParams, x, size / 2, y, this, indicatorView));
    }
}
