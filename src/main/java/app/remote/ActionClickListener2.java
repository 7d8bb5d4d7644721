/*
 * Runs a stored no-argument action when a view is clicked, with a variant code deciding whether a
 * null action is tolerated.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener2 implements View.OnClickListener {

    public final int variant;

    public final Function0 action;

    public ActionClickListener2(Function0 clickAction, int variantCode) {
        this.variant = variantCode;
        this.action = clickAction;
    }

    @Override
    public final void onClick(View view) {
        Function0 clickAction = this.action;
        // Variant 0 skips a null action, while every other variant invokes it directly, so a null
        // action there throws a NullPointerException on click.
        switch (this.variant) {
            case 0: {
                MainActivity.Companion companion = MainActivity.Companion;
                if (clickAction != null) {
                    clickAction.invoke();
                }
                return;
            }
            default: {
                clickAction.invoke();
                return;
            }
        }
    }
}
