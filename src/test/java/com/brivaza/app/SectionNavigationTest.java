/*
 * Builds each section activity under Robolectric and checks the destination it reports and which
 * of the four main-screen sections it leaves visible, then checks that a toolbar menu entry starts
 * the matching activity. Every section activity is passed to the helper as a MainActivity, so each
 * one carries the same section views.
 */
package com.brivaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.remote.BillingSettings;
import app.remote.NavDestination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each section activity opens its section of the main screen, the others hidden. */
@RunWith(RobolectricTestRunner.class)
public class SectionNavigationTest {

    /**
     * Exactly one section may be VISIBLE; every other one must be GONE, and INVISIBLE does not
     * count as hidden.
     */
    private static void assertOnlyVisible(MainActivity activity, int sectionId) {
        int[] sections = {R.id.homeSection, R.id.statsSection, R.id.hostsSection, R.id.labSection};
        for (int id : sections) {
            assertEquals(id == sectionId ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void sectionActivitiesOpenTheirSection() {
        NodesActivity nodes = Robolectric.buildActivity(NodesActivity.class).setup().get();
        assertEquals(NavDestination.NODES, nodes.currentDestination);
        assertOnlyVisible(nodes, R.id.hostsSection);

        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals(NavDestination.STATS, stats.currentDestination);
        assertOnlyVisible(stats, R.id.statsSection);

        // This static field is set before the settings screen is built, so SettingsActivity sees
        // an update check timed at the current moment.
        BillingSettings.lastUpdateCheckAt = System.currentTimeMillis();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(NavDestination.SETTINGS, settings.currentDestination);
        assertNotNull(settings.binding);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsSection).getVisibility());
        // Passing 0 matches none of the generated ids, so all four main sections must be GONE
        // while the settings section shows.
        assertOnlyVisible(settings, 0);
    }

    @Test
    public void toolbarMenuOpensTheSectionActivities() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountTest.clickMenu(activity, R.string.nav_stats);
        // Robolectric does not launch the started activity; the queued intent is taken once and
        // only its target class is compared.
        assertEquals(StatsActivity.class.getName(), org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
