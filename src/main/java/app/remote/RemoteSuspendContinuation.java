/*
 * Continuation frame for RemoteDesktopClient.startP2p. L$0 and L$1 hold the client and the P2P
 * client across suspension points, and label records where to resume. invokeSuspend stores the
 * resumed value and calls startP2p again with this frame.
 */
package app.remote;

public final class RemoteSuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public RemoteDesktopClient L$0;
    public P2pClient L$1;
    public Object result;
    public int label;
    public final RemoteDesktopClient client;

    public RemoteSuspendContinuation(RemoteDesktopClient remoteDesktopClient, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.client = remoteDesktopClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label while keeping the resume point in its lower bits.
        this.label |= Integer.MIN_VALUE;
        return this.client.startP2p(this);
    }
}
