/*
 * TextWatcher that passes each text change, as the full current text, to a ChannelLabelFormatter
 * callback.
 */
package app.remote;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeForwarder implements TextWatcher {
    public final ChannelLabelFormatter callback;

    public TextChangeForwarder(ChannelLabelFormatter function) {
        this.callback = function;
    }

    @Override
    public final void afterTextChanged(Editable p0) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Called on every edit with the whole updated text. The before and after hooks are empty,
        // so only this one reaches the callback.
        this.callback.invoke(charSequence);
    }
}
