/*
 * Unlike the other bindings, receives its views ready-made instead of finding them by id, so the
 * caller decides where they come from and this class never touches a layout.
 */
package app.ui.binding;

import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * The views of the language screen: the two language cards and the button that keeps the
 * device's language.
 */
public final class LanguageBinding {
    /**
     * Typed as FrameLayout, so the caller must pass a FrameLayout as the root.
     */
    public final FrameLayout root;
    public final MaterialCardView englishCard;
    public final MaterialCardView spanishCard;
    public final MaterialButton autoButton;

    public LanguageBinding(FrameLayout root, MaterialCardView englishCard, MaterialCardView spanishCard, MaterialButton autoButton) {
        this.root = root;
        this.englishCard = englishCard;
        this.spanishCard = spanishCard;
        this.autoButton = autoButton;
    }
}
