/*
 * Continuation for LocalConnectRoutinesKt.resolvePairedHost on a MainActivity, with fields for an
 * address, a name, an owner, the resumed result and a state label.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state of MainActivity.resolvePairedHost.
public final class MainActivityContinuation2 extends ContinuationImpl {

    public String address;
    public MainActivity owner;
    public Object result;
    public String name;
    public final MainActivity activity;
    public int state;

    public MainActivityContinuation2(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = mainActivity;
    }
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state, then re-enters resolvePairedHost with null placeholder
        // arguments and this continuation.
        this.state |= Integer.MIN_VALUE;
        MainActivity.Companion companion = MainActivity.Companion;
        return LocalConnectRoutinesKt.resolvePairedHost(this.activity, null, null, this);
    }
}
