/*
 * Callback that runs one MainActivity action chosen by the step set at construction and always
 * returns Unit. Steps 0 to 5 switch sections, step 6 requests an enrollment code, step 7 stops the
 * host and signs out, and any other step posts a deferred runnable.
 */
package app.remote;

import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;
import com.brivaza.app.MainActivity;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import app.ui.binding.MainBinding;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.util.UiUtils;

// MainActivity callback; step selects the section to show or the account action to run.
public final class MainActivityAction implements Function0 {

    public final int step;
    public final MainActivity activity;
    /**
     * step is not range-checked: values outside 0 to 7, negatives included, take the default
     * branch.
     */
    public MainActivityAction(MainActivity mainActivity, int step) {
        this.step = step;
        this.activity = mainActivity;
    }
    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (this.step) {
            case 0: {
                MainActivity.Companion companion = MainActivity.Companion;
                // Every section switch passes true for both flags of its show method.
                activity.showHome(true, true);
                return unit;
            }
            case 1: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.showNodes(true, true);
                return unit;
            }
            case 2: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.showAgents(true, true);
                return unit;
            }
            case 3: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.showStats(true, true);
                return unit;
            }
            case 4: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.showLabSection(true, true);
                return unit;
            }
            case 5: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.showSettings(true, true);
                return unit;
            }
            case 6: {
                MainActivity.Companion companion = MainActivity.Companion;
                // The current session is read from the session store; without one, only a toast
                // appears and nothing is requested.
                AuthSession session = activity.getAuthSessionStore().currentSession();
                if (session == null) {
                    UiUtils.showToast(activity, 2131820885, activity, 1);
                } else {
                    Toast.makeText(activity, activity.getString(2131820883), 0).show();
                    // A progress toast is shown first, then EnrollmentCodeRequest runs with the
                    // session on the IO dispatcher in the activity's lifecycle scope, so it is
                    // cancelled if the activity is destroyed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new EnrollmentCodeRequest(activity, session));
                }
                return unit;
            }
            case 7: {
                MainActivity.Companion companion = MainActivity.Companion;
                activity.forceStopHostAndSignOut();
                return unit;
            }
            default: {
                MainBinding mainBinding = activity.getBinding();
                // The runnable, built with its own kind 6, is posted to the root view, so it runs
                // later on the main thread rather than during this call.
                MainActivityRunnable runnable = new MainActivityRunnable(activity, 6);
                mainBinding.root.post(runnable);
                return unit;
            }
        }
    }
}
