/*
 * Starts the StandIns servers, launches SplashActivity under Robolectric and walks the chain of
 * activities each screen starts, printing every visible text. Each step idles the main looper so
 * posted work runs, dumps the view tree through the recursive printer, then builds the next
 * activity from the intent the current one queued.
 */
package com.brivaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brivaza.stubs.StandIns;

/**
 * The start command (README, "Start"): starts the stand-ins, points the app at them, runs the
 * launcher activity under Robolectric and follows the activities it opens, printing each one and
 * the texts its screen shows. Not part of the test run; selected with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            System.out.println("panel stand-in: " + standIns.panel.baseUrl() + ", relay stand-in: " + standIns.relay.wsUrl());

            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // At most five activities are followed, and the loop also ends as soon as a screen
            // starts nothing.
            for (int i = 0; activity != null && i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("activity: " + activity.getClass().getName());
                printTexts(activity.getWindow().getDecorView(), "  ");
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The queued intent is handed to the new activity so its extras survive;
                // getNextStartedActivity also removes it from the queue.
                activity = next == null ? null
                        : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still print their
            // prompt; a view with neither prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so the output stays flat whatever the nesting
                // depth.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
