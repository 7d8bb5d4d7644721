/*
 * Holds references to the views of a remote desktop screen so other code can reach them through
 * named fields. The constructor receives the final views in one fixed order and stores each in the
 * field of the same name; nothing is looked up, inflated or configured here. The overlay fields
 * are left out of the constructor and stay null until code elsewhere assigns them, so readers of
 * those fields must cope with null. The class only holds references and has no behavior of its
 * own.
 */
package app.ui.binding;

import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * The class is final and has no methods. Its public final fields cannot be reassigned after
 * construction, but the views they point to remain mutable.
 */
public final class RemoteDesktopViews {

    // ---- FrameLayout fields ----
    public final FrameLayout rootFrame;
    /**
     * The five FrameLayouts are kept as separate fields. rootFrame is the first constructor
     * argument, while the other frames arrive at scattered positions further down the list.
     */
    public final FrameLayout overlayFrame;
    public final FrameLayout videoFrame;
    public final FrameLayout loadingContainer;
    public final FrameLayout webFrame;

    // ---- ScrollView fields ----
    public final ScrollView scrollView;

    // ---- LinearLayout fields ----
    public final LinearLayout toolbarTop;
    /**
     * The ten LinearLayout rows and panels share one type, so the compiler cannot tell them apart
     * in the argument list. A swapped toolbarTop and toolbarBottom would compile and bind the
     * wrong row.
     */
    public final LinearLayout toolbarBottom;
    public final LinearLayout keyboardRow;
    public final LinearLayout extraKeysRow;
    public final LinearLayout specialKeysRow;
    public final LinearLayout chatPanel;
    public final LinearLayout webControlsRow;
    public final LinearLayout bottomInfoRow;
    public final LinearLayout bottomControlRow;
    public final LinearLayout webStatusRow;

    // ---- ImageButton fields ----
    public final ImageButton keyboardButton;
    /**
     * The ImageButtons are declared in one block but passed in a different order: keyboardButton,
     * mouseButton, zoomInButton, zoomOutButton, fullscreenButton, then menuButton. Reordering
     * these declarations has no effect, but reordering the constructor parameters changes which
     * view lands in each field.
     */
    public final ImageButton mouseButton;
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final ImageButton zoomResetButton;
    public final ImageButton fullscreenButton;
    public final ImageButton ctrlAltDeleteButton;
    public final ImageButton disconnectButton;
    public final ImageButton muteButton;
    public final ImageButton recordButton;
    public final ImageButton settingsButton;
    public final ImageButton menuButton;
    public final ImageButton rotateButton;
    public final ImageButton fileButton;
    public final ImageButton clipboardButton;
    public final ImageButton scaleButton;
    public final ImageButton qualityButton;
    public final ImageButton escButton;
    public final ImageButton fnButton;
    public final ImageButton keyPanelButton;
    public final ImageButton panButton;
    public final ImageButton zoomControlButton;
    public final ImageButton gestureButton;
    public final ImageButton pointerControlButton;
    /**
     * touchpadButton is declared last among the ImageButtons. As a parameter it comes between
     * pointerControlButton and gestureButton, near the end of the list.
     */
    public final ImageButton touchpadButton;

    // ---- TextView fields ----
    public final TextView infoText;
    /**
     * statusText is bound through the constructor. connectionStatusOverlay, further down, is a
     * separate TextView bound later, so writing to one leaves the other unchanged.
     */
    public final TextView statusText;
    public final TextView latencyText;
    public final TextView fpsText;
    public final TextView sessionText;
    public final TextView chatLabel;
    public final TextView chatHint;
    public final TextView chatStatusText;
    public final TextView clipboardLabel;
    public final TextView fileLabel;
    public final TextView sessionLabel;
    public final TextView specialKeyLabel;
    public final TextView modifierLabel;
    public final TextView shortcutLabel;
    public final TextView shortcutHint;
    public final TextView messageText;

