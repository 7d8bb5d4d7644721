/*
 * The "all" tab's click listener: it gives key-press haptic feedback, marks the strip with a fixed
 * all-monitors marker, then reports null to the strip's onSelect callback.
 */
package app.ui.input;

import android.view.HapticFeedbackConstants;
import android.view.View;

import app.remote.MonitorStrip;

/** The "all" tab of the monitor strip: selects all and reports it with onSelect(null). */
public final class AllTabClickListener implements View.OnClickListener {
    public final MonitorStrip strip;
    public final int kind;

    public AllTabClickListener(MonitorStrip strip, int kind) {
        this.strip = strip;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The marker string goes to the strip while the callback gets null, so the strip and the
        // callback use different values for the same "all" choice.
        this.strip.selectMonitors("__ALL__");
        this.strip.onSelect.invoke(null);
    }
}
