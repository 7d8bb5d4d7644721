/*
 * Click handler for the save button of a connection profile dialog. It reads the name, host, port
 * and quality inputs and a switch, checks that name and host are present, and builds a
 * ConnectionProfile that it passes to the activity's profile manager through upsertProfile. When
 * an existing profile was given, its id, targets, last-connected time, icon color, mac and host
 * data carry over into the saved copy; with none, a random UUID and a random icon color are used.
 * After saving it refreshes the profile list, shows a toast and dismisses the dialog; when a check
 * fails it sets a field error and does not dismiss.
 */
package app.remote;

import android.text.Editable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;

import java.util.Locale;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import androidx.appcompat.app.AlertDialog;
import kotlin.collections.ArraysKt;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class ConnectionProfileSaveListener implements View.OnClickListener {
    public final TextInputEditText nameInput;
    public final TextInputEditText hostInput;
    public final MainActivity activity;
    /**
     * Null for a new profile; every value carried over from it below then falls back to null, 0 or
     * a freshly generated value.
     */
    public final ConnectionProfile profile;
    public final TextInputEditText portInput;
    public final AutoCompleteTextView qualityInput;
    public final MaterialSwitch switchView;
    public final AlertDialog dialog;

    public ConnectionProfileSaveListener(TextInputEditText textInputEditText, TextInputEditText hostField, MainActivity mainActivity, ConnectionProfile connectionProfile, TextInputEditText portField, AutoCompleteTextView autoCompleteTextView, MaterialSwitch materialSwitch, AlertDialog dialog) {
        this.nameInput = textInputEditText;
        this.hostInput = hostField;
        this.activity = mainActivity;
        this.profile = connectionProfile;
        this.portInput = portField;
        this.qualityInput = autoCompleteTextView;
        this.switchView = materialSwitch;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        TextInputEditText textInputEditText = this.nameInput;
        Editable nameText = textInputEditText.getText();
        String empty = "";
        String rawName;
        String name;
        // A missing Editable gives an empty name, and trimming makes a name of only spaces count
        // as empty too.
        if (nameText == null || (rawName = nameText.toString()) == null || (name = StringsKt.trim(rawName).toString()) == null) {
            name = "";
        }
        TextInputEditText hostField = this.hostInput;
        Editable hostText = hostField.getText();
        String rawHost;
        String host;
        if (hostText == null || (rawHost = hostText.toString()) == null || (host = StringsKt.trim(rawHost).toString()) == null) {
            host = "";
        }
        MainActivity mainActivity = this.activity;
        // Name is checked before host, so one click reports at most one field error.
        if (name.length() == 0) {
            textInputEditText.setError(mainActivity.getString(2131821483));
        } else if (host.length() == 0) {
            hostField.setError(mainActivity.getString(2131821485));
        } else {
            String normalizeUrl = RemoteHostUi.normalizeUrl(mainActivity, host);
            ConnectionProfile connectionProfile = this.profile;
            String id;
            // Reusing the existing id makes upsertProfile receive the same key as before; a new
            // profile gets a random UUID string.
            if (connectionProfile == null || (id = connectionProfile.getId()) == null) {
                id = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
            }
            Editable portText = this.portInput.getText();
            String rawPort;
            String port;
            // The port is stored as a trimmed string, with no parsing or range check here; an
            // empty field is saved as an empty string.
            if (portText == null || (rawPort = portText.toString()) == null || (port = StringsKt.trim(rawPort).toString()) == null) {
                port = "";
            }
            String directTarget = connectionProfile != null ? connectionProfile.getDirectTarget() : null;
            String relayTarget = connectionProfile != null ? connectionProfile.getRelayTarget() : null;
            Editable qualityText = this.qualityInput.getText();
            String rawQuality;
            if (qualityText != null) {
                rawQuality = qualityText.toString();
            } else {
                rawQuality = null;
            }
            // The dropdown shows localized labels. Each known label is compared with the resource
            // strings and mapped to a fixed key (auto, low, medium, high or ultra), so the stored
            // value for these choices does not depend on the display language.
            String qualityLabel = StringsKt.trim(rawQuality != null ? rawQuality : empty).toString();
            boolean isAuto = Intrinsics.areEqual(qualityLabel, mainActivity.getString(2131821492));
            String quality = "auto";
            if (!isAuto) {
                if (Intrinsics.areEqual(qualityLabel, mainActivity.getString(2131821495))) {
                    quality = "low";
                } else if (Intrinsics.areEqual(qualityLabel, mainActivity.getString(2131821496))) {
                    quality = "medium";
                } else if (Intrinsics.areEqual(qualityLabel, mainActivity.getString(2131821493))) {
                    quality = "high";
                } else if (Intrinsics.areEqual(qualityLabel, mainActivity.getString(2131821497))) {
                    quality = "ultra";
                } else {
                    // Unknown labels are stored lower-cased; an empty one keeps "auto"
                    String lowerCase = qualityLabel.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    if (lowerCase.length() != 0) {
                        quality = lowerCase;
                    }
                }
            }
            // The switch state is saved in the slot after the always-null argument that follows
            // quality.
            boolean isChecked = this.switchView.isChecked();
            // New profiles start with lastConnected 0.
            long lastConnected = connectionProfile != null ? connectionProfile.getLastConnected() : 0L;
            int iconColor;
            if (connectionProfile != null) {
                iconColor = connectionProfile.getIconColor();
            } else {
                // New profiles take a color from BRIVAZA_BLUE_SHADES; edits keep their current
                // one.
                iconColor = ArraysKt.random(ConnectionProfile.BRIVAZA_BLUE_SHADES, Random.Default);
            }
            // mac, hostId, hostName, relayUrl and both targets are not edited in this dialog; they
            // come only from an existing profile and are null for a new one.
            String mac = connectionProfile != null ? connectionProfile.getMac() : null;
            String hostId = connectionProfile != null ? connectionProfile.getHostId() : null;
            String hostName = connectionProfile != null ? connectionProfile.getHostName() : null;
            String relayUrl = connectionProfile != null ? connectionProfile.getRelayUrl() : null;
            ConnectionProfile savedProfile = new ConnectionProfile(id, name, normalizeUrl, port, directTarget, relayTarget, quality, null, isChecked, lastConnected, iconColor, mac, hostId, hostName, relayUrl);
            mainActivity.getProfileManager().upsertProfile(savedProfile);
            // Refresh runs after upsertProfile so the list reflects the saved entry; the dialog is
            // dismissed only after the toast has been shown.
            mainActivity.refreshProfiles(true);
            Toast.makeText(mainActivity, 2131821484, 0).show();
            this.dialog.dismiss();
        }
    }
}
