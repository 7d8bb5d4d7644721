/*
 * Function0 that captures a main screen, a host summary, a container layout and a dialog. On
 * invoke it asks the activity to refresh that host's panel with them and returns Unit. The
 * captured values are fixed at construction, so a later invoke refreshes the same host and
 * container even if the screen has since changed its selection.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityRefreshTask implements Function0 {
   /**
    * Read only by the switch in invoke, where no value changes the outcome.
    */
   public final int variant;
   public final MainActivity activity;
   public final CloudHostSummary host;
   public final LinearLayout container;
   public final androidx.appcompat.app.AlertDialog refreshButton;

   public MainActivityRefreshTask(MainActivity activity, CloudHostSummary host, LinearLayout container, androidx.appcompat.app.AlertDialog refreshButton, int variant) {
      this.variant = variant;
      this.activity = activity;
      this.host = host;
      this.container = container;
      this.refreshButton = refreshButton;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      CloudHostSummary host = this.host;
      MainActivity activity = this.activity;
      androidx.appcompat.app.AlertDialog refreshButton = this.refreshButton;
      LinearLayout container = this.container;
      // every variant refreshes the host panel the same way
      switch(this.variant) {
      case 0:
         // All captured arguments are passed through unchanged; the activity decides what is
         // drawn.
         activity.refreshHost(host, container, refreshButton);
         return unit;
      case 1:
         activity.refreshHost(host, container, refreshButton);
         return unit;
      default:
         activity.refreshHost(host, container, refreshButton);
         return unit;
      }
   }
}
