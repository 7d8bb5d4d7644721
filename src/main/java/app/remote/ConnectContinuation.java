/*
 * Holds the suspended state of MainActivity.tryDirectConnect, keeping the address, host name,
 * label, secure flag, result and progress state in its mutable fields between suspensions.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectContinuation extends ContinuationImpl {
    public String address;
    public String hostName;
    public MainActivity mainActivity;
    public String label;
    public final MainActivity owner;
    public boolean secure;
    public Object result;
    public int state;

    public ConnectContinuation(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.owner = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this object as resumed before tryDirectConnect is re-entered
        // with it and its stored result.
        this.state |= Integer.MIN_VALUE;
        MainActivity.Companion companion = MainActivity.Companion;
        return this.owner.tryDirectConnect(null, null, null, false, this);
    }
}
