package tasks;

import java.util.List;

import com.brivaza.app.RemoteDesktopActivity;

/** Shows the host's layout_info answer: the active layout and the list. */
public final class LayoutsUpdateRunnable implements Runnable {
    public final RemoteDesktopActivity activity;
    public final List layouts;
    public final int active;
    public final String current;

    public LayoutsUpdateRunnable(RemoteDesktopActivity activity, List layouts, int active, String current) {
        this.activity = activity;
        this.layouts = layouts;
        this.active = active;
        this.current = current;
    }

    @Override
    public final void run() {
        String name = this.current;
        if ((name == null || name.isEmpty()) && this.active >= 0 && this.active < this.layouts.size()) {
            name = String.valueOf(this.layouts.get(this.active));
        }
        this.activity.binding.shortcutLabel.setText(name == null ? "" : name);
        this.activity.binding.shortcutHint.setText((this.active + 1) + "/" + this.layouts.size());
    }
}
