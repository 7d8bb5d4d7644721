/*
 * Holds the sign-in screen's views, each looked up once by id under one inflated root. All lookups
 * run in the constructor, so the fields stay fixed for the binding's life and belong to that root
 * only; a fresh inflation needs a fresh binding. findViewById returns null for an id absent from
 * root's tree, which would surface only as a NullPointerException when that field is used.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.brivaza.app.R;

/**
 * The views of the sign-in screen: the sign-in / create-account switch, the three fields with
 * their layouts (which carry the errors), the submit button, the forgotten-password and the
 * continue-without-account buttons, and the progress shown while a request runs.
 */
public final class AuthBinding {
    /**
     * Kept so AuthActivity can pass it to setContentView after building the binding.
     */
    public final View root;
    public final TextView titleText;
    public final MaterialButton loginModeButton;
    public final MaterialButton registerModeButton;
    /**
     * Each TextInputLayout is paired with its TextInputEditText: the layouts carry the error
     * messages that AuthActivity.clearErrors resets, while the inputs are what AuthActivity
     * enables, fills and focuses.
     */
    public final TextInputLayout displayNameLayout;
    public final TextInputEditText displayNameInput;
    public final TextInputLayout emailLayout;
    public final TextInputEditText emailInput;
    public final TextInputLayout passwordLayout;
    public final TextInputEditText passwordInput;
    public final MaterialButton submitButton;
    public final MaterialButton forgotPasswordButton;
    public final MaterialButton guestButton;
    public final ProgressBar progress;

    public AuthBinding(View root) {
        this.root = root;
        this.titleText = root.findViewById(R.id.authTitle);
        this.loginModeButton = root.findViewById(R.id.authLoginMode);
        this.registerModeButton = root.findViewById(R.id.authRegisterMode);
        this.displayNameLayout = root.findViewById(R.id.displayNameLayout);
        this.displayNameInput = root.findViewById(R.id.displayNameInput);
        this.emailLayout = root.findViewById(R.id.emailLayout);
        this.emailInput = root.findViewById(R.id.emailInput);
        this.passwordLayout = root.findViewById(R.id.passwordLayout);
        this.passwordInput = root.findViewById(R.id.passwordInput);
        this.submitButton = root.findViewById(R.id.authSubmit);
        this.forgotPasswordButton = root.findViewById(R.id.authForgotPassword);
        this.guestButton = root.findViewById(R.id.authGuest);
        this.progress = root.findViewById(R.id.authProgress);
    }
}
