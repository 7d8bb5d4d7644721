/*
 * A single Function3 implementation that serves three callbacks, chosen by kind. Kinds 0 and 1
 * take a host summary, a target string and a flag, with a MainActivity as owner. When the flag is
 * set they ask for confirmation of host removal, passing a ProfileSaveCallback tagged 2 or 3;
 * otherwise they open the host at the given target. Any other kind takes a layout list, an int and
 * a name, and runs a LayoutsUpdateRunnable on the RemoteDesktopActivity owner's UI thread.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import tasks.LayoutsUpdateRunnable;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function3;

public final class HostActionDispatcher implements Function3 {
    /**
     * Chooses the branch in invoke. The owner must be a MainActivity for kinds 0 and 1 and a
     * RemoteDesktopActivity for any other kind, or the cast throws ClassCastException.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public HostActionDispatcher(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (this.kind) {
            case 0:
                CloudHostSummary host = (CloudHostSummary) p1;
                String target = (String) p2;
                // Unboxing throws NullPointerException if the flag is null; host and target are
                // also checked for null.
                boolean booleanValue = ((Boolean) p3).booleanValue();
                Intrinsics.checkNotNullParameter(host, "host");
                Intrinsics.checkNotNullParameter(target, "target");
                MainActivity mainActivity = (MainActivity) this.owner;
                if (booleanValue) {
                    mainActivity.confirmHostRemoval(host, new ProfileSaveCallback(mainActivity, host, target, 2));
                } else {
                    mainActivity.openHost(host, target);
                }
                return Unit.INSTANCE;
            case 1:
                CloudHostSummary openedHost = (CloudHostSummary) p1;
                String openTarget = (String) p2;
                boolean removeRequested = ((Boolean) p3).booleanValue();
                Intrinsics.checkNotNullParameter(openedHost, "host");
                Intrinsics.checkNotNullParameter(openTarget, "target");
                MainActivity mainScreen = (MainActivity) this.owner;
                if (removeRequested) {
                    // Same as kind 0, except the removal callback is built with tag 3.
                    mainScreen.confirmHostRemoval(openedHost, new ProfileSaveCallback(mainScreen, openedHost, openTarget, 3));
                } else {
                    mainScreen.openHost(openedHost, openTarget);
                }
                return Unit.INSTANCE;
            default:
                List layouts = (List) p1;
                int intValue = ((Integer) p2).intValue();
                String name = (String) p3;
                boolean active = RemoteDesktopActivity.sessionActive;
                Intrinsics.checkNotNullParameter(layouts, "layouts");
                RemoteDesktopActivity remoteDesktopActivity = (RemoteDesktopActivity) this.owner;
                // runOnUiThread runs the runnable at once when already on the UI thread and posts
                // it otherwise, so this callback may arrive on any thread.
                remoteDesktopActivity.runOnUiThread(new LayoutsUpdateRunnable(remoteDesktopActivity, layouts, intValue, name));
                return Unit.INSTANCE;
        }
    }
}
