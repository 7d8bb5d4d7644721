package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Connects to the host at address once confirmHostRemoval has authorised this phone. The tag tells the call
 * site: 0 host detail button, 2 and 3 the host list rows.
 */
public final class ProfileSaveCallback implements Function0<Unit> {
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final String address;
    public final int tag;

    public ProfileSaveCallback(MainActivity activity, CloudHostSummary host, String address, int tag) {
        this.activity = activity;
        this.host = host;
        this.address = address;
        this.tag = tag;
    }

    @Override
    public final Unit invoke() {
        this.activity.openHost(this.host, this.address);
        return Unit.INSTANCE;
    }
}
