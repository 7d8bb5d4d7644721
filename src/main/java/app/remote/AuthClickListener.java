/*
 * Click handler for the auth screen, with kind choosing the action. Kinds 0 and 1 switch the
 * screen's auth mode. Kind 2 checks the form fields and starts the submit task off the main
 * thread. Kind 3 opens a dialog prefilled with the email, whose positive button hands the entry to
 * DialogClickListener kind 0. Any other kind switches the session store to local mode and moves on
 * to MainActivity.
 */
package app.remote;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.brivaza.app.AuthActivity;
import com.brivaza.app.MainActivity;

import app.ui.AppHelpers;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class AuthClickListener implements View.OnClickListener {
    public final int kind;
    public final AuthActivity activity;

    public AuthClickListener(AuthActivity authActivity, int kind) {
        this.kind = kind;
        this.activity = authActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.setAuthMode(false);
                return;
            case 1:
                this.activity.setAuthMode(true);
                return;
            case 2: {
                AuthActivity authActivity = this.activity;
                Editable text = authActivity.binding.emailInput.getText();
                // Each field is trimmed and a null Editable becomes an empty string, so
                // whitespace-only input counts as empty in the checks below.
                String email = text != null ? StringsKt.trim(text.toString()).toString() : "";
                Editable passwordEditable = authActivity.binding.passwordInput.getText();
                String password = passwordEditable != null ? StringsKt.trim(passwordEditable.toString()).toString() : "";
                Editable displayNameEditable = authActivity.binding.displayNameInput.getText();
                String displayName = displayNameEditable != null ? StringsKt.trim(displayNameEditable.toString()).toString() : "";
                // Errors from an earlier attempt are cleared first, so only fields that fail this
                // attempt show a message.
                authActivity.clearErrors();
                // Every check runs without returning early, so all empty fields get their error
                // together instead of one at a time.
                boolean hasError = false;
                // The display name is required only in register mode. In the other mode an empty
                // name is passed to the task unchecked.
                if (authActivity.registerMode && displayName.length() == 0) {
                    authActivity.binding.displayNameLayout.setError(authActivity.getString(2131820581));
                    hasError = true;
                }
                if (email.length() == 0) {
                    authActivity.binding.emailLayout.setError(authActivity.getString(2131820581));
                    hasError = true;
                }
                if (password.length() == 0) {
                    authActivity.binding.passwordLayout.setError(authActivity.getString(2131820581));
                    hasError = true;
                }
                if (!hasError) {
                    authActivity.updateEnabledState(true);
                    // The task runs on the IO dispatcher inside the activity's lifecycle scope, so
                    // it is cancelled if the activity is destroyed first.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(authActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new AuthSubmitTask(authActivity, email, password, displayName, null));
                }
                return;
            }
            case 3: {
                AuthActivity authActivity = this.activity;
                TextView editText = new TextInputEditText(authActivity, null);
                Editable text = authActivity.binding.emailInput.getText();
                // Unlike kind 2, the prefill is not trimmed here. DialogClickListener trims the
                // text when the button is pressed.
                String str = text != null ? text.toString() : null;
                editText.setText(str != null ? str : "");
                editText.setHint(authActivity.getString(2131820579));
                editText.setInputType(33);
                editText.setTextColor(authActivity.getColor(2131034911));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(authActivity, 2131886776);
                builder.setTitle(2131820593);
                builder.setMessage(2131820591);
                // the dialog shows the email field as its custom view
                builder.setView(editText);
                builder.setPositiveButton(2131820589, new DialogClickListener(editText, authActivity, 0));
                // A null listener still lets the button dismiss the dialog.
                builder.setNegativeButton(2131820641, null);
                builder.show();
                return;
            }
            default: {
                AuthActivity authActivity = this.activity;
                SessionStore sessionStore = authActivity.authSessionStore;
                // The in-memory flags are set to match what is written to preferences below, with
                // both values marked as loaded.
                sessionStore.localMode = true;
                sessionStore.localModeLoaded = true;
                sessionStore.cachedSession = null;
                sessionStore.sessionLoaded = true;
                // apply writes in the background. The fields above already hold the new state, and
                // the stored session is removed along with it.
                sessionStore.prefs.edit().putBoolean("local_mode", true).remove("session_json").apply();
                Intent intent = new Intent(authActivity, MainActivity.class);
                Intent intent2 = authActivity.getIntent();
                // Any deep link on the intent that opened this screen is copied onto the new
                // intent, so it reaches MainActivity.
                AppHelpers.putDeepLink(intent, AppHelpers.getDeepLink(intent2));
                authActivity.startActivity(intent);
                authActivity.finish();
                return;
            }
        }
    }
}
