/*
 * Binds the main screen's root, toolbar and scroll view from one inflated view, once, in the
 * constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.brivaza.app.R;
import com.google.android.material.appbar.MaterialToolbar;

/** Root views of the main screen. */
public final class MainBinding {
    public final LinearLayout root;
    public final MaterialToolbar toolbar;
    public final NestedScrollView scrollView;

    public MainBinding(View view) {
        // The passed view itself is the root and is cast to LinearLayout, so a layout with any
        // other root type throws ClassCastException here.
        root = (LinearLayout) view;
        toolbar = view.findViewById(R.id.toolbar);
        scrollView = view.findViewById(R.id.scrollView);
    }
}
