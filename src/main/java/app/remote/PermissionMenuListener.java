/*
 * Popup menu listener that maps a chosen item to one of five policy codes. It hands that code to
 * the main screen's loadInScope, together with the captured host, consumer, session id, container
 * and dialog. Item ids 1 to 5 must match the ids used when the menu is built.
 */
package app.remote;

import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.brivaza.app.MainActivity;

public final class PermissionMenuListener implements PopupMenu.OnMenuItemClickListener {
   public final MainActivity activity;
   public final CloudHostSummary host;
   public final CloudNodePolicyConsumer consumer;
   public final String sessionId;
   public final LinearLayout container;
   public final androidx.appcompat.app.AlertDialog callback;

   public PermissionMenuListener(MainActivity activity, CloudHostSummary host, CloudNodePolicyConsumer consumer, String sessionId, LinearLayout container, androidx.appcompat.app.AlertDialog callback) {
      this.activity = activity;
      this.host = host;
      this.consumer = consumer;
      this.sessionId = sessionId;
      this.container = container;
      this.callback = callback;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      String policy;
      switch(item.getItemId()) {
      case 1:
         policy = "full_access";
         break;
      case 2:
         policy = "limited";
         break;
      case 3:
         policy = "audio_only";
         break;
      case 4:
         policy = "video_off";
         break;
      case 5:
         policy = "blocked";
         break;
      // Unknown ids are not consumed, so the menu can pass them to other handlers.
      default:
         return false;
      }

      // For example, item 4 sends video_off.
      this.activity.loadInScope(this.host, this.consumer, this.sessionId, policy, this.container, this.callback);
      return true;
   }
}
