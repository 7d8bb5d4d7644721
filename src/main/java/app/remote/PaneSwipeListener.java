/*
 * Turns horizontal flings on a MonitorStrip into moving its selection to the next or previous
 * monitor, wrapping at both ends. A fling counts only when its horizontal speed exceeds its
 * vertical speed and is above 500 pixels per second. The current position is found by matching
 * each monitor's id against the first selected id. The chosen id is applied with selectMonitors
 * and then passed to the strip's onSelect callback.
 */
package app.remote;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PaneSwipeListener extends GestureDetector.SimpleOnGestureListener {
    public final MonitorStrip owner;

    public PaneSwipeListener(MonitorStrip monitorStrip) {
        this.owner = monitorStrip;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        float abs = Math.abs(velocityX);
        float absY = Math.abs(velocityY);
        // Mostly vertical flings fall through to return false, which leaves the gesture
        // unconsumed.
        if (abs > absY) {
            int index = -1;
            // A fast fling to the left (negative velocityX) moves forward through the list.
            if (velocityX < -500.0f) {
                // An empty monitor list still consumes the fling but changes nothing.
                if (!((List) this.owner.monitors).isEmpty()) {
                    Iterator it = ((List) this.owner.monitors).iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        // CollectionsKt.first throws NoSuchElementException if selectedIds is
                        // empty. If no id matches, index stays -1.
                        if (((MonitorInfo) it.next()).id.equals(CollectionsKt.first(owner.selectedIds))) {
                            index = i;
                            break;
                        }
                        i++;
                    }
                    // Next monitor, wrapping around to the first one
                    int next = index >= 0 && index < ((List) owner.monitors).size() - 1 ? index + 1 : 0;
                    String str = ((MonitorInfo) ((List) owner.monitors).get(next)).id;
                    // The strip's own selection is updated before onSelect reports the same id.
                    owner.selectMonitors(str);
                    owner.onSelect.invoke(str);
                    return true;
                }
                return true;
            } else if (velocityX > 500.0f) {
                if (!((List) this.owner.monitors).isEmpty()) {
                    Iterator monitorIter = ((List) this.owner.monitors).iterator();
                    int scanIndex = 0;
                    while (monitorIter.hasNext()) {
                        if (((MonitorInfo) monitorIter.next()).id.equals(CollectionsKt.first(owner.selectedIds))) {
                            index = scanIndex;
                            break;
                        }
                        scanIndex++;
                    }
                    // Previous monitor, wrapping around to the last one
                    int previous = index <= 0 ? ((List) owner.monitors).size() - 1 : index - 1;
                    String selectedId = ((MonitorInfo) ((List) owner.monitors).get(previous)).id;
                    owner.selectMonitors(selectedId);
                    owner.onSelect.invoke(selectedId);
                    return true;
                }
                return true;
            }
        }
        // Reached for mostly vertical flings and for horizontal ones whose speed is 500 or less in
        // either direction.
        return false;
    }
}
