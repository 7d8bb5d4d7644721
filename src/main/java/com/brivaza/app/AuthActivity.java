/*
 * Runs the sign-in and create-account screen. onCreate inflates the AuthBinding, sets it as
 * content, creates the SessionStore, wires the five buttons to AuthClickListener instances by
 * number, and starts in sign-in mode. setAuthMode toggles registerMode and the views that depend
 * on it; updateEnabledState locks the form during a request; showLogin and showConfirmDialog are
 * the follow-ups after a reset request or an unverified email.
 */
package com.brivaza.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.remote.AuthClickListener;
import app.remote.DialogClickListener;
import app.remote.SessionStore;
import app.ui.binding.AuthBinding;

/**
 * Sign-in and account creation. One screen, two modes: {@link #registerMode} is true in
 * create-account mode, which also asks for a display name. The buttons share one
 * AuthClickListener: 0 sign-in mode, 1 create-account mode, 2 submit, 3 forgotten password,
 * 4 continue without an account.
 */
public final class AuthActivity extends AppCompatActivity {
    public static final int MODE_DEFAULT = 0;
    public AuthBinding binding;
    public SessionStore authSessionStore;
    public boolean registerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so no layout params come from a parent before setContentView
        // attaches it.
        this.binding = new AuthBinding(getLayoutInflater().inflate(R.layout.activity_auth, null, false));
        setContentView(this.binding.root);
        // Created after setContentView and before any listener is set.
        this.authSessionStore = new SessionStore(this);
        // The five listeners share one class and differ only in their number, which picks the
        // action.
        this.binding.loginModeButton.setOnClickListener(new AuthClickListener(this, 0));
        this.binding.registerModeButton.setOnClickListener(new AuthClickListener(this, 1));
        this.binding.submitButton.setOnClickListener(new AuthClickListener(this, 2));
        this.binding.forgotPasswordButton.setOnClickListener(new AuthClickListener(this, 3));
        this.binding.guestButton.setOnClickListener(new AuthClickListener(this, 4));
        // Called last, after the listeners are set, so the screen always opens in sign-in mode
        // with errors cleared and the display-name field hidden.
        setAuthMode(false);
    }

    /** Switches between sign-in (false) and create-account (true). */
    public final void setAuthMode(boolean register) {
        this.registerMode = register;
        // Errors are cleared on every switch so a message from one mode never shows in the other.
        clearErrors();
        this.binding.titleText.setText(register ? R.string.auth_title_register : R.string.auth_title_login);
        // Title and submit button use the same string, so the button always names the current
        // mode.
        this.binding.submitButton.setText(register ? R.string.auth_title_register : R.string.auth_title_login);
        this.binding.displayNameLayout.setVisibility(register ? View.VISIBLE : View.GONE);
        this.binding.forgotPasswordButton.setVisibility(register ? View.GONE : View.VISIBLE);
        // The button of the current mode is disabled and the other enabled; in sign-in mode, for
        // example, only the create-account button can be tapped.
        this.binding.loginModeButton.setEnabled(register);
        this.binding.registerModeButton.setEnabled(!register);
    }

    public final void clearErrors() {
        this.binding.displayNameLayout.setError(null);
        this.binding.emailLayout.setError(null);
        this.binding.passwordLayout.setError(null);
        // Besides the three layouts, the email input's own error is cleared as well.
        this.binding.emailInput.setError(null);
    }

    /** While a request runs the form is locked and the progress shows. */
    public final void updateEnabledState(boolean busy) {
        // The two mode buttons are not touched here; their enabled state stays as setAuthMode left
        // it.
        this.binding.progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        this.binding.submitButton.setEnabled(!busy);
        this.binding.guestButton.setEnabled(!busy);
        this.binding.forgotPasswordButton.setEnabled(!busy);
        this.binding.emailInput.setEnabled(!busy);
        this.binding.passwordInput.setEnabled(!busy);
        this.binding.displayNameInput.setEnabled(!busy);
    }

    /** Back to sign-in with the email filled in, as after a password-reset request. */
    public final void showLogin(String email) {
        // setAuthMode(false) first clears errors and hides the display-name field; then the email
        // is filled, the password emptied and focus moved to the password field.
        setAuthMode(false);
        this.binding.emailInput.setText(email);
        this.binding.passwordInput.setText("");
        this.binding.passwordInput.requestFocus();
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The account's email is not verified yet: offers to resend the verification mail. pending is
     * true when the account was just created and the first mail is on its way.
     */
    public static void showConfirmDialog(AuthActivity activity, String email, boolean pending) {
        // The message formats the email into one of two strings chosen by pending; the resend
        // button passes the activity and email to DialogClickListener, and cancel has a null
        // listener, so it only closes the dialog.
        new MaterialAlertDialogBuilder(activity, R.style.BrivaZaDialog)
                .setTitle(R.string.auth_verify_title)
                .setMessage(activity.getString(pending ? R.string.auth_verify_pending : R.string.auth_verify_required, email))
                .setPositiveButton(R.string.auth_verify_resend, new DialogClickListener(activity, email))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