    // ---- Button fields ----
    public final MaterialButton keyF1;
    /**
     * The function keys are sixteen separate fields, not an array. Code that handles them together
     * must name each one, and adding a key needs a new field, a new constructor parameter and a
     * new assignment.
     */
    public final MaterialButton keyF2;
    public final MaterialButton keyF3;
    public final MaterialButton keyF4;
    public final MaterialButton keyF5;
    public final MaterialButton keyF6;
    public final MaterialButton keyF7;
    public final MaterialButton keyF8;
    public final MaterialButton keyF9;
    public final MaterialButton keyF10;
    public final MaterialButton keyF11;
    public final MaterialButton keyF12;
    public final MaterialButton keyF13;
    public final MaterialButton keyF14;
    public final MaterialButton keyF15;
    public final MaterialButton keyF16;

    // ---- EditText fields ----
    public final EditText chatInput;

    // ---- ProgressBar fields ----
    public final ProgressBar loadingBar;

    // ---- TextureView field ----
    public final TextureView videoView;

    // ---- WebView field ----
    public final WebView webView;

    // ---- View field ----
    public final View divider;

    // ---- overlay views, bound after construction ----
    public TextView connectionStatusOverlay;
    /**
     * Like connectionStatusOverlay, loadingSpinner and the other overlay fields are not final and
     * are not constructor parameters, so they hold null until assigned. loadingBar above is a
     * different, final ProgressBar.
     */
    public ProgressBar loadingSpinner;
    public View overlayController;
    public LinearLayout topLeftStatusPanel;
    public ImageView touchCursor;
    public LinearLayout extraKeysPanel;
    public ImageButton extraKeysToggle;
    public LinearLayout numpadOverlay;

