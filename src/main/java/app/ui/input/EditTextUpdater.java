package app.ui.input;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public final class EditTextUpdater {
   public final EndIconContainer delegate;


   public EditTextUpdater(EndIconContainer delegate) {
      this.delegate = delegate;
   }

   /**
    * Does nothing unless the layout's edit text has changed. The focus listener is removed from
    * the old view only if it is still this delegate's own, so listeners set elsewhere survive. The
    * text watcher moves with the view.
    */
   public final void updateEditText(TextInputLayout layout) {
      EndIconContainer container = this.delegate;
      if(container.editText != layout.getEditText()) {
         TextView previous = container.editText;
         DropdownTextWatcher watcher = container.editTextWatcher;
         if(previous != null) {
            previous.removeTextChangedListener(watcher);
            if(container.editText.getOnFocusChangeListener() == container.getEndIconDelegate().getFocusChangeListener()) {
               container.editText.setOnFocusChangeListener(null);
            }
         }

         container.editText = layout.getEditText();
         EditText editText = container.editText;
         if(editText != null) {
            editText.addTextChangedListener(watcher);
         }

         container.getEndIconDelegate().attachEditText(container.editText);
         container.refreshDelegate(container.getEndIconDelegate());
      }

   }
}
