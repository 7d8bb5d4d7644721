/*
 * Keeps a suspended fetchNodes call's state: input and session survive the suspension, result
 * receives the resumed value, and label tracks the step reached.
 */
package app.remote;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspended state of ApiClient.fetchNodes.
public final class SessionContinuation extends ContinuationImpl {
    public Object input;
    public AuthSession session;
    public Object result;
    public int label;
    public final ApiClient owner;

    public SessionContinuation(ApiClient panelApi, ContinuationImpl continuation) {
        super(continuation);
        this.owner = panelApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells fetchNodes that this continuation is resuming, so it reuses this
        // object instead of allocating another.
        this.label |= Integer.MIN_VALUE;
        Object fetchNodes = this.owner.fetchNodes(null, this);
        return fetchNodes;
    }
}
