/*
 * Runs as a coroutine body that acts on a probe result for one connection profile; create copies
 * the three captured values and invoke runs the body once with Unit. When the probe state is
 * NO_SESSION, it shows a dialog and refreshes the profile list without connecting. In every other
 * state it marks the profile connected, refreshes the list, and hands the profile to
 * RemoteHostUi.connectProfile. Both paths call refreshProfiles(true).
 */
package app.remote;

import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

public final class ConnectTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final /* synthetic */ MainActivity $this_connectProfile;
    public final /* synthetic */ ConnectionProfile $profile;
    /**
     * Probe outcome whose state field picks the branch in invokeSuspend.
     */
    public final /* synthetic */ ProbeResult $sessionState;

    public ConnectTask(ProbeResult connectionResult, MainActivity mainActivity, ConnectionProfile connectionProfile, Continuation continuation) {
        super(2, continuation);
        this.$sessionState = connectionResult;
        this.$this_connectProfile = mainActivity;
        this.$profile = connectionProfile;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        MainActivity mainActivity = this.$this_connectProfile;
        ConnectionProfile connectionProfile = this.$profile;
        return new ConnectTask(this.$sessionState, mainActivity, connectionProfile, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        ConnectTask task = (ConnectTask) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Unit unit = Unit.INSTANCE;
        // Only NO_SESSION stops the connect; every other state goes on to the connect path below.
        if (this.$sessionState.state == ProbeStatus.NO_SESSION) {
            final MainActivity mainActivity = this.$this_connectProfile;
            Intrinsics.checkNotNullParameter(mainActivity, "<this>");
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(mainActivity, 2131886776);
            alertBuilder.setTitle(2131821475);
            alertBuilder.setMessage(2131821473);
            // The OK button has no listener, so it only dismisses the dialog.
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
            MainActivity.Companion constants = MainActivity.Companion;
            ((MainActivity) mainActivity).refreshProfiles(true);
            return unit;
        }
        final MainActivity mainScreen = this.$this_connectProfile;
        // The profile is marked by its id before the list refresh and the connect call that follow
        // it.
        mainScreen.getProfileManager().markConnected(this.$profile.getId());
        mainScreen.refreshProfiles(true);
        RemoteHostUi.connectProfile(mainScreen, this.$profile);
        return unit;
    }
}
