/*
 * Runs as a coroutine body that holds a MainActivity and a captured result object. create builds a
 * fresh copy bound to a new continuation, and invoke calls create and then invokeSuspend with
 * Unit, so the body runs once with no suspension point. The result is read the Kotlin way: a
 * kotlin.Result.Failure wrapper marks a failure, and any other value is cast to
 * CloudHostClaimResult. Only the success path refreshes the activity's session; the failure paths
 * change the status text or open a dialog.
 */
package app.remote;

import android.widget.TextView;

import com.brivaza.app.MainActivity;

import app.util.UiUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.binding.ClaimFormBinding;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * Applies the outcome of a connect attempt to a MainActivity: it re-enables the connect button,
 * then shows either success or one of two failure forms. Each binding use is skipped while
 * claimFormBinding is null.
 */
public final class ConnectResultHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Captured outcome of the claim attempt: either a kotlin.Result.Failure or a
     * CloudHostClaimResult, as the cast in invokeSuspend requires.
     */
    public final /* synthetic */ Object $result;
    public final /* synthetic */ MainActivity this$0;

    public ConnectResultHandler(MainActivity mainActivity, Object obj, Continuation continuation) {
        super(2, continuation);
        this.this$0 = mainActivity;
        this.$result = obj;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectResultHandler(this.this$0, this.$result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        // The scope argument is cast but only passed on to create; the value returned is always
        // Unit, not anything the body produces.
        ConnectResultHandler handler = (ConnectResultHandler) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        handler.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the continuation was resumed with a failure, before any view is touched.
        kotlin.ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.this$0;
        ClaimFormBinding binding = mainActivity.claimFormBinding;
        if (binding != null) {
            // The button is re-enabled first, so it comes back on both the success path and the
            // failure paths.
            binding.connectButton.setEnabled(true);
        }
        Object result = this.$result;
        // the failure held by the result, or null when it succeeded
        Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        if (failure == null) {
            // This cast holds because failure is null only when the result is not a Failure
            // wrapper.
            CloudHostClaimResult claimResult = (CloudHostClaimResult) result;
            ClaimFormBinding hostBinding = mainActivity.claimFormBinding;
            if (hostBinding != null) {
                // The code and label inputs are cleared only on success, so a failed attempt keeps what
                // the user typed.
                hostBinding.claimCodeInput.setText("");
            }
            ClaimFormBinding portBinding = mainActivity.claimFormBinding;
            if (portBinding != null) {
                portBinding.claimLabelInput.setText("");
            }
            // A null or blank label, for example "  ", is replaced by a string resource so the
            // message never shows an empty name.
            String label = claimResult.label;
            if (label == null || StringsKt.isBlank(label)) {
                label = mainActivity.getString(2131821470);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
            }
            ClaimFormBinding statusBinding = mainActivity.claimFormBinding;
            if (statusBinding != null) {
                statusBinding.statusText.setText(mainActivity.getString(2131820664, label));
            }
            // Shows the same format string and label as the status text, this time as a toast.
            UiUtils.showToast(mainActivity, 2131820664, new Object[]{label}, mainActivity, 0);
            // Runs even when claimFormBinding is null, because it does not go through the binding.
            mainActivity.refreshSession(false);
        } else {
            String message = failure.getMessage();
            // A null message is treated as "", so it never matches; the test is a case-sensitive
            // substring search for "node_limit_reached".
            if (StringsKt.contains(message != null ? message : "", "node_limit_reached", false)) {
                ClaimFormBinding statusBinding = mainActivity.claimFormBinding;
                if (statusBinding != null) {
                    statusBinding.statusText.setText(mainActivity.getString(2131821426));
                }
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(mainActivity, 2131886776);
                alertBuilder.setTitle(2131821426);
                alertBuilder.setMessage(2131821425);
                // Only the positive button gets a listener; the negative button passes null and
                // just dismisses the dialog.
                alertBuilder.setPositiveButton(2131821427, new MainDialogClickListener(mainActivity, 4));
                alertBuilder.setNegativeButton(2131821424, null);
                alertBuilder.show();
            } else {
                ClaimFormBinding statusBinding = mainActivity.claimFormBinding;
                if (statusBinding != null) {
                    TextView statusText = statusBinding.statusText;
                    String errorMessage = failure.getMessage();
                    // Falls back to a fixed string when the exception has no message, so the
                    // format argument is never null.
                    if (errorMessage == null) {
                        errorMessage = mainActivity.getString(2131820747);
                        Intrinsics.checkNotNullExpressionValue(errorMessage, "getString(...)");
                    }
                    statusText.setText(mainActivity.getString(2131820659, errorMessage));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
