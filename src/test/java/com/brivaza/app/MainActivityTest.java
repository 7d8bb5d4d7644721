/*
 * Checks MainActivity's first-start permissions intro and its lab section under Robolectric. The
 * first test accepts the intro, checks the onboarding flag and the notification permission
 * request, then starts a second activity to confirm the intro stays away. The second test walks
 * the lab section's buttons through a confirmation dialog to HostActivity.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Each start shows the permissions intro until it is accepted; continuing asks for notifications first. */
    @Test
    public void permissionsIntroUntilAccepted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        // The intro is identified by its title text, read from the AppCompat alert title view.
        assertEquals(activity.getString(R.string.permissions_intro_title), ((TextView) intro.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores this flag in the brivaza_onboarding preferences; it is what keeps the
        // intro from showing on later starts.
        assertTrue(activity.getSharedPreferences("brivaza_onboarding", 0).getBoolean("permissions_intro_shown", false));
        // Confirming the intro leads straight to a notification permission request, recorded by
        // the activity's shadow.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Shown dialogs accumulate across the whole test, so a count of one after this second
        // build means the new activity showed no intro.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** The lab section: its button opens the lab's panels; the host-mode button runs this phone's node action, signed out: asks, then opens HostActivity. */
    @Test
    public void hostModeButtonOpensHostMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both flags are passed as given; the guest-join toggle starts hidden, and the lab action
        // button reveals it.
        activity.showLabSection(true, true);
        assertEquals(android.view.View.GONE, activity.labBinding.guestJoinToggle.getVisibility());
        activity.labBinding.labActionButton.performClick();
        assertEquals(android.view.View.VISIBLE, activity.labBinding.guestJoinToggle.getVisibility());
        activity.labBinding.hostModeButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the confirm click before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.brivaza.app.host.HostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
