/*
 * A deferred MainActivity action chosen by the constructor used: kind 0 dismisses a bottom sheet
 * and then opens a host, and kind 1 connects to a server. invoke always returns Unit.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityAction2 implements Function0<Object> {
    public final MainActivity activity;
    public final String key;
    public final Object extra;
    public final Object payload;
    public final int kind;

    public MainActivityAction2(MainActivity activity, String key, String request, String requestType) {
        this.activity = activity;
        this.key = key;
        this.payload = request;
        this.extra = requestType;
        this.kind = 1;
    }

    /**
     * The fields are reused across kinds: here key holds requestType, payload holds the sheet and
     * extra holds the host, and invoke casts them back.
     */
    public MainActivityAction2(MainActivity activity, CloudHostSummary host, BottomSheetDialog sheet, String requestType) {
        this.activity = activity;
        this.key = requestType;
        this.payload = sheet;
        this.extra = host;
        this.kind = 0;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object extra = this.extra;
        Object payload = this.payload;
        String key = this.key;
        MainActivity activity = this.activity;

        if (kind == 0) {
            {
                MainActivity.Companion activityConstants = MainActivity.Companion;
                ((BottomSheetDialog) payload).dismiss();
                activity.openHost((CloudHostSummary) extra, key);
            }
            return unit;
        }

        {
            // Kind 1 passes key, request and requestType in that order, as they were given to the
            // first constructor.
            activity.connectToServer(key, (String) payload, (String) extra);
        }
        return unit;
    }
}
