package app.ui.input;

import android.widget.AutoCompleteTextView;

public final class DropdownDismissListener implements AutoCompleteTextView.OnDismissListener {
   public final ExposedDropdownDelegate owner;


   public DropdownDismissListener(ExposedDropdownDelegate owner) {
      this.owner = owner;
   }

   @Override
   public final void onDismiss() {
      this.owner.ignoreNextClick = true;
      this.owner.lastTouchTime = System.currentTimeMillis();
      this.owner.setDropdownShown(false);
   }
}
