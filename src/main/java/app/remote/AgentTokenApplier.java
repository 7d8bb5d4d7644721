/*
 * Coroutine body that applies an agent token result, fetched earlier, to the main activity. create
 * builds a fresh instance for each run, carrying over the captured result and activity. invoke
 * runs it straight through and returns Unit. invokeSuspend stores a successful token and redraws
 * the dashboard.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;

public final class AgentTokenApplier extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object $res;
    public final MainActivity $this_fetchAgentToken;

    public AgentTokenApplier(MainActivity mainActivity, Object res, Continuation continuation) {
        super(2, continuation);
        this.$res = res;
        this.$this_fetchAgentToken = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        Object res = this.$res;
        return new AgentTokenApplier(this.$this_fetchAgentToken, res, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        AgentTokenApplier agentTokenApplier = (AgentTokenApplier) create(p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        agentTokenApplier.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows only if the resume value is itself a failure. The token comes from the captured
        // $res, not from this argument.
        ResultKt.throwOnFailure(result);
        Object res = this.$res;
        // A failed result carries no token.
        AgentToken agentToken = (AgentToken) (res instanceof Result.Failure ? null : res);
        // A null token, from a failure or a null success value, leaves localAgentToken as it was.
        if (agentToken != null) {
            MainActivity mainActivity = this.$this_fetchAgentToken;
            mainActivity.localAgentToken = agentToken;
            // The dashboard is redrawn only while logBinding is set; otherwise only the stored
            // token changes.
            if (mainActivity.logBinding != null) {
                RemoteHostUi.updateDashboard(mainActivity, mainActivity.getProfileManager().getProfiles());
            }
        }
        return Unit.INSTANCE;
    }
}
