/*
 * Coroutine body that reports success or failure from a Result captured in $res. On success it
 * shows a message naming the host, requests a session refresh and redraws the host into the
 * captured layout. On failure it shows an error message instead. create rebuilds it with the same
 * captured values, and invoke runs it at once and returns Unit.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.util.UiUtils;

public final class ResultNotifier extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object $res;
    public final MainActivity $this_attachKey;
    public final CloudHostSummary $host;
    public final LinearLayout $wrap;

    public ResultNotifier(Object res, MainActivity mainActivity, CloudHostSummary cloudHostSummary, LinearLayout linearLayout, Continuation continuation) {
        super(2, continuation);
        this.$res = res;
        this.$this_attachKey = mainActivity;
        this.$host = cloudHostSummary;
        this.$wrap = linearLayout;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        CloudHostSummary host = this.$host;
        LinearLayout wrap = this.$wrap;
        return new ResultNotifier(this.$res, this.$this_attachKey, host, wrap, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ResultNotifier resultNotifier = (ResultNotifier) create(p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        resultNotifier.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Object res = this.$res;
        // Only a Result.Failure yields an error; any other value, including null, counts as
        // success.
        Throwable error = res instanceof Result.Failure ? ((Result.Failure) res).exception : null;
        MainActivity mainActivity = this.$this_attachKey;
        if (error == null) {
            CloudHostSummary host = this.$host;
            // The host title fills the placeholder in the success string.
            UiUtils.show(mainActivity, R.string.family_script_attached, new Object[]{host.title}, mainActivity, 0);
            mainActivity.refreshSession(false);
            // Redraws the host into the captured $wrap layout after the refresh has been
            // requested.
            mainActivity.renderHost(host, this.$wrap, null);
        } else {
            String message = error.getMessage();
            // An exception without a message falls back to the unreachable-error string, so the
            // failure message always has text.
            if (message == null) {
                message = mainActivity.getString(R.string.error_unreachable);
            }
            UiUtils.show(mainActivity, R.string.family_script_failed, new Object[]{message}, mainActivity, 1);
        }
        return Unit.INSTANCE;
    }
}
