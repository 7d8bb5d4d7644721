/*
 * One listener class serves several views and dispatches on kind, casting target and data to the
 * types that kind expects; target and data are fixed at construction, so each view gets its own
 * instance.
 */
package app.ui.actions;

import android.view.View;

import app.remote.BillingSettings;
import app.remote.MonitorInfo;
import app.remote.MonitorStrip;
import app.remote.UpdateInfo;

import com.brivaza.app.MainActivity;

/**
 * Click handler shared by several views. Kind 5 opens the download page of an update
 * (settings update card); kind 8 selects one monitor tab of the remote desktop strip.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    public ClickActionListener(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        // Kinds other than 5 and 8 do nothing. A target or data of the wrong type for its kind
        // throws ClassCastException on click, not when the listener is built.
        switch (this.kind) {
            case 5:
                BillingSettings.openUrl((MainActivity) this.target, ((UpdateInfo) this.data).url);
                return;
            case 8: {
                // The tab shows only this monitor and the choice goes to the activity.
                MonitorStrip strip = (MonitorStrip) this.target;
                String monitorId = ((MonitorInfo) this.data).id;
                // The strip's selection changes before onSelect runs; for example a tab built for
                // a monitor with id "m2" first selects "m2" on the strip, then passes "m2" to the
                // callback.
                strip.selectMonitors(monitorId);
                strip.onSelect.invoke(monitorId);
                return;
            }
            default:
                return;
        }
    }
}
