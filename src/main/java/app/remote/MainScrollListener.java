/*
 * Scroll callback that raises or lowers the main activity's toolbar elevation depending on how far
 * the content has scrolled vertically.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

public final class MainScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public MainScrollListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity activity = this.activity;
        // Only the start tab elevates its toolbar once scrolled past 4dp.
        if (activity.currentSection == activity.startTab()) {
            // At density 2.0 the threshold is 8px: scrollY 8 stays flat and 9 elevates. Scrolling
            // back to the top lowers it again.
            activity.setToolbarElevated(scrollY > activity.dpToPx(4));
        }
    }
}
