package app.ui.input;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import accessibility.AccessibilityInfoWrapper;
import animation.AnimationUpdateListener;
import animators.AnimatorEndListener;
import easing.MotionEasing;
import listener.FrameListener;
import support.UiMath;
import app.worker.ActionRunnable;
import app.ui.AppHelpers;
import viewcompat.ViewTagStore;

import java.util.WeakHashMap;

/**
 * End-icon delegate for an exposed dropdown menu. A dismiss or a touch opens a 300 ms window in
 * which one toggle is swallowed, so a dismiss and a tap don't toggle twice.
 */
public final class ExposedDropdownDelegate extends ScreenFallback {
   public final ExtrasDefaults clickListener;
   public final AgentToken2 focusChangeListener;
   public final FrameListener accessibilityDelegate;
   public AutoCompleteTextView autoCompleteView;
   public AccessibilityManager accessibilityManager;
   public boolean dropdownFocused;
   public boolean dropdownShown;
   public long lastTouchTime;
   public ValueAnimator hideAnimator;
   public ValueAnimator showAnimator;
   public final int showDuration;
   public final int hideDuration;
   public final TimeInterpolator interpolator;
   public boolean ignoreNextClick;

   public ExposedDropdownDelegate(EndIconContainer container) {
      super(container);
      this.clickListener = new ExtrasDefaults(this, 1);
      this.focusChangeListener = new AgentToken2(this, 1);
      this.accessibilityDelegate = new FrameListener(this);
      // Long.MAX_VALUE makes the first elapsed time negative, so no toggle is swallowed before the
      // first touch or dismiss.
      this.lastTouchTime = Long.MAX_VALUE;
      this.showDuration = UiMath.getIntAttr(container.getContext(), 2130903862, 67);
      this.hideDuration = UiMath.getIntAttr(container.getContext(), 2130903862, 50);
      this.interpolator = UiMath.getInterpolatorAttr(container.getContext(), 2130903871, MotionEasing.defaultInterpolator);
   }

   @Override
   public final int getLayoutRes() {
      return 2131820768;
   }

   @Override
   public final int getIconDrawableRes() {
      return 2131165437;
   }

   @Override
   public final boolean isIconModeValid(int mode) {
      return mode != 0;
   }

   @Override
   public final View.OnFocusChangeListener getFocusChangeListener() {
      return this.focusChangeListener;
   }

   @Override
   public final View.OnClickListener getClickListener() {
      return this.clickListener;
   }

   @Override
   public final FrameListener getAccessibilityDelegate() {
      return this.accessibilityDelegate;
   }

   @Override
   public final boolean isDropdownFocused() {
      return this.dropdownFocused;
   }

   @Override
   public final boolean isDropdownShown() {
      return this.dropdownShown;
   }

   @Override
   public final void attachEditText(EditText editText) {
      // Only an AutoCompleteTextView can host the dropdown; anything else throws.
      if(!(editText instanceof AutoCompleteTextView)) {
         throw new RuntimeException("EditText needs to be an AutoCompleteTextView if an Exposed Dropdown Menu is being used.");
      } else {
         this.autoCompleteView = (AutoCompleteTextView)editText;
         this.autoCompleteView.setOnTouchListener(new RemoteTouchListener(this, 0));
         this.autoCompleteView.setOnDismissListener(new DropdownDismissListener(this));
         // A threshold of 0 lets the list open with no typed text.
         this.autoCompleteView.setThreshold(0);
         TextInputLayout layout = this.textInputLayout;
         layout.setErrorIconDrawable(null);
         // accessibilityManager is only assigned in setupAnimators, which must run before this.
         // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO.
         if(!AppHelpers.hasInputType(editText) && this.accessibilityManager.isTouchExplorationEnabled()) {
            WeakHashMap tags = ViewTagStore.entries;
            this.view.setImportantForAccessibility(2);
         }

         layout.setEndIconVisible(true);
      }
   }

