package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.remote.CloudHostSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.contentBinding.hostList);
        assertNotNull(activity.dashboardBinding.usageContainer);
    }

    @Test
    public void classifiesHostsByAvailability() {
        CloudHostSummary ready = new CloudHostSummary("n1", "n1", "PC", null, "online", "ready_relay", false, null, null, 0);
        CloudHostSummary waiting = new CloudHostSummary("n2", "n2", "PC", null, "waiting", "waiting", false, null, null, 0);
        CloudHostSummary zombie = new CloudHostSummary("n3", "n3", "PC", null, "offline", "zombie", true, null, null, 0);
        assertEquals(true, MainActivity.isReadyHost(ready));
        assertEquals(true, MainActivity.hasStatusKey(waiting));
        assertEquals(false, MainActivity.isReadyHost(zombie));
        assertEquals(true, MainActivity.isOfflineOrUnavailable(new CloudHostSummary("n4", "n4", "PC", null, "offline", "offline", false, null, null, 0)));
    }
}
