/*
 * Binds the stats section's counters, three progress bars with labels and two list containers by
 * id once in the constructor, keeping no root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivaza.app.R;

/** Views of the stats section of the main screen. */
public final class StatsBinding {
    /**
     * activeCountText, consumersCountText, trafficText and uptimeText are separate text fields;
     * uptimeLabel is a separate TextView next to uptimeText.
     */
    public final TextView activeCountText;
    public final TextView consumersCountText;
    public final TextView trafficText;
    public final TextView uptimeText;
    public final TextView uptimeLabel;
    /**
     * Direct, relay and idle each come as a ProgressBar with its own label, so a bar's fill and
     * its text are set separately and must be kept in step by the caller.
     */
    public final ProgressBar directProgress;
    public final TextView directLabel;
    public final ProgressBar relayProgress;
    public final TextView relayLabel;
    public final ProgressBar idleProgress;
    public final TextView idleLabel;
    /**
     * LinearLayout containers that accept rows added as child views in code.
     */
    public final LinearLayout usageContainer;
    public final LinearLayout recentContainer;

    public StatsBinding(View root) {
        activeCountText = root.findViewById(R.id.activeCountText);
        consumersCountText = root.findViewById(R.id.consumersCountText);
        trafficText = root.findViewById(R.id.trafficText);
        uptimeText = root.findViewById(R.id.uptimeText);
        uptimeLabel = root.findViewById(R.id.uptimeLabel);
        directProgress = root.findViewById(R.id.directProgress);
        directLabel = root.findViewById(R.id.directLabel);
        relayProgress = root.findViewById(R.id.relayProgress);
        relayLabel = root.findViewById(R.id.relayLabel);
        idleProgress = root.findViewById(R.id.idleProgress);
        idleLabel = root.findViewById(R.id.idleLabel);
        usageContainer = root.findViewById(R.id.usageContainer);
        recentContainer = root.findViewById(R.id.recentContainer);
    }
}