   @Override
   public final void onInitializeAccessibilityNodeInfo(AccessibilityInfoWrapper info) {
      // A field without an input type is announced as a Spinner, and hint text is dropped while it
      // is showing.
      if(!AppHelpers.hasInputType(this.autoCompleteView)) {
         info.setClassName(Spinner.class.getName());
      }

      AccessibilityNodeInfo node = info.node;
      if(node.isShowingHintText()) {
         node.setHintText(null);
      }

   }

   @Override
   public final void onPopulateAccessibilityEvent(AccessibilityEvent event) {
      boolean shouldToggle = false;
      AccessibilityManager manager = this.accessibilityManager;
      if(manager.isEnabled() && !AppHelpers.hasInputType(this.autoCompleteView)) {
         // Types 32768 (accessibility focus) and 8 (focus) toggle only when dropdownShown
         // disagrees with the actual popup, which brings them back in sync. Type 1 (click) always
         // toggles. Afterwards the same swallow window as a touch is opened.
         if((event.getEventType() == 32768 || event.getEventType() == 8) && this.dropdownShown && !this.autoCompleteView.isPopupShowing()) {
            shouldToggle = true;
         }

         if(event.getEventType() == 1 || shouldToggle) {
            this.toggleDropdown();
            this.ignoreNextClick = true;
            this.lastTouchTime = System.currentTimeMillis();
         }
      }

   }

   @Override
   public final void setupAnimators() {
      ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0F, 1.0F);
      TimeInterpolator interpolator = this.interpolator;
      fadeIn.setInterpolator(interpolator);
      fadeIn.setDuration(this.showDuration);
      fadeIn.addUpdateListener(new AnimationUpdateListener(this, 3));
      this.showAnimator = fadeIn;
      ValueAnimator fadeOut = ValueAnimator.ofFloat(1.0F, 0.0F);
      fadeOut.setInterpolator(interpolator);
      fadeOut.setDuration(this.hideDuration);
      fadeOut.addUpdateListener(new AnimationUpdateListener(this, 3));
      this.hideAnimator = fadeOut;
      // Only the fade-out has an end listener.
      fadeOut.addListener(new AnimatorEndListener(this, 5));
      this.accessibilityManager = (AccessibilityManager)this.context.getSystemService("accessibility");
   }

   @Override
   public final void tearDown() {
      if(this.autoCompleteView != null) {
         this.autoCompleteView.setOnTouchListener(null);
         this.autoCompleteView.setOnDismissListener(null);
      }

   }

   @Override
   public final void dismissIfUnfocused() {
      if(this.accessibilityManager.isTouchExplorationEnabled()) {
         if(AppHelpers.hasInputType(this.autoCompleteView) && !this.view.hasFocus()) {
            this.autoCompleteView.dismissDropDown();
         }
      }

      this.autoCompleteView.post(new ActionRunnable(this, 6));
   }

   /**
    * Does nothing when the state is unchanged.
    */
   public final void setDropdownShown(boolean shown) {
      if(this.dropdownShown != shown) {
         this.dropdownShown = shown;
         this.showAnimator.cancel();
         this.hideAnimator.start();
      }

   }

   public final void toggleDropdown() {
      if(this.autoCompleteView == null) {
         return;
      }

      // Only a click within 300 ms of the last touch or dismiss is swallowed
      long elapsed = System.currentTimeMillis() - this.lastTouchTime;
      if(elapsed < 0L || elapsed > 300L) {
         this.ignoreNextClick = false;
      }

      // A swallowed toggle consumes the flag, so at most one toggle is dropped per window.
      if(this.ignoreNextClick) {
         this.ignoreNextClick = false;
      } else {
         this.setDropdownShown(!this.dropdownShown);
         if(this.dropdownShown) {
            this.autoCompleteView.requestFocus();
            this.autoCompleteView.showDropDown();
         } else {
            this.autoCompleteView.dismissDropDown();
         }
      }

   }
}
