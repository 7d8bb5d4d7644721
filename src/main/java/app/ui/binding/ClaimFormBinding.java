/*
 * Looks up the claim form's three inputs, its connect button and its status line under one root,
 * once, in the constructor, and keeps the root with them.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivaza.app.R;
import com.google.android.material.button.MaterialButton;

/** Views of the claim form of the lab section (MainActivity.claimFormBinding). */
public final class ClaimFormBinding {
    public final View root;
    public final EditText claimCodeInput;
    public final EditText claimLabelInput;
    public final EditText claimAddressInput;
    public final MaterialButton connectButton;
    public final TextView statusText;

    public ClaimFormBinding(View root) {
        this.root = root;
        claimCodeInput = root.findViewById(R.id.claimCodeInput);
        claimLabelInput = root.findViewById(R.id.claimLabelInput);
        claimAddressInput = root.findViewById(R.id.claimAddressInput);
        // The field connectButton is bound to the view with id claimButton; field and id names
        // differ here.
        connectButton = root.findViewById(R.id.claimButton);
        statusText = root.findViewById(R.id.claimStatusText);
    }
}
