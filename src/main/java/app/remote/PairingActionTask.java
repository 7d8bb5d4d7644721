/*
 * Function0 that runs one of several actions for a pairing or consumer card, chosen by a variant
 * number given at construction. Variants 0 to 2 send approve or reject updates through
 * PairingCardBuilder, and 3 opens a single-choice policy dialog. Variant 4 opens a confirmation
 * dialog whose positive button acts on the consumer's credential, and any other value restarts a
 * remote desktop stream. The activity and target fields are cast to the types each variant
 * expects, so pairing a variant with the wrong objects throws ClassCastException on invoke.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PairingActionTask implements Function0 {
   public final int variant;
   /**
    * Holds the activity, not a flag; it is cast to MainActivity or RemoteDesktopActivity depending
    * on the variant.
    */
   public final androidx.appcompat.app.AppCompatActivity trusted;
   public final Object target;

   public PairingActionTask(androidx.appcompat.app.AppCompatActivity activity, Object target, int variant) {
      this.variant = variant;
      this.trusted = activity;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch(this.variant) {
      case 0:
         // Variants 0 and 1 send the same approve action with opposite flags; variant 2 sends the
         // reject action with false.
         PairingCardBuilder.updatePermission((MainActivity)this.trusted, (CloudAgentConsumer)this.target, "pair.approve", true);
         return Unit.INSTANCE;
      case 1:
         PairingCardBuilder.updatePermission((MainActivity)this.trusted, (CloudAgentConsumer)this.target, "pair.approve", false);
         return Unit.INSTANCE;
      case 2:
         PairingCardBuilder.updatePermission((MainActivity)this.trusted, (CloudAgentConsumer)this.target, "pair.reject", false);
         return Unit.INSTANCE;
      case 3: {
         // First values are the policy codes passed on; second values are the localized labels
         // shown in the dialog, in this order.
         Pair[] options = new Pair[5];
         MainActivity activity = (MainActivity)this.trusted;
         String fullAccess = activity.getString(2131820933);
         String selected = "full_access";
         options[0] = new Pair("full_access", fullAccess);
         String limited = activity.getString(2131820934);
         options[1] = new Pair("limited", limited);
         String audioOnly = activity.getString(2131820931);
         options[2] = new Pair("audio_only", audioOnly);
         String videoOff = activity.getString(2131820936);
         options[3] = new Pair("video_off", videoOff);
         String blocked = activity.getString(2131820932);
         options[4] = new Pair("blocked", blocked);
         List policies = kotlin.collections.CollectionsKt.listOf(options);
         CloudAgentConsumer consumer = (CloudAgentConsumer)this.target;
         String desired = consumer.desiredPolicy;
         // desiredPolicy chooses which entry is preselected; a null or blank value keeps
         // full_access.
         if (desired != null) {
            // a blank policy falls back to full access
            if (kotlin.text.StringsKt.isBlank(desired)) {
               desired = null;
            }

            if (desired != null) {
               selected = desired;
            }
         }

         Iterator iterator = policies.iterator();
         int checked = 0;
         while(true) {
            if (!iterator.hasNext()) {
               checked = -1;
               break;
            }

            // Linear search for the preset key; for example, video_off stops the search at index
            // 3.
            if (Intrinsics.areEqual(((Pair)iterator.next()).getFirst(), selected)) {
               break;
            }

            checked++;
         }

         // A policy not among the five ends the search at -1 and falls back to index 0, so a
         // stored unknown value preselects full_access.
         if (checked < 0) {
            checked = 0;
         }

         com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
         builder.setTitle(2131820976);
         ArrayList labels = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(policies, 10));
         Iterator labelIterator = policies.iterator();

         while(labelIterator.hasNext()) {
            labels.add((String)((Pair)labelIterator.next()).getSecond());
         }

         // Labels keep the list order, so the checked index and the listener's position refer to
         // the same entry.
         CharSequence[] items = (CharSequence[])labels.toArray(new String[0]);
         // The listener receives the same policies list so it can map a chosen position back to
         // its code.
         ConfirmDialogListener listener = new ConfirmDialogListener(activity, consumer, policies, 3);
         builder.setSingleChoiceItems(items, checked, listener);
         builder.setNegativeButton(17039360, null);
         builder.show();
         return Unit.INSTANCE;
      }
      case 4: {
         MainActivity activity = (MainActivity)this.trusted;
         AuthSession session = activity.getAuthSessionStore().current();
         // Without a current session nothing is shown and the call does nothing.
         if (session != null) {
            CloudAgentConsumer consumer = (CloudAgentConsumer)this.target;
            String credentialId = consumer.credentialId;
            // A consumer without a credential id is identified by its consumer key instead.
            if (credentialId == null) {
               credentialId = consumer.consumerKey;
            }

            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
            builder.setTitle(2131820939);
            String name = consumer.name;
            // A missing name is replaced by a localized placeholder in the message.
            if (name == null) {
               name = activity.getString(2131820928);
            }

            String message = activity.getString(2131820940, name);
            builder.setMessage(message);
            builder.setNegativeButton(17039360, null);
            builder.setPositiveButton(2131820939, new DialogConfirmListener(activity, session, consumer, credentialId));
            builder.show();
         }

         return Unit.INSTANCE;
      }
      default: {
         // Default variant: target must be a RemoteDesktopClient.
         boolean sessionActive = RemoteDesktopActivity.sessionActive;
         ((RemoteDesktopActivity)this.trusted).restartStream((RemoteDesktopClient)this.target);
         return Unit.INSTANCE;
      }
      }
   }
}
