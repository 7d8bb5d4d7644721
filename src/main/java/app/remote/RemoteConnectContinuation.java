/*
 * Holds a suspended RemoteDesktopActivity.resolveHost call across suspension. Its public fields
 * carry values saved between steps. invokeSuspend stores the resumed value and calls resolveHost
 * again with this same object.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RemoteConnectContinuation extends ContinuationImpl {
    public RemoteDesktopActivity savedActivity;
    public String localAddress;
    public String remoteAddress;
    public String deviceId;
    public String sessionId;
    public Object remoteCert;
    public int state;
    public final RemoteDesktopActivity activity;

    public RemoteConnectContinuation(RemoteDesktopActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.remoteCert = result;
        // Sets only the top bit of state and leaves the lower bits intact before this continuation
        // is handed back to resolveHost.
        this.state |= 0x80000000;
        return RemoteDesktopActivity.resolveHost(activity, null, null, this);
    }
}