    /**
     * Takes every final view positionally in this order, which differs from the field declaration
     * order. Many arguments share a type, so the compiler checks only types and not which view
     * goes where; callers must follow this exact sequence.
     */
    public RemoteDesktopViews(
            FrameLayout rootFrame,
            ScrollView scrollView,
            ImageButton keyboardButton,
            ImageButton mouseButton,
            ImageButton zoomInButton,
            ImageButton zoomOutButton,
            ImageButton fullscreenButton,
            TextView infoText,
            TextView statusText,
            TextView latencyText,
            TextView fpsText,
            ImageButton menuButton,
            ImageButton ctrlAltDeleteButton,
            ImageButton disconnectButton,
            TextView sessionText,
            FrameLayout overlayFrame,
            FrameLayout videoFrame,
            ImageButton panButton,
            ImageButton scaleButton,
            ImageButton clipboardButton,
            ImageButton fileButton,
            ImageButton settingsButton,
            ImageButton qualityButton,
            ImageButton rotateButton,
            ImageButton muteButton,
            ImageButton recordButton,
            LinearLayout toolbarTop,
            LinearLayout toolbarBottom,
            ImageButton zoomResetButton,
            ImageButton keyPanelButton,
            LinearLayout keyboardRow,
            LinearLayout extraKeysRow,
            ImageButton fnButton,
            ImageButton escButton,
            EditText chatInput,
            TextView chatLabel,
            TextView chatHint,
            TextView chatStatusText,
            LinearLayout chatPanel,
            TextView clipboardLabel,
            TextView fileLabel,
            TextView sessionLabel,
            ProgressBar loadingBar,
            FrameLayout loadingContainer,
            MaterialButton keyF1,
            MaterialButton keyF2,
            MaterialButton keyF3,
            MaterialButton keyF4,
            MaterialButton keyF5,
            MaterialButton keyF6,
            MaterialButton keyF7,
            MaterialButton keyF8,
            MaterialButton keyF9,
            MaterialButton keyF10,
            MaterialButton keyF11,
            MaterialButton keyF12,
            MaterialButton keyF13,
            MaterialButton keyF14,
            MaterialButton keyF15,
            MaterialButton keyF16,
            LinearLayout specialKeysRow,
            TextView specialKeyLabel,
            TextView modifierLabel,
            TextView shortcutLabel,
            TextView shortcutHint,
            TextView messageText,
            LinearLayout bottomInfoRow,
            LinearLayout bottomControlRow,
            ImageButton zoomControlButton,
            ImageButton pointerControlButton,
            ImageButton touchpadButton,
            ImageButton gestureButton,
            TextureView videoView,
            FrameLayout webFrame,
            WebView webView,
            LinearLayout webControlsRow,
            LinearLayout webStatusRow,
            View divider) {
        // Each argument is stored as passed, without a null check, so a null surfaces later when
        // that field is used. The stores are independent of one another, so their order does not
        // matter.
        this.rootFrame = rootFrame;
        this.scrollView = scrollView;
        this.keyboardButton = keyboardButton;
        this.mouseButton = mouseButton;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.fullscreenButton = fullscreenButton;
        this.infoText = infoText;
        this.statusText = statusText;
        this.latencyText = latencyText;
        this.fpsText = fpsText;
        this.menuButton = menuButton;
        this.ctrlAltDeleteButton = ctrlAltDeleteButton;
        this.disconnectButton = disconnectButton;
        this.sessionText = sessionText;
        this.overlayFrame = overlayFrame;
        this.videoFrame = videoFrame;
        this.panButton = panButton;
        this.scaleButton = scaleButton;
        this.clipboardButton = clipboardButton;
        this.fileButton = fileButton;
        this.settingsButton = settingsButton;
        this.qualityButton = qualityButton;
        this.rotateButton = rotateButton;
        this.muteButton = muteButton;
        this.recordButton = recordButton;
        this.toolbarTop = toolbarTop;
        this.toolbarBottom = toolbarBottom;
        this.zoomResetButton = zoomResetButton;
        this.keyPanelButton = keyPanelButton;
        this.keyboardRow = keyboardRow;
        this.extraKeysRow = extraKeysRow;
        this.fnButton = fnButton;
        this.escButton = escButton;
        this.chatInput = chatInput;
        this.chatLabel = chatLabel;
        this.chatHint = chatHint;
        this.chatStatusText = chatStatusText;
        this.chatPanel = chatPanel;
        this.clipboardLabel = clipboardLabel;
        this.fileLabel = fileLabel;
        this.sessionLabel = sessionLabel;
        // loadingBar and loadingContainer are set here from constructor arguments. loadingSpinner,
        // by contrast, is an overlay field that this constructor leaves null.
        this.loadingBar = loadingBar;
        this.loadingContainer = loadingContainer;
        // keyF1 through keyF16 arrive as sixteen consecutive MaterialButton arguments. A caller
        // that is off by one shifts every key into its neighbour's field without a compile error.
        this.keyF1 = keyF1;
        this.keyF2 = keyF2;
        this.keyF3 = keyF3;
        this.keyF4 = keyF4;
        this.keyF5 = keyF5;
        this.keyF6 = keyF6;
        this.keyF7 = keyF7;
        this.keyF8 = keyF8;
        this.keyF9 = keyF9;
        this.keyF10 = keyF10;
        this.keyF11 = keyF11;
        this.keyF12 = keyF12;
        this.keyF13 = keyF13;
        this.keyF14 = keyF14;
        this.keyF15 = keyF15;
        this.keyF16 = keyF16;
        this.specialKeysRow = specialKeysRow;
        this.specialKeyLabel = specialKeyLabel;
        this.modifierLabel = modifierLabel;
        this.shortcutLabel = shortcutLabel;
        this.shortcutHint = shortcutHint;
        this.messageText = messageText;
        this.bottomInfoRow = bottomInfoRow;
        this.bottomControlRow = bottomControlRow;
        this.zoomControlButton = zoomControlButton;
        this.pointerControlButton = pointerControlButton;
        this.touchpadButton = touchpadButton;
        this.gestureButton = gestureButton;
        // videoView, webFrame and webView are stored like the rest. No surface listener, client or
        // content is attached to them here, so the using code must do that.
        this.videoView = videoView;
        this.webFrame = webFrame;
        this.webView = webView;
        this.webControlsRow = webControlsRow;
        this.webStatusRow = webStatusRow;
        // All 78 final fields must be assigned before the constructor returns, or compilation
        // fails.
        this.divider = divider;
    }
}
