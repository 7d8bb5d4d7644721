/*
 * Lets the user reorder a MonitorStrip by dragging one monitor item onto another. Each listener is
 * bound to the drop target's MonitorInfo, and the dragged item's id travels as the drag event's
 * local state. On a drop it finds both ids in strip.monitors and moves the dragged entry to the
 * target's position in a fresh list. It then assigns that list back, rebuilds the strip and passes
 * the new id order to onChange. The "__ALL__" entry never takes part in a move.
 */
package app.remote;

import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ItemDragListener implements View.OnDragListener {
    public final MonitorStrip state;
    public final MonitorInfo target;

    public ItemDragListener(MonitorStrip state, MonitorInfo target) {
        this.state = state;
        this.target = target;
    }

    /**
     * Returns whether the event was handled. Action 1 (ACTION_DRAG_STARTED) returns true only for
     * drags whose local state is a String, so this view ignores other drags. Action 3
     * (ACTION_DROP) performs the move, and every other action returns true.
     */
    @Override
    public final boolean onDrag(View v, DragEvent event) {
        String targetId;
        String draggedId;
        int fromIndex;
        Intrinsics.checkNotNull(event);
        targetId = target.id;
        MonitorStrip strip = state;
        
        strip.getClass();
        
        boolean returnVal = false;
        if (targetId.equals("__ALL__")) {
            return false;
        }

        int action = event.getAction();
        if (action == 1) {
            Object localState = event.getLocalState();
            return localState instanceof String;
        }

        if (action == 3) {
            Object dragState = event.getLocalState();
            
            if (dragState instanceof String) {
                draggedId = (String) dragState;
            } else {
                draggedId = null;
            }

            // Dropping an item on itself, dropping the "__ALL__" entry, or dropping with a
            // non-String local state changes nothing, and the drop reports false.
            if (draggedId != null && !draggedId.equals(targetId) && !draggedId.equals("__ALL__")) {
                Iterator iterator = ((List) strip.monitors).iterator();
                int index = 0;
                while (true) {
                    if (iterator.hasNext()) {
                        if (((MonitorInfo) iterator.next()).id.equals(draggedId)) {
                            fromIndex = index;
                            break;
                        }
                        index++;
                    } else {
                        fromIndex = -1;
                        break;
                    }
                }

                Iterator targetScan = ((List) strip.monitors).iterator();
                int targetIndex = 0;
                while (true) {
                    if (targetScan.hasNext()) {
                        if (((MonitorInfo) targetScan.next()).id.equals(targetId)) {
                            break;
                        }
                        targetIndex++;
                    }
                    else {
                        targetIndex = -1;
                        break;
                    }
                }

                // Both ids must be found; if either scan ends at -1, the list is left as it is.
                // The remove runs before the insert, so with [A,B,C,D], dragging A (index 0) onto
                // C (index 2) gives [B,C,A,D]. Dragging D (3) onto B (1) gives [A,D,B,C]: a
                // forward move lands after the target and a backward move lands before it.
                if (fromIndex >= 0 && targetIndex >= 0) {
                    ArrayList<MonitorInfo> updatedList = new ArrayList<>(
                        (Collection) strip.monitors
                    );
                    updatedList.add(targetIndex, updatedList.remove(fromIndex));
                    
                    strip.monitors = updatedList;
                    strip.rebuildStrip();
                    
                    // Report the new order
                    RemoteDesktopCallback callback = strip.onChange;
                    Object monitors = strip.monitors;
                    ArrayList<String> idList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault((Iterable) monitors, 10));
                    Iterator idIterator = ((Iterable) monitors).iterator();
                    while (idIterator.hasNext()) {
                        idList.add(((MonitorInfo) idIterator.next()).id);
                    }
                    callback.invoke(idList);
                    returnVal = true;
                }
            }
        } else {
            returnVal = true;
        }

        return returnVal;
    }
}
