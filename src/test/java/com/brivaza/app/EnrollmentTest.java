package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.remote.AuthSession;
import app.remote.DeviceEnrollment;
import app.remote.EnrollmentCodeRequest;
import app.remote.SessionStore;
import brivaza.stubs.StandIns;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/** An enrolment code for another device, this device signed in with such a code. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private StandIns standIns;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        standIns.panel.addAccount("ana@example.com", "secret123", "Ana", true);
        // The permissions intro was accepted on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("brivaza_onboarding", 0).edit().putBoolean("permissions_intro_shown", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void enrolmentCodeIsShownAndSignsInThisDevice() throws Exception {
        String[] tokens = standIns.panel.issueSession("ana@example.com");
        AuthSession session = new AuthSession(standIns.panel.baseUrl(), tokens[0], tokens[1], tokens[2], "ana@example.com", "Ana");
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new EnrollmentCodeRequest(activity, session));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(standIns.panel.requests().contains("POST /api/v1/enrollment-codes"));
        ImageView qr = findImage(dialog.getWindow().getDecorView());
        String code = ((TextView) ((ViewGroup) qr.getParent()).getChildAt(1)).getText().toString();

        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new DeviceEnrollment(activity, code, null));
        await(() -> new SessionStore(activity).load() != null);
        assertTrue(standIns.panel.requests().contains("POST /api/v1/devices/enroll"));
        assertEquals("ana@example.com", new SessionStore(activity).load().email);
        assertEquals(activity.getString(2131820765), ShadowToast.getTextOfLatestToast());
    }
}
