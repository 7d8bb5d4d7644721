/*
 * Shows the probed status of one profile row as a coroutine body that invoke runs once. The body
 * first checks that the holder still sits at the same adapter position, so a late result does not
 * paint a recycled row. It then resets the card to its enabled look and switches on the ordinal of
 * the probe state. Each branch sets an oval dot on statusBar, the status text and its colour, and
 * whether the connect button shows. Ordinals 2 and 3 show the button only when the profile has a
 * MAC address, 0 and 1 hide it, and 4 hides the dot, text and button.
 */
package app.remote;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.brivaza.app.ConnectionProfile;

import okhttp3.OkHttpClient;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

public final class ProfileStatusUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final /* synthetic */ ConnectionProfileAdapter $adapter;
    public final /* synthetic */ ProfileViewHolder $holder;
    public final /* synthetic */ ConnectionProfile $profile;
    public final /* synthetic */ int $position;
    /**
     * Probe outcome: its state ordinal picks the branch, and durationMillis feeds the elapsed-time
     * text of ordinal 3.
     */
    public final /* synthetic */ ProbeResult $state;

    public ProfileStatusUpdater(ProfileViewHolder profileViewHolder, int i, ConnectionProfileAdapter connectionProfileAdapter, ConnectionProfile connectionProfile, ProbeResult connectionResult, Continuation continuation) {
        super(2, continuation);
        this.$holder = profileViewHolder;
        this.$position = i;
        this.$adapter = connectionProfileAdapter;
        this.$profile = connectionProfile;
        this.$state = connectionResult;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        ProfileViewHolder profileViewHolder = this.$holder;
        int i = this.$position;
        ConnectionProfileAdapter connectionProfileAdapter = this.$adapter;
        ConnectionProfile connectionProfile = this.$profile;
        ProbeResult connectionResult = this.$state;
        return new ProfileStatusUpdater(profileViewHolder, i, connectionProfileAdapter, connectionProfile, connectionResult, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        ProfileStatusUpdater updater = (ProfileStatusUpdater) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        ProfileViewHolder profileViewHolder = this.$holder;
        // skip when the holder has been rebound to another position meanwhile
        int childAdapterPosition = profileViewHolder.getAbsoluteAdapterPosition();
        Unit unit = Unit.INSTANCE;
        // A holder now bound to another position, or to RecyclerView.NO_POSITION (-1), is left for
        // that position's own update.
        if (childAdapterPosition != this.$position) {
            return unit;
        }
        ConnectionProfileAdapter adapter = this.$adapter;
        ConnectionProfile profile = this.$profile;
        ProbeResult connectionResult = this.$state;
        ProfileViewHolder holder = this.$holder;
        adapter.getClass();
        Context context = holder.itemView.getContext();
        // A new oval drawable is made for each update, and each branch sets its colour before
        // assigning it as the statusBar background.
        ShapeDrawable indicatorDot = new ShapeDrawable(new OvalShape());
        indicatorDot.getPaint().setAntiAlias(true);
        MaterialCardView materialCardView = holder.card;
        // This reset matters because ordinal 1 dims and disables the card, and a reused holder
        // would otherwise keep that look in other states.
        materialCardView.setAlpha(1.0f);
        materialCardView.setStrokeWidth(0);
        materialCardView.setEnabled(true);
        int iOrdinal = connectionResult.state.ordinal();
        MaterialButton materialButton = holder.connectButton;
        View view = holder.statusBar;
        TextView textView = holder.statusText;
        if (iOrdinal == 0) {
            indicatorDot.getPaint().setColor(-11751600);
            view.setBackground(indicatorDot);
            view.setVisibility(0);
            textView.setText(context.getString(2131821468));
            textView.setTextColor(-11751600);
            textView.setVisibility(0);
            materialButton.setVisibility(8);
        } else if (iOrdinal == 1) {
            indicatorDot.getPaint().setColor(-16121);
            view.setBackground(indicatorDot);
            view.setVisibility(0);
            textView.setText(context.getString(2131821466));
            textView.setTextColor(-16121);
            textView.setVisibility(0);
            materialButton.setVisibility(8);
            // Only ordinal 1 dims the card to 70% opacity, adds a 2-pixel stroke and disables it.
            materialCardView.setAlpha(0.7f);
            materialCardView.setStrokeWidth(2);
            materialCardView.setEnabled(false);
        } else if (iOrdinal == 2) {
            indicatorDot.getPaint().setColor(-769226);
            view.setBackground(indicatorDot);
            view.setVisibility(0);
            textView.setText(context.getString(2131821467));
            textView.setTextColor(-769226);
            textView.setVisibility(0);
            // The button is VISIBLE (0) only when the profile has a MAC address, and GONE (8)
            // otherwise.
            materialButton.setVisibility(profile.getMac() == null ? 8 : 0);
        } else if (iOrdinal == 3) {
            indicatorDot.getPaint().setColor(-16121);
            view.setBackground(indicatorDot);
            view.setVisibility(0);
            OkHttpClient httpClient = ConnectionProbe.httpClient;
            Intrinsics.checkNotNull(context);
            // Durations are bucketed by whole units. For example, 5,400,000 ms is 5400 s, 90 min
            // and 1 h; seconds and minutes are both at least 60 but hours are under 24, so the
            // hours string gets 1. Under 60 s a fixed string is used, and 7 days or more reuses
            // ordinal 2's status string.
            long j = connectionResult.durationMillis;
            long elapsedSeconds = j / 1000;
            long elapsedMinutes = elapsedSeconds / 60;
            long elapsedHours = elapsedMinutes / 60;
            long elapsedDays = elapsedHours / 24;
            String string = null;
            if (elapsedSeconds < 60) {
                string = context.getString(2131820870);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            } else if (elapsedMinutes < 60) {
                string = context.getString(2131820871, Long.valueOf(elapsedMinutes));
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            } else if (elapsedHours < 24) {
                string = context.getString(2131820869, Long.valueOf(elapsedHours));
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            } else if (elapsedDays < 7) {
                string = context.getString(2131820868, Long.valueOf(elapsedDays));
            } else {
                string = context.getString(2131821467);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            }
            textView.setText(string);
            textView.setTextColor(-16121);
            textView.setVisibility(0);
            materialButton.setVisibility(profile.getMac() == null ? 8 : 0);
        } else {
            if (iOrdinal != 4) {
                // Any ordinal above 4 throws NoWhenBranchMatchedException.
                throw new NoWhenBranchMatchedException();
            }
            // Ordinal 4 hides the dot, the text and the button, leaving the card in its reset
            // look.
            view.setVisibility(8);
            textView.setVisibility(8);
            materialButton.setVisibility(8);
        }
        return unit;
    }
}
