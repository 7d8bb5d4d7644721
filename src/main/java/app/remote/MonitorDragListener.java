/*
 * Long-click listener that starts a drag of one monitor tile. The monitor id goes into the clip
 * data and is also passed as local state, so a drop target can read it either way.
 */
package app.remote;

import android.content.ClipData;
import android.view.View;
import android.widget.FrameLayout;

public final class MonitorDragListener implements View.OnLongClickListener {
   public final MonitorInfo monitor;
   public final FrameLayout container;

   public MonitorDragListener(MonitorInfo monitor, FrameLayout container) {
      this.monitor = monitor;
      this.container = container;
   }

   @Override
   public final boolean onLongClick(View view) {
      MonitorInfo monitor = this.monitor;
      ClipData data = ClipData.newPlainText("monitor-id", monitor.id);
      View.DragShadowBuilder builder = new View.DragShadowBuilder(view);
      // No drag flags are set.
      this.container.startDragAndDrop(data, builder, monitor.id, 0);
      // Returning true consumes the long click so no ordinary click follows.
      return true;
   }
}
