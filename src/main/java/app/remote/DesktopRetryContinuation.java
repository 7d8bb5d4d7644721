/*
 * Holds the suspended state of RemoteDesktopActivity.reconnectTarget, keeping the target,
 * activity, result and progress state in its mutable fields between suspensions.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

public final class DesktopRetryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public RemoteDesktopActivity desktopActivity;
    public final RemoteDesktopActivity owner;
    public String target;
    public Object result;
    public int state;

    public DesktopRetryContinuation(RemoteDesktopActivity remoteDesktopActivity, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = remoteDesktopActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption before reconnectTarget is re-entered with this
        // continuation and its stored result.
        this.state |= Integer.MIN_VALUE;
        boolean z = RemoteDesktopActivity.sessionActive;
        return this.owner.reconnectTarget(null, this);
    }
}
