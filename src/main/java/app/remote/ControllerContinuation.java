/*
 * Continuation for a suspended RemoteDesktopClient.onP2pAnswer call, with fields for the resumed
 * result, a saved client and a state label; resuming it re-enters the method.
 */
package app.remote;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state of RemoteDesktopClient.onP2pAnswer.
public final class ControllerContinuation extends ContinuationImpl {

    public RemoteDesktopClient controller;
    public Object result;
    public final RemoteDesktopClient owner;
    public int state;

    public ControllerContinuation(RemoteDesktopClient remoteDesktopClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = remoteDesktopClient;
    }
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state before re-entering, which marks the call as a resumption of
        // this continuation.
        this.state |= Integer.MIN_VALUE;
        return this.owner.onP2pAnswer(null, 0, null, this);
    }
}
