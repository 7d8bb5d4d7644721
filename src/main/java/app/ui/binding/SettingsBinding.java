package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivaza.app.R;
import com.google.android.material.button.MaterialButton;

/** Views of the claim form of the lab section (MainActivity.activityBinding). */
public final class SettingsBinding {
    public final View root;
    public final EditText hostInput;
    public final EditText portInput;
    public final EditText addressInput;
    public final MaterialButton connectButton;
    public final TextView statusText;

    public SettingsBinding(View root) {
        this.root = root;
        hostInput = root.findViewById(R.id.claimCodeInput);
        portInput = root.findViewById(R.id.claimLabelInput);
        addressInput = root.findViewById(R.id.claimAddressInput);
        connectButton = root.findViewById(R.id.claimButton);
        statusText = root.findViewById(R.id.claimStatusText);
    }
}
