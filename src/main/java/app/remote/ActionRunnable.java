/*
 * Wraps a Kotlin no-argument function as a Runnable: run invokes the stored action exactly once on
 * the calling thread. Both branches invoke it the same way, and mode 0 only reads MainActivity's
 * companion first.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {
    public final Function0<?> action;
    public final int mode;

    public ActionRunnable(Function0<?> action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void run() {
        Function0<?> clickAction = this.action;
        switch (mode) {
            case 0:
                MainActivity.Companion activityConstants = MainActivity.Companion;
                clickAction.invoke();
                break;
            default:
                clickAction.invoke();
                break;
        }
    }
}
