/*
 * Reacts to a named host as a coroutine body; create copies the three captured values and invoke
 * runs the body once. It searches the activity's hostList for a CloudHostSummary whose display
 * name equals $name, and returns without change if the list is empty or nothing matches. On a
 * match, a non-null snapshot becomes the new activeDetail and notifyNewLinks receives the old and
 * new values. The graph is then rebuilt from the current profiles.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import kotlin.ResultKt;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class SelectProfileTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final /* synthetic */ MainActivity $activity;
    public final /* synthetic */ CloudNodePoliciesSnapshot $detail;
    public final /* synthetic */ String $name;

    public SelectProfileTask(
            MainActivity mainActivity,
            CloudNodePoliciesSnapshot cloudNodePoliciesSnapshot,
            String str,
            Continuation continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$detail = cloudNodePoliciesSnapshot;
        this.$name = str;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        CloudNodePoliciesSnapshot detail = this.$detail;
        String name = this.$name;
        return new SelectProfileTask(this.$activity, detail, name, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        SelectProfileTask task = (SelectProfileTask) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.$activity;
        List hosts = mainActivity.hostList;
        Unit unit = Unit.INSTANCE;
        // An empty list skips both the search and the rebuild.
        if (hosts == null || !hosts.isEmpty()) {
            Iterator iterator = hosts.iterator();
            // stop unless some host carries the requested name
            do {
                if (!iterator.hasNext()) {
                    return unit;
                }
            } while (!Intrinsics.areEqual(MainActivity.hostDisplayName((CloudHostSummary) iterator.next()), this.$name));
            CloudNodePoliciesSnapshot profile = this.$detail;
            // A null snapshot leaves activeDetail unchanged, but the graph is still rebuilt below.
            if (profile != null) {
                CloudNodePoliciesSnapshot old = mainActivity.activeDetail;
                mainActivity.activeDetail = profile;
                // old is read before the assignment, so notifyNewLinks gets the previous snapshot
                // alongside the new one.
                MainActivity.notifyNewLinks(mainActivity, old, profile);
            }
            mainActivity.rebuildGraph(mainActivity.getProfileManager().getProfiles());
        }
        return unit;
    }
}
