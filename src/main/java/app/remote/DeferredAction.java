/*
 * Wraps MainActivity.openHost(host, hostId) as a Kotlin Function0, so it can be held as a deferred
 * callback. Each invoke opens the host again and returns Unit.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Opens the host once confirmHostRemoval has authorised this phone (ClickActionListener). */
public final class DeferredAction implements Function0<Unit> {
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final String hostId;
    public final int kind;

    public DeferredAction(MainActivity activity, CloudHostSummary host, String hostId, int kind) {
        this.activity = activity;
        this.host = host;
        this.hostId = hostId;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        this.activity.openHost(this.host, this.hostId);
        return Unit.INSTANCE;
    }
}
