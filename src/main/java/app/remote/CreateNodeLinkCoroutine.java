/*
 * Takes a node link result that is already finished, held as a kotlin.Result value, and reports it
 * on the given MainActivity when the coroutine runs.
 */
package app.remote;

import android.widget.Toast;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import app.util.UiUtils;

// Reports the outcome of a node link request: a toast and a session refresh on success,
// or a toast with the error message on failure.
public final class CreateNodeLinkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Object result;
    public final MainActivity activity;
    public final CloudHostSummary host;
    /**
     * result is either the NodeLinkRequestItem itself or a kotlin.Result.Failure wrapping the
     * exception; activity, host and result are carried into every copy that create makes.
     */
    public CreateNodeLinkCoroutine(Object result, MainActivity mainActivity, CloudHostSummary cloudHostSummary, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
    }
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        MainActivity mainActivity = this.activity;
        CloudHostSummary cloudHostSummary = this.host;
        return new CreateNodeLinkCoroutine(this.result, mainActivity, cloudHostSummary, continuation);
    }
    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // create builds a fresh instance and ignores the scope argument; this call returns Unit
        // whatever invokeSuspend yields.
        CreateNodeLinkCoroutine coroutine = (CreateNodeLinkCoroutine) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows only if the coroutine itself was resumed with a failure; the outcome checked
        // below is the separate result field.
        kotlin.ResultKt.throwOnFailure(obj);
        Object outcome = this.result;
        // Failure wrappers expose their exception; any other value counts as success, so error
        // stays null.
        Throwable error = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
        MainActivity mainActivity = this.activity;
        if (error == null) {
            NodeLinkRequestItem nodeLinkRequestItem = (NodeLinkRequestItem) outcome;
            // The success toast is formatted with the host title, then refreshSession(true) runs.
            UiUtils.showFormattedToast(mainActivity, 2131821149, new Object[]{this.host.title}, mainActivity, 0);
            mainActivity.refreshSession(true);
        } else {
            String message = error.getMessage();
            // An exception without a message falls back to a string resource.
            if (message == null) {
                message = mainActivity.getString(2131820659, "node_link_request_create_failed");
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            }
            Toast.makeText(mainActivity, message, 0).show();
        }
        return Unit.INSTANCE;
    }
}
