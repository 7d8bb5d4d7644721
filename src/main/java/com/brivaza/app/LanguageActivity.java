/*
 * Shows three choices, an English card, a Spanish card and an auto button. onCreate inflates the
 * layout, looks up the three required views by ID and throws an exception naming the first one
 * missing, then gives each view a LanguageClickListener with its own int argument (0, 1, 2).
 * selectLanguage hands the code to AppHelpers, opens AuthActivity with the incoming deep link
 * carried over, and closes this screen.
 */
package com.brivaza.app;

import app.ui.binding.LanguageBinding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.remote.LanguageClickListener;

import app.ui.AppHelpers;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LanguageActivity extends AppCompatActivity {
    public static final int INITIAL_STATE;
    public LanguageBinding binding;

    static {
        INITIAL_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View inflatedRoot = getLayoutInflater().inflate(R.layout.activity_language, null, false);
        // missingId always holds the ID being looked up, so the exception below names the first
        // view that is missing.
        int missingId = R.id.languageEnglishCard;
        MaterialCardView englishCard = inflatedRoot.findViewById(R.id.languageEnglishCard);
        if (englishCard != null) {
            missingId = R.id.languageSpanishCard;
            MaterialCardView spanishCard = inflatedRoot.findViewById(R.id.languageSpanishCard);
            if (spanishCard != null) {
                missingId = R.id.languageAutoButton;
                MaterialButton autoButton = inflatedRoot.findViewById(R.id.languageAutoButton);
                if (autoButton != null) {
                    // The layout root must be a FrameLayout, or this cast throws
                    // ClassCastException.
                    FrameLayout layout = (FrameLayout) inflatedRoot;
                    this.binding = new LanguageBinding(layout, englishCard, spanishCard, autoButton);
                    setContentView(layout);
                    LanguageBinding bindingForAutoButton = this.binding;
                    if (bindingForAutoButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    bindingForAutoButton.autoButton.setOnClickListener(new LanguageClickListener(this, 0));

                    LanguageBinding bindingForSpanishCard = this.binding;
                    if (bindingForSpanishCard == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    bindingForSpanishCard.spanishCard.setOnClickListener(new LanguageClickListener(this, 1));

                    LanguageBinding bindingForEnglishCard = this.binding;
                    if (bindingForEnglishCard == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    bindingForEnglishCard.englishCard.setOnClickListener(new LanguageClickListener(this, 2));

                    return;
                }
            }
        }
        // Reached only when a lookup returned null; missingId then names that view's resource.
        String resourceName = inflatedRoot.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Receives the language code and passes it unchanged to AppHelpers.setAppLanguage.
     */
    public final void selectLanguage(String str) {
        AppHelpers.setAppLanguage(this, str);
        Intent intent = new Intent(this, AuthActivity.class);
        Intent intent2 = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent2, "getIntent(...)");
        // Carries the deep link from the intent that opened this screen over to AuthActivity, so
        // it survives the language step.
        AppHelpers.putDeepLink(intent, AppHelpers.getDeepLink(intent2));
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from AuthActivity does not
        // return here.
        finish();
    }
}
