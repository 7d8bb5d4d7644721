/*
 * Predicate over CloudHostSummary items. It returns true only when MainActivity.hostDisplayName of
 * the item equals the stored peer id. A null peer id matches nothing, and both kind branches run
 * the same comparison.
 */
package app.remote;

import kotlin.jvm.functions.Function1;
import com.brivaza.app.MainActivity;

import java.util.Objects;

public final class MainPeerMatchFilter implements Function1 {
    public final int kind;
    public final String peerId;
    public final MainActivity activity;

    public MainPeerMatchFilter(int kind, MainActivity mainActivity, String str) {
        this.kind = kind;
        this.peerId = str;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean z = false;
        // The argument must be a CloudHostSummary, or the cast throws ClassCastException.
        CloudHostSummary it = (CloudHostSummary) obj;
        switch (this.kind) {
            case 0:
                if (this.peerId != null) {
                    // Objects.equals accepts a null display name, and a null name never equals the
                    // non-null peer id checked just above.
                    if (Objects.equals(MainActivity.hostDisplayName(it), this.peerId)) {
                        z = true;
                    }
                }
                return Boolean.valueOf(z);
            default:
                if (this.peerId != null) {
                    if (Objects.equals(MainActivity.hostDisplayName(it), this.peerId)) {
                        z = true;
                    }
                }
                return Boolean.valueOf(z);
        }
    }
}
