package app.ui.binding;

import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * The views of the language screen: the two language cards and the button that keeps the
 * device's language.
 */
public final class StyleHolder {
    public final FrameLayout root;
    public final MaterialCardView firstCard;
    public final MaterialCardView secondCard;
    public final MaterialButton button;

    public StyleHolder(FrameLayout root, MaterialCardView firstCard, MaterialCardView secondCard, MaterialButton button) {
        this.root = root;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.button = button;
    }
}
