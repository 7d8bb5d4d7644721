/*
 * Handles a button press in one of several MainActivity dialogs; the action code given at
 * construction selects the effect. Code 0 accepts the permissions intro and starts the permission
 * chain, and 1 only closes it. Code 2 finishes the task's activities, 3 opens the system
 * accessibility settings, and any other code opens billing.
 */
package app.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import com.brivaza.app.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                MainActivity activity = this.activity;
                
                // The intro is marked as shown in preferences before any permission prompt starts,
                // and apply() writes it asynchronously. Each click runs only one step of the
                // chain. That step is the notification permission on API 33+ when it is not
                // granted, otherwise the microphone permission when it is not granted, otherwise
                // the accessibility request.
                activity.permissionsIntroOpen = false;
                activity.getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).apply();
                
                // Permiso POST_NOTIFICATIONS (API 33+)
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        return;
                    }
                }
                
                // Permiso Grabación de Audio
                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    activity.requestAccessibilityPermission();
                } else {
                    activity.microphonePermissionLauncher.launch("android.permission.RECORD_AUDIO");
                }
                return;
                
            case 1:
                this.activity.permissionsIntroOpen = false;
                return;
                
            case 2:
                this.activity.finishAffinity();
                return;
                
            case 3:
                // Any exception from startActivity, for example when no screen handles the
                // settings intent, is ignored, so this click cannot crash the activity.
                try {
                    this.activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    return;
                } catch (Exception e) {
                    return;
                }
                
            default:
                BillingSettings.openBilling(this.activity);
                return;
        }
    }
}
