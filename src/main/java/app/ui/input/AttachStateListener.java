package app.ui.input;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

import accessibility.TouchExplorationListener;
import listener.FrameListener;
import popup.LayoutListenerHolder;
import popup.PopupLayoutListener;
import viewcompat.ViewCompatHelper;
import viewcompat.ViewTagStore;

import java.util.WeakHashMap;

/**
 * kind 0 adds and removes the touch-exploration listener for an EndIconContainer. kind 1 refreshes
 * the target view once on attach. kind 2 (PopupLayoutListener) and any other kind
 * (LayoutListenerHolder) remove their global layout listener on detach. Kinds 1, 2 and the rest
 * remove themselves, so each fires once.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
   public final Object target;
   public final int kind;

   public AttachStateListener(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   private final void onAttachedHook(View view) {
   }

   private final void onDetachedHook(View view) {
   }

   private final void onLayoutHook(View view) {
   }

   @Override
   public final void onViewAttachedToWindow(View view) {
      switch(this.kind) {
      case 0:
         EndIconContainer container = (EndIconContainer)this.target;
         if(container.frameListener != null) {
            AccessibilityManager manager = container.accessibilityManager;
            if(manager != null) {
               WeakHashMap tags = ViewTagStore.entries;
               // The listener is added only while attached, which pairs it with the removal in
               // onViewDetachedFromWindow.
               if(container.isAttachedToWindow()) {
                  FrameListener explorationListener = container.frameListener;
                  manager.addTouchExplorationStateChangeListener(new TouchExplorationListener(explorationListener));
               }
            }
         }
         break;
      case 1:
         View attachedView = (View)this.target;
         attachedView.removeOnAttachStateChangeListener(this);
         WeakHashMap tags = ViewTagStore.entries;
         ViewCompatHelper.refresh(attachedView);
         break;
      default:
         break;
      }

   }

   @Override
   public final void onViewDetachedFromWindow(View view) {
      switch(this.kind) {
      case 0:
         EndIconContainer container = (EndIconContainer)this.target;
         FrameListener explorationListener = container.frameListener;
         if(explorationListener != null) {
            AccessibilityManager manager = container.accessibilityManager;
            if(manager != null) {
               manager.removeTouchExplorationStateChangeListener(new TouchExplorationListener(explorationListener));
            }
         }
         break;
      case 1:
         break;
      case 2:
         PopupLayoutListener popupListener = (PopupLayoutListener)this.target;
         ViewTreeObserver popupObserver = popupListener.observer;
         if(popupObserver != null) {
            // A ViewTreeObserver that is no longer alive throws IllegalStateException when used,
            // so the view's current observer replaces it first.
            if(!popupObserver.isAlive()) {
               popupListener.observer = view.getViewTreeObserver();
            }

            popupListener.observer.removeGlobalOnLayoutListener(popupListener.layoutListener);
         }

         view.removeOnAttachStateChangeListener(this);
         break;
      default:
         LayoutListenerHolder holder = (LayoutListenerHolder)this.target;
         ViewTreeObserver holderObserver = holder.observer;
         if(holderObserver != null) {
            if(!holderObserver.isAlive()) {
               holder.observer = view.getViewTreeObserver();
            }

            holder.observer.removeGlobalOnLayoutListener(holder.layoutListener);
         }

         view.removeOnAttachStateChangeListener(this);
      }

   }
}
