/*
 * Binds the lab and account section's views by id once in the constructor, keeping no root. A
 * missing id gives a null field rather than an error here.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import com.brivaza.app.R;
import com.google.android.material.button.MaterialButton;

/** Views of the lab / account section of the main screen (MainActivity.labBinding). */
public final class LabBinding {
    public final MaterialButton scanQrButton;
    public final MaterialButton labActionButton;
    /**
     * The four panels are held only as View, so code using them can change visibility and other
     * View state but would need a cast for anything more.
     */
    public final View labPanel;
    public final View accountPanel;
    public final View sessionPanel;
    public final View advancedPanel;
    /**
     * The guest-join toggle and card are separate fields, so showing or hiding the card is left to
     * whoever handles the toggle.
     */
    public final MaterialButton guestJoinToggle;
    public final View guestJoinCard;
    public final MaterialButton hostModeButton;
    public final TextView statusMessageText;

    public LabBinding(View root) {
        scanQrButton = root.findViewById(R.id.scanQrButton);
        labActionButton = root.findViewById(R.id.labActionButton);
        labPanel = root.findViewById(R.id.labPanel);
        accountPanel = root.findViewById(R.id.accountPanel);
        sessionPanel = root.findViewById(R.id.sessionPanel);
        advancedPanel = root.findViewById(R.id.advancedPanel);
        guestJoinToggle = root.findViewById(R.id.guestJoinToggle);
        guestJoinCard = root.findViewById(R.id.guestJoinCard);
        hostModeButton = root.findViewById(R.id.hostModeButton);
        statusMessageText = root.findViewById(R.id.statusMessageText);
    }
}
