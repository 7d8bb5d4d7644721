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

/**
 * Screen with two cards and a button. Each gets its own LanguageClickListener tag: 2 for the first
 * card, 1 for the second, 0 for the button.
 */
public final class LanguageActivity extends AppCompatActivity {
    public static final int INITIAL_STATE;
    public LanguageBinding binding;

    static {
        INITIAL_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View viewInflate = getLayoutInflater().inflate(2131427358, null, false);
        // i always holds the ID currently being looked up, so the exception below names the first
        // view that is missing.
        int i = 2131231145;
        MaterialCardView materialCardView = (MaterialCardView) viewInflate.findViewById(2131231145);
        if (materialCardView != null) {
            i = 2131231146;
            MaterialCardView materialCardView2 = (MaterialCardView) viewInflate.findViewById(2131231146);
            if (materialCardView2 != null) {
                i = 2131231147;
                MaterialButton materialButton = (MaterialButton) viewInflate.findViewById(2131231147);
                if (materialButton != null) {
                    FrameLayout layout = (FrameLayout) viewInflate;
                    this.binding = new LanguageBinding(layout, materialCardView, materialCardView2, materialButton);
                    setContentView(layout);
                    LanguageBinding styleHolder = this.binding;
                    // binding was assigned just above, so this check cannot fire here.
                    if (styleHolder == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((MaterialButton) styleHolder.autoButton).setOnClickListener(new LanguageClickListener(this, 0));

                    LanguageBinding styleHolder2 = this.binding;
                    if (styleHolder2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((MaterialCardView) styleHolder2.spanishCard).setOnClickListener(new LanguageClickListener(this, 1));

                    LanguageBinding styleHolder3 = this.binding;
                    if (styleHolder3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((MaterialCardView) styleHolder3.englishCard).setOnClickListener(new LanguageClickListener(this, 2));

                    return;
                }
            }
        }
        // Reached only when one of the findViewOrNull lookups returned null.
        String resourceName = viewInflate.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Applies the language, passes the deep link from the incoming intent on to AuthActivity, and
     * finishes this screen so Back does not return to it.
     */
    public final void selectLanguage(String str) {
        AppHelpers.setAppLanguage(this, str);
        Intent intent = new Intent(this, (Class<?>) AuthActivity.class);
        Intent intent2 = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent2, "getIntent(...)");
        AppHelpers.putDeepLink(intent, AppHelpers.getDeepLink(intent2));
        startActivity(intent);
        finish();
    }
}
