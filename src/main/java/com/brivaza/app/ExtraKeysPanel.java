/*
 * Builds a floating on-screen key panel from code-created views and lets the user drag it within
 * its parent. The constructor lays out a header, three always-visible key rows, and rows 4–9
 * inside a fixed-height ScrollView that refreshExpandedState shows or hides from the expanded
 * flag. Each key button runs its action object on click, and the static dispatch helpers turn one
 * key into a keydown then keyup sent through listener. Both touch callbacks share downX/downY, the
 * start translation and dragging, and computeDragBounds clamps the resulting translation.
 */
package com.brivaza.app;

import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.ranges.RangesKt;

import app.remote.ActionClickListener3;
import app.remote.ButtonClickListener;
import app.remote.DragBounds;
import app.remote.KeyEventForwarder;
import app.remote.KeyEventListener;
import app.remote.KeyShortcutTask;
import app.remote.ShortcutActionRunner;

import app.worker.ActionRunnable;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class ExtraKeysPanel extends LinearLayout {
    /**
     * Receives events from the dispatch helpers; while null, key presses are dropped, and a
     * non-null value is cast to KeyEventForwarder.
     */
    public KeyEventListener listener;
    public final Button collapseButton;
    public final ScrollView contentScroll;
    public final LinearLayout contentLayout;
    public final Button toggleButton;
    /**
     * Distance in pixels a touch must exceed on either axis before it counts as a drag, read once
     * from the system ViewConfiguration.
     */
    public final int touchSlop;
    /**
     * Set once movement passes touchSlop and cleared on up or cancel; both touch callbacks read
     * and write it.
     */
    public boolean dragging = false;
    /**
     * Raw screen coordinates of the last down event; raw rather than view-local because the panel
     * itself moves while dragging, which would shift local coordinates under the finger.
     */
    public float downX = 0;
    public float downY = 0;
    /**
     * Translation at the down event; each move sets translation to this plus the raw finger delta.
     */
    public float startTranslationX = 0;
    public float startTranslationY = 0;
    /**
     * Starts false, so the panel first appears with rows 4–9 hidden.
     */
    public boolean expanded = false;

    public ExtraKeysPanel(RemoteDesktopActivity context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        setElevation(dp(12));
        setBackgroundColor(-435549686);
        setPadding(dp(10), dp(8), dp(10), dp(10));

        // --- Build header ---
        removeAllViews();
        LinearLayout headerRow = new LinearLayout(getContext());
        headerRow.setOrientation(HORIZONTAL);
        // MATCH_PARENT width, WRAP_CONTENT height.
        LayoutParams headerLp = new LayoutParams(-1, -2);
        headerRow.setLayoutParams(headerLp);

        TextView title = new TextView(headerRow.getContext());
        title.setText(title.getContext().getString(R.string.extra_keys_title));
        title.setTextColor(-1577485);
        title.setTextSize(11f);
        title.setTypeface(Typeface.MONOSPACE);
        // Zero width with weight 1 lets the title take all the width the two header buttons leave,
        // pushing them to the row's end.
        LayoutParams titleLp = new LayoutParams(0, -2, 1f);
        title.setLayoutParams(titleLp);
        headerRow.addView(title);

        // Flag 6 has bit 4 set, so makeKeyButton installs no click action; the listener set below
        // is this button's only one.
        Button collapseBtn = makeKeyButton(this, "<", null, 6);
        LayoutParams collapseLp = new LayoutParams(-2, dp(34));
        collapseLp.setMarginEnd(dp(4));
        collapseBtn.setLayoutParams(collapseLp);
        collapseBtn.setOnClickListener(new ButtonClickListener(this, collapseBtn, 0));
        headerRow.addView(collapseBtn);
        // Kept for refreshExpandedState, which hides this button on every refresh.
        collapseButton = collapseBtn;

        String mainLabel = headerRow.getContext().getString(R.string.extra_keys_show_more);
        // Throws if getString returned null instead of passing a null label on.
        Intrinsics.checkNotNullExpressionValue(mainLabel, "getString(...)");
        Button mainBtn = makeKeyButton(this, mainLabel, null, 6);
        LayoutParams mainLp = new LayoutParams(-2, dp(34));
        mainBtn.setLayoutParams(mainLp);
        mainBtn.setOnClickListener(new ButtonClickListener(this, mainBtn, 1));
        headerRow.addView(mainBtn);
        // refreshExpandedState rewrites this button's text and background, so the label set above
        // is replaced at the end of construction.
        toggleButton = mainBtn;

        addView(headerRow);

        // --- Row 1: number keys ---
        Button[] row1Buttons = {
                makeKeyButton(this, "1", new KeyShortcutTask(this, 0), 2),
                makeKeyButton(this, "2", new KeyShortcutTask(this, 2), 2),
                makeKeyButton(this, "3", new KeyShortcutTask(this, 14), 2),
                makeKeyButton(this, "4", new KeyShortcutTask(this, 26), 2),
                makeKeyButton(this, "5", new ShortcutActionRunner(this, 2), 2),
                makeKeyButton(this, "6", new ShortcutActionRunner(this, 4), 2),
                makeKeyButton(this, "7", new ShortcutActionRunner(this, 5), 2),
                makeKeyButton(this, "8", new ShortcutActionRunner(this, 6), 2),
                makeKeyButton(this, "9", new ShortcutActionRunner(this, 7), 2),
                makeKeyButton(this, "0", new ShortcutActionRunner(this, 8), 2),
        };
        // Rows 1–3 are added straight to the panel, so they stay visible whether or not the panel
        // is expanded.
        addView(createRow(CollectionsKt.listOf(row1Buttons)));

        // --- Row 2: behavior keys ---
        Button[] row2Buttons = {
                makeKeyButton(this, "Esc", new KeyShortcutTask(this, 11), 2),
                makeKeyButton(this, "↵", new KeyShortcutTask(this, 22), 2),
                makeKeyButton(this, "⌫", new ShortcutActionRunner(this, 3), 2),
                createButton("↶ Z", -15232047, new ShortcutActionRunner(this, 9)),
        };
        // The "↶ Z" key goes through createButton directly to get its own background color, since
        // makeKeyButton gives every key the same one.
        addView(createRow(CollectionsKt.listOf(row2Buttons)));

        // --- Divider ---
        addView(createDivider());

        // --- Row 3: modifiers + arrows ---
        Button[] row3Buttons = {
                makeKeyButton(this, "Esc", new ShortcutActionRunner(this, 10), 2),
                makeKeyButton(this, "Tab", new ShortcutActionRunner(this, 11), 2),
                makeKeyButton(this, "Ctrl", new ShortcutActionRunner(this, 12), 2),
                makeKeyButton(this, "Alt", new ShortcutActionRunner(this, 13), 2),
                makeKeyButton(this, "←", new ShortcutActionRunner(this, 14), 2),
                makeKeyButton(this, "↑", new KeyShortcutTask(this, 1), 2),
                makeKeyButton(this, "↓", new KeyShortcutTask(this, 3), 2),
                makeKeyButton(this, "→", new KeyShortcutTask(this, 4), 2),
        };
        addView(createRow(CollectionsKt.listOf(row3Buttons)));

        // --- Divider ---
        addView(createDivider());

        // --- Scrollable content ---
        LinearLayout scrollContent = new LinearLayout(getContext());
        // Rows 4–9 go into this column, which sits inside contentScroll and so disappears when
        // expanded is false.
        scrollContent.setOrientation(VERTICAL);
        LayoutParams scrollContentLp = new LayoutParams(-1, -2);
        scrollContent.setLayoutParams(scrollContentLp);

        // Row 4
        Button[] row4Buttons = {
                makeKeyButton(this, "Esc", new KeyShortcutTask(this, 5), 2),
                makeKeyButton(this, "Tab", new KeyShortcutTask(this, 6), 2),
                makeKeyButton(this, "Ctrl", new KeyShortcutTask(this, 7), 2),
                makeKeyButton(this, "Alt", new KeyShortcutTask(this, 8), 2),
        };
        scrollContent.addView(createRow(CollectionsKt.listOf(row4Buttons)));

        // Row 5
        Button[] row5Buttons = {
                makeKeyButton(this, "⊞", new KeyShortcutTask(this, 9), 2),
                makeKeyButton(this, "⇧", new KeyShortcutTask(this, 10), 2),
                makeKeyButton(this, "⌫", new KeyShortcutTask(this, 12), 2),
                makeKeyButton(this, "↵", new KeyShortcutTask(this, 13), 2),
        };
        scrollContent.addView(createRow(CollectionsKt.listOf(row5Buttons)));

        // Row 6
        Button[] row6Buttons = {
                makeKeyButton(this, "←", new KeyShortcutTask(this, 15), 2),
                makeKeyButton(this, "↑", new KeyShortcutTask(this, 16), 2),
                makeKeyButton(this, "↓", new KeyShortcutTask(this, 17), 2),
                makeKeyButton(this, "→", new KeyShortcutTask(this, 18), 2),
        };
        scrollContent.addView(createRow(CollectionsKt.listOf(row6Buttons)));

        // Row 7
        Button[] row7Buttons = {
                makeKeyButton(this, "Ctrl+C", new KeyShortcutTask(this, 19), 2),
                makeKeyButton(this, "Ctrl+V", new KeyShortcutTask(this, 20), 2),
                makeKeyButton(this, "Alt+Tab", new KeyShortcutTask(this, 21), 2),
                makeKeyButton(this, "Alt+F4", new KeyShortcutTask(this, 23), 2),
        };
        scrollContent.addView(createRow(CollectionsKt.listOf(row7Buttons)));

        // Row 8
        Button[] row8Buttons = {
                makeKeyButton(this, "Home", new KeyShortcutTask(this, 24), 2),
                makeKeyButton(this, "End", new KeyShortcutTask(this, 25), 2),
                makeKeyButton(this, "PgUp", new KeyShortcutTask(this, 27), 2),
                makeKeyButton(this, "PgDn", new KeyShortcutTask(this, 28), 2),
        };
        scrollContent.addView(createRow(CollectionsKt.listOf(row8Buttons)));

        // Row 9
        Button cadBtn = makeKeyButton(this, "C+A+T", new KeyShortcutTask(this, 29), 2);
        String fullscreenLabel = scrollContent.getContext().getString(R.string.extra_keys_fullscreen);
        Intrinsics.checkNotNullExpressionValue(fullscreenLabel, "getString(...)");
        Button fullscreenBtn = makeKeyButton(this, fullscreenLabel, new ShortcutActionRunner(this, 0), 2);
        String closeLabel = scrollContent.getContext().getString(R.string.extra_keys_close);
        Intrinsics.checkNotNullExpressionValue(closeLabel, "getString(...)");
        // Close also uses createButton directly for a distinct background color.
        Button closeBtn = createButton(closeLabel, -8772046, new ShortcutActionRunner(this, 1));
        Button[] row9Buttons = {cadBtn, fullscreenBtn, closeBtn};
        scrollContent.addView(createRow(CollectionsKt.listOf(row9Buttons)));

        // Must be assigned before the ScrollView below adds it and before refreshExpandedState
        // runs.
        contentLayout = scrollContent;

        ScrollView sv = new ScrollView(getContext());
        // Fixed 180dp height; rows that do not fit scroll inside it instead of growing the panel.
        LayoutParams svLp = new LayoutParams(-1, dp(180));
        sv.setLayoutParams(svLp);
        // Stretches the content to the full 180dp when it is shorter than that.
        sv.setFillViewport(true);
        // Over-scroll effects appear only when the content is taller than the viewport.
        sv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        sv.addView(contentLayout);
        contentScroll = sv;
        addView(contentScroll);

        // --- Initialize state ---
        refreshExpandedState();
    }

    /**
     * Converts dp to pixels by multiplying by display density and truncating; at density 2.625,
     * dp(10) is 26.25, returned as 26.
     */
    public final int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Every key button is built here, with a click listener that receives this panel, the button
     * and the action, installed only when onClick is non-null.
     */
    public final Button createButton(String label, int bgColor, Function0 onClick) {
        Button btn = new Button(getContext());
        btn.setText(label);
        btn.setTextSize(11f);
        btn.setTypeface(Typeface.MONOSPACE);
        btn.setTextColor(-1577485);
        btn.setBackgroundColor(bgColor);
        btn.setAllCaps(false);
        // Both height floors are set to the same 44dp as the layout height below.
        btn.setMinHeight(dp(44));
        btn.setMinimumHeight(dp(44));
        btn.setPadding(dp(6), dp(4), dp(6), dp(4));
        // Both width floors are cleared so a long label cannot widen its button past its weighted
        // share.
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        // Width 0 with weight 1 makes the buttons in one row split its width equally; a row of
        // four gives each a quarter, less its 2dp side margins.
        LayoutParams lp = new LayoutParams(0, dp(44), 1f);
        lp.setMargins(dp(2), 0, dp(2), 0);
        btn.setLayoutParams(lp);
        // Drops the default press animator so buttons stay flat on the panel.
        btn.setStateListAnimator(null);
        if (onClick != null) {
            btn.setOnClickListener(new ActionClickListener3(this, btn, onClick, 0));
        }
        return btn;
    }

    /**
     * Bit 4 of flag discards action; every key in this class passes 2, keeping its action, and
     * only the two header buttons pass 6 with a null action.
     */
    public static Button makeKeyButton(ExtraKeysPanel panel, String label, Function0 action, int flag) {
        if ((flag & 4) != 0) {
            action = null;
        }
        return panel.createButton(label, -15066578, action);
    }

    /**
     * A full-width 1dp line with 4dp of space above it, placed between row groups.
     */
    public final View createDivider() {
        View divider = new View(getContext());
        LayoutParams lp = new LayoutParams(-1, dp(1));
        lp.topMargin = dp(4);
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(587202559);
        return divider;
    }

    /**
     * Adds the buttons in list order to a full-width horizontal row with 4dp top padding; a button
     * that already has a parent makes addView throw.
     */
    public final LinearLayout createRow(List buttons) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        LayoutParams lp = new LayoutParams(-1, -2);
        row.setLayoutParams(lp);
        row.setPadding(0, dp(4), 0, 0);
        row.setGravity(8388611);
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            Button btn = (Button) it.next();
            row.addView(btn);
        }
        return row;
    }

    public final KeyEventListener getListener() {
        return listener;
    }

    public final void setListener(KeyEventListener keyEventListener) {
        listener = keyEventListener;
    }

    /**
     * Sends a keydown then a keyup with the same modifiers. Bit 4 of flag forces ctrl off and bit
     * 8 forces alt off. Nothing is sent while listener is null, and a set listener must be a
     * KeyEventForwarder or the cast throws.
     */
    public static void dispatchKeyPress$default(ExtraKeysPanel panel, String key, String code, boolean ctrl, boolean shift, int flag) {
        // Shift stays false unless copied from the argument below.
        boolean shiftVal = false;
        if ((flag & 4) != 0) {
            ctrl = false;
        }
        // Shift passes through only while bit 8 of flag is clear; with bit 8 set it goes out
        // false. Alt and meta are false in both events.
        if ((flag & 8) == 0) {
            shiftVal = shift;
        }
        KeyEventListener l = panel.listener;
        if (l != null) {
            KeyEventForwarder fwd = (KeyEventForwarder) l;
            fwd.forwardKeyEvent(new InputEvent.KeyEvent("keydown", key, code, ctrl, shiftVal, false, false));
        }
        // listener is read again before keyup, so if it is cleared between the two sends only the
        // keydown goes out.
        KeyEventListener l2 = panel.listener;
        if (l2 != null) {
            KeyEventForwarder fwd = (KeyEventForwarder) l2;
            fwd.forwardKeyEvent(new InputEvent.KeyEvent("keyup", key, code, ctrl, shiftVal, false, false));
        }
    }

    /**
     * Sends the same keydown then keyup pair as dispatchKeyPress$default, with every modifier
     * false.
     */
    public static void dispatchKeyTap(ExtraKeysPanel panel, String key, String code) {
        KeyEventListener l = panel.listener;
        if (l != null) {
            KeyEventForwarder fwd = (KeyEventForwarder) l;
            fwd.forwardKeyEvent(new InputEvent.KeyEvent("keydown", key, code, false, false, false, false));
        }
        KeyEventListener l2 = panel.listener;
        if (l2 != null) {
            KeyEventForwarder fwd = (KeyEventForwarder) l2;
            fwd.forwardKeyEvent(new InputEvent.KeyEvent("keyup", key, code, false, false, false, false));
        }
    }

    /**
     * Needs contentScroll and toggleButton assigned, which is why the constructor calls it last.
     * Expanded shows the scroll area and swaps the toggle's text and color; collapsed uses GONE,
     * so the hidden rows take no space. The collapse button is hidden in both states, and a task
     * is then posted to the view's queue to run after this call returns.
     */
    public final void refreshExpandedState() {
        contentScroll.setVisibility(expanded ? View.VISIBLE : View.GONE);
        toggleButton.setText(expanded ? getContext().getString(R.string.extra_keys_hide_more) : getContext().getString(R.string.extra_keys_show_more));
        View view = toggleButton;
        view.setBackgroundColor(expanded ? -15232047 : -15066578);
        Button btn = collapseButton;
        if (btn == null) {
            // Throws if collapseButton is unset; the constructor assigns it before the first call.
            Intrinsics.throwUninitializedPropertyAccessException("collapseButton");
            throw null;
        }
        btn.setVisibility(View.GONE);
        post(new ActionRunnable(this, 14));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        // Watches touches bound for the key buttons without taking them until a move passes
        // touchSlop; returning true then sends the rest of the gesture to onTouchEvent, and the
        // child button gets a cancel instead of a click. Codes 0 to 3 are down, up, move and
        // cancel.
        switch (ev.getActionMasked()) {
            case 0:
                downX = ev.getRawX();
                downY = ev.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                dragging = false;
                break;
            case 1:
                dragging = false;
                break;
            case 2:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keeps an enclosing parent, such as a scroll container, from taking the
                        // drag away.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                break;
            case 3:
                dragging = false;
                break;
        }
        // Below the slop the event falls through to default LinearLayout handling.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Handles touches that start on the panel background, or that onInterceptTouchEvent has
        // taken over.
        switch (event.getActionMasked()) {
            case 0:
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                // Returning true on down is what makes later move and up events arrive here.
                return true;
            case 1:
            case 3:
                dragging = false;
                break;
            case 2:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The haptic fires only for drags detected here; if onInterceptTouchEvent already
                // set dragging, this branch is skipped.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    performHapticFeedback(4);
                }
                if (dragging) {
                    // Example: translation 0, down at raw x 100 and finger now at raw x 160, so
                    // newX is 60 before clamping.
                    float newX = startTranslationX + dx;
                    float newY = startTranslationY + dy;
                    DragBounds bounds = computeDragBounds();
                    // Before layout the bounds are null, and the move is consumed without moving
                    // the panel.
                    if (bounds != null) {
                        setTranslationX(RangesKt.coerceIn(newX, bounds.minX, bounds.maxX));
                        setTranslationY(RangesKt.coerceIn(newY, bounds.minY, bounds.maxY));
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns translation limits that keep the panel's edges at least 8dp inside its parent, or
     * null when the parent is not a View or either view has zero size. At density 2: margin 16,
     * parent width 1080, panel left 600 and width 400 give minX -584 and maxX 64, so the left edge
     * can reach x 16 and the right edge x 1064.
     */
    public final DragBounds computeDragBounds() {
        ViewParent p = getParent();
        View parent = p instanceof View ? (View) p : null;
        if (parent == null || getWidth() == 0 || getHeight() == 0 || parent.getWidth() == 0 || parent.getHeight() == 0) {
            return null;
        }
        float margin = dp(8);
        float minX = margin - getLeft();
        float maxX = (parent.getWidth() - margin) - (getWidth() + getLeft());
        float minY = margin - getTop();
        float maxY = (parent.getHeight() - margin) - (getHeight() + getTop());
        return new DragBounds(minX, maxX, minY, maxY);
    }
}
