/*
 * Looks up the home section's hero map and its two connect buttons by id once in the constructor,
 * keeping no root.
 */
package app.ui.binding;

import android.view.View;

import com.brivaza.app.PulsoHeroMapView;
import com.brivaza.app.R;
import com.google.android.material.button.MaterialButton;

/** Views of the home section of the main screen: the hero map and the two connect buttons. */
public final class HomeBinding {
    /**
     * Typed as the app's own map view, so root must come from a layout whose heroMap entry is that
     * class or a subclass, or the assignment fails with ClassCastException.
     */
    public final PulsoHeroMapView heroMap;
    public final MaterialButton primaryConnectButton;
    public final MaterialButton secondaryConnectButton;

    public HomeBinding(View root) {
        heroMap = root.findViewById(R.id.heroMap);
        primaryConnectButton = root.findViewById(R.id.primaryConnectButton);
        secondaryConnectButton = root.findViewById(R.id.secondaryConnectButton);
    }
}
