/*
 * Packs a deferred call as a Function0. The kind field chooses which activity method invoke calls
 * with the stored action string and value. Kind 0 casts the activity to MainActivity and starts
 * auto-pairing; any other kind casts it to RemoteDesktopActivity and opens a URL with a
 * SessionStarter.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

import androidx.appcompat.app.AppCompatActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredHostAction implements Function0 {
    public final /* synthetic */ String $action;
    public final /* synthetic */ AppCompatActivity $activity;
    /**
     * Selector: 0 means MainActivity.startAutoPair and any other value means
     * RemoteDesktopActivity.openUrl. The activity and value must match the types that the chosen
     * branch casts to.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object $value;

    public /* synthetic */ DeferredHostAction(AppCompatActivity activityContext, String str, Object obj, int i) {
        this.kind = i;
        this.$activity = activityContext;
        this.$action = str;
        this.$value = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity.Companion constants = MainActivity.Companion;
                ((MainActivity) this.$activity).startAutoPair(this.$action, (String) this.$value);
                return Unit.INSTANCE;
            default:
                boolean sessionActive = RemoteDesktopActivity.sessionActive;
                ((RemoteDesktopActivity) this.$activity).openUrl(
                        this.$action, (SessionStarter) this.$value);
                return Unit.INSTANCE;
        }
    }
}
