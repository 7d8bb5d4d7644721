/*
 * Routes one of two callbacks, both arriving off the UI thread, onto it. Kind 1 casts the two
 * arguments to numbers and starts AudioTrackInitializer. Kind 2 casts them to request id and name
 * and shows the knock. A knock posts a high-importance notification and also opens a dialog that
 * cannot be cancelled. Full control, view only or deny are the only ways out of that dialog.
 * Approval goes to the activity's HostServer and clears the notification.
 */
package app.remote;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.host.server.HostServer;

import com.brivaza.app.R;
import com.brivaza.app.RemoteDesktopActivity;
import com.brivaza.app.host.HostActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument callback by kind. 1: the client's audioFormatListener(sampleRate, channels):
 * prepares the AudioTrack with that format. 2: HostServer.onPairRequest(requestId, name): an agent
 * asks to pair; a notification and a dialog offer to approve (full control or view
 * only) or reject.
 */
public final class EventRouter implements Function2<Object, Object, Unit> {
    /**
     * The same id creates the channel and tags each notification, so both must stay equal.
     */
    public static final String KNOCK_CHANNEL_ID = "host_knocks";
    public final Object activity;
    public final int kind;

    public EventRouter(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object first, Object second) {
        // Any kind other than 1 or 2 does nothing and returns Unit.
        if (kind == 1) {
            RemoteDesktopActivity rda = (RemoteDesktopActivity) activity;
            // Both arguments must be Numbers here, otherwise the cast throws on the calling
            // thread.
            rda.runOnUiThread(new AudioTrackInitializer(rda, ((Number) first).intValue(), ((Number) second).intValue()));
        } else if (kind == 2) {
            HostActivity hostActivity = (HostActivity) activity;
            String requestId = (String) first;
            String name = (String) second;
            hostActivity.runOnUiThread(() -> showKnock(hostActivity, requestId, name));
        }
        return Unit.INSTANCE;
    }

    private static void showKnock(HostActivity activity, String requestId, String name) {
        Log.i("HostActivity", "Agent knock " + requestId + " from " + name);
        // Notification channels exist only from API 26. Creating the same channel again on later
        // knocks is allowed by the platform.
        if (Build.VERSION.SDK_INT >= 26) {
            activity.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    KNOCK_CHANNEL_ID, activity.getString(R.string.host_knock_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // SINGLE_TOP lets a tap reuse a HostActivity already on top instead of stacking a new one.
        Intent open = new Intent(activity, HostActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent content = PendingIntent.getActivity(activity, 0, open, PendingIntent.FLAG_IMMUTABLE);
        try {
            // The notification id comes from requestId.hashCode(), so repeated knocks with one
            // request id replace a single notification.
            NotificationManagerCompat.from(activity).notify(requestId.hashCode(), new NotificationCompat.Builder(activity, KNOCK_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(activity.getString(R.string.host_knock_title))
                    .setContentText(activity.getString(R.string.host_knock_message, name))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException e) {
            // A refused notification, for example without notification permission, is only logged;
            // the dialog below is still shown.
            Log.w("HostActivity", "knock notification not allowed: " + e.getMessage());
        }
        // A finishing activity gets only the notification, because a dialog needs a live window.
        if (activity.isFinishing()) return;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.host_knock_title)
                .setMessage(activity.getString(R.string.host_knock_message, name))
                .setPositiveButton(R.string.host_knock_full, (dialog, which) -> approve(activity, requestId, true))
                .setNeutralButton(R.string.host_knock_view_only, (dialog, which) -> approve(activity, requestId, false))
                .setNegativeButton(R.string.host_knock_deny, new DialogClickListener(activity, requestId, 3))
                .setCancelable(false)
                .show();
    }

    /**
     * With no running HostServer the approval goes nowhere, but the notification is still
     * cancelled.
     */
    private static void approve(HostActivity activity, String requestId, boolean fullControl) {
        HostServer server = activity.hostServer;
        if (server != null) server.approveKnock(requestId, fullControl);
        activity.cancelKnockNotification(requestId);
    }
}
