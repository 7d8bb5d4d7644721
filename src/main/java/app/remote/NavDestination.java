/*
 * Each constant pairs a label index with the string resource for its title. The label indexes
 * equal the ordinals, 0 to 5, so a constant keeps both values in step.
 */
package app.remote;

import com.brivaza.app.R;

/**
 * Sections of the app, in the order of the navigation bar. The ordinal picks the activity
 * (RemoteHostUi.intentFor) and labelIndex the label override (NavLabels).
 */
public enum NavDestination {
    HOME(0, R.string.nav_home),
    NODES(1, R.string.nav_nodes),
    AGENTS(2, R.string.nav_agents),
    STATS(3, R.string.nav_stats),
    LAB(4, R.string.nav_lab),
    SETTINGS(5, R.string.nav_settings);

    public final int labelIndex;
    public final int titleRes;

    NavDestination(int labelIndex, int titleRes) {
        this.labelIndex = labelIndex;
        this.titleRes = titleRes;
    }
}
