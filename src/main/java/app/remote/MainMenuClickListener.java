/*
 * One click listener serves the per-host menu entries, and action chooses the effect. Action 0
 * shows a message and launches StartupRoutine for the host on the IO dispatcher in the activity's
 * lifecycle scope. Action 1 opens the host options, and every other value selects the host and
 * reloads the host list.
 */
package app.remote;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.brivaza.app.MainActivity;

import app.util.UiUtils;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final CloudHostSummary item;

    public MainMenuClickListener(MainActivity mainActivity, CloudHostSummary cloudHostSummary, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.item = cloudHostSummary;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.Companion companion = MainActivity.Companion;
        MainActivity activity = this.activity;
        CloudHostSummary host = this.item;
        switch (this.action) {
            case 0:
                activity.getClass();
                UiUtils.showText(activity, 2131821222, new Object[]{host.title}, activity, 0);
                // The coroutine is tied to the activity's lifecycle scope, so it is cancelled when
                // the activity is destroyed. The message is shown before it starts.
                kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new StartupRoutine(activity, host));
                return;
            case 1:
                activity.showHostOptions(host);
                return;
            case 2:
                // Action 2 and the default branch make the same two calls: select with false, then
                // reload with both flags true.
                activity.selectHost(host, false);
                activity.reloadHosts(true, true);
                return;
            default:
                activity.selectHost(host, false);
                activity.reloadHosts(true, true);
                return;
        }
    }
}
