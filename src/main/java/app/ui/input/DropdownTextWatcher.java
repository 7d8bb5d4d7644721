package app.ui.input;

import android.text.Editable;

import text.TextChangeAdapter;

/**
 * Looks up the current end-icon delegate on every call rather than caching it, so text changes
 * reach whichever delegate is active.
 */
public final class DropdownTextWatcher extends TextChangeAdapter {
   public final EndIconContainer delegate;


   public DropdownTextWatcher(EndIconContainer delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
      this.delegate.getEndIconDelegate().beforeTextChanged();
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      this.delegate.getEndIconDelegate().dismissIfUnfocused();
   }
}
