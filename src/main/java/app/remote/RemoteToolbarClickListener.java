/*
 * One click listener class serves every remote desktop toolbar, menu and panel button, and the
 * integer i passed at construction picks the action. onClick sends i to a single private handler,
 * and each handler drives RemoteDesktopActivity. The handlers show and hide controls, panels and
 * extra keys, send keys, navigation and raw JSON input through the activity's session, and switch
 * input mode, quality and sound. Others cycle the split layout, toggle monitors or
 * picture-in-picture, or disconnect. Many handlers turn control auto-hide off while something
 * stays open and schedule the hide again once it closes, and several also call
 * setSuspended(false).
 */
package app.remote;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.brivaza.app.InputEvent;
import com.brivaza.app.R;
import com.brivaza.app.RemoteDesktopActivity;

import org.json.JSONObject;

import anim.AnimationUpdateListener;
import app.ui.binding.RemoteDesktopViews;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import listeners.StateAnimatorListener;
import app.worker.ActionRunnable;

public final class RemoteToolbarClickListener implements View.OnClickListener {
    public final RemoteDesktopActivity activity;
    /**
     * The action index is fixed at construction, and every value other than 0 to 28 falls to the
     * default branch.
     */
    public final int i;

    @Override
    public final void onClick(View v) {
        switch (this.i) {
            case 0:
                // Flips control visibility from the activity's current controlsShown flag.
                this.activity.setControlsVisible(!this.activity.controlsShown);
                return;
            case 1:
                toggleExtraKeys(v);
                return;
            case 2:
                sendDigit1(v);
                return;
            case 3:
                sendDigit2(v);
                return;
            case 4:
                sendDigit3(v);
                return;
            case 5:
                sendEnter(v);
                return;
            case 6:
                sendEscape(v);
                return;
            case 7:
                toggleKeyboardWithHaptic(v);
                return;
            case 8:
                toggleSuspended(v);
                return;
            case 9:
                cycleLayout(v);
                return;
            case 10:
                toggleKeyboardFromMenu(v);
                return;
            case 11:
                toggleInfoPanel(v);
                return;
            case 12:
                toggleSettingsPanel(v);
                return;
            case 13:
                selectTrackpadMode(v);
                return;
            case 14:
                selectTouchMode(v);
                return;
            case 15:
                setQualityAuto(v);
                return;
            case 16:
                setQualityLow(v);
                return;
            case 17:
                setQualityMedium(v);
                return;
            case 18:
                setQualityHigh(v);
                return;
            case 19:
                toggleMouseDrag(v);
                return;
            case 20:
                cycleLayoutMode(v);
                return;
            case 21:
                toggleMonitors(v);
                return;
            case 22:
                toggleSound(v);
                return;
            case 23:
                enterPip(v);
                return;
            case 24:
                disconnectAndFinish(v);
                return;
            case 25:
                switchInputMode(v);
                return;
            case 26:
                toggleMonitorsFromMenu(v);
                return;
            case 27:
                navigateBack(v);
                return;
            case 28:
                navigateHome(v);
                return;
            // Any value outside 0 to 28, for example 29, runs navigateRecents.
            default:
                navigateRecents(v);
                return;
        }
    }

    public RemoteToolbarClickListener(RemoteDesktopActivity remoteDesktopActivity, int action) {
        this.i = action;
        this.activity = remoteDesktopActivity;
    }

    private void toggleExtraKeys(View view) {
        view.performHapticFeedback(1);
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        boolean shown = remoteDesktopActivity.extraKeysShown;
        boolean show = !shown;
        // show is the negation of shown, so this test always passes and the block always runs.
        if (shown != show) {
            remoteDesktopActivity.extraKeysShown = show;
            RemoteDesktopViews binding = remoteDesktopActivity.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            View panel = binding.extraKeysPanel;
            // Cancelling the running animation first lets a quick second tap reverse the panel
            // from its current alpha and offset.
            panel.animate().cancel();
            if (!shown) {
                // Opening turns auto-hide off so the controls stay up while the keys are shown,
                // then the panel slides up 28 dp while it fades in over 180 ms.
                remoteDesktopActivity.setAutoHideEnabled(false);
                panel.setVisibility(0);
                panel.setAlpha(0.0f);
                panel.setTranslationY(remoteDesktopActivity.dp(28));
                panel.animate().alpha(1.0f).translationY(0.0f).setDuration(180L)
                        .setInterpolator(new DecelerateInterpolator()).start();
            } else {
                // Closing fades the panel and slides it down 28 dp over 150 ms, runs
                // ActionRunnable on the panel when the animation ends, and schedules the control
                // hide again.
                panel.animate().alpha(0.0f).translationY(remoteDesktopActivity.dp(28)).setDuration(150L)
                        .setInterpolator(new AccelerateInterpolator()).withEndAction(new ActionRunnable(panel, 19))
                        .start();
                RemoteDesktopActivity.scheduleControlsHide(remoteDesktopActivity);
            }
            RemoteDesktopViews currentBinding = remoteDesktopActivity.binding;
            if (currentBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // The icon follows the extraKeysShown value that was updated above.
            currentBinding.extraKeysToggle.setImageResource(remoteDesktopActivity.extraKeysShown ? 2131165397 : 2131165400);
        }
    }

    private void sendDigit1(View view) {
        // Throws NullPointerException if the click has no view, before it reaches
        // sendKeyWithHaptic.
        Intrinsics.checkNotNull(view);
        this.activity.sendKeyWithHaptic(view, "1", "Digit1");
    }

    private void sendDigit2(View view) {
        Intrinsics.checkNotNull(view);
        this.activity.sendKeyWithHaptic(view, "2", "Digit2");
    }

    private void sendDigit3(View view) {
        Intrinsics.checkNotNull(view);
        this.activity.sendKeyWithHaptic(view, "3", "Digit3");
    }

    private void sendEnter(View view) {
        Intrinsics.checkNotNull(view);
        this.activity.sendKeyWithHaptic(view, "Enter", "Enter");
    }

    private void sendEscape(View view) {
        Intrinsics.checkNotNull(view);
        this.activity.sendKeyWithHaptic(view, "Escape", "Escape");
    }

    private void toggleKeyboardWithHaptic(View view) {
        view.performHapticFeedback(1);
        this.activity.toggleKeyboard();
    }

    private void toggleSuspended(View view) {
        this.activity.setAutoHideEnabled(false);
        // Uses the negation of hasVideoFrame. With a frame present this calls setSuspended(false),
        // and without one it calls setSuspended(true).
        this.activity.setSuspended(!this.activity.hasVideoFrame);
    }

    private void cycleLayout(View view) {
        try {
            RemoteDesktopActivity remoteDesktopActivity = this.activity;
            remoteDesktopActivity.getClass();
            // Builds {"type":"cycle_layout"} and sends it as a raw input event, and nothing is
            // sent while there is no session.
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("type", "cycle_layout");
            RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
            if (remoteDesktopClient != null) {
                remoteDesktopClient.sendInput(new InputEvent.RawEvent(jSONObject.toString()));
            }
        } catch (Throwable thrown) {
            // Any exception, including the checked JSONException from put, is rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    private void toggleKeyboardFromMenu(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        remoteDesktopActivity.toggleKeyboard();
        remoteDesktopActivity.setSuspended(false);
    }

    private void toggleInfoPanel(View view) {
        PanelTab panelTab;
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // A tap while info is open closes it with NONE, and otherwise INFO is requested even if
        // another panel is open.
        if (remoteDesktopActivity.openPanel == PanelTab.INFO) {
            panelTab = PanelTab.NONE;
        } else {
            panelTab = PanelTab.INFO;
        }
        // The status is refreshed before the panel changes, which the settings handler does not
        // do.
        remoteDesktopActivity.updateStatus();
        remoteDesktopActivity.resetControls();
        remoteDesktopActivity.showPanel(panelTab);
        remoteDesktopActivity.refreshPanels();
        // An open panel keeps auto-hide off so the controls do not vanish under it, and closing
        // schedules the hide again.
        if (panelTab != PanelTab.NONE) {
            remoteDesktopActivity.setAutoHideEnabled(false);
        } else {
            RemoteDesktopActivity.scheduleControlsHide(remoteDesktopActivity);
        }
        remoteDesktopActivity.setSuspended(false);
    }

    private void toggleSettingsPanel(View view) {
        PanelTab panelTab;
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // Follows the same open and close rule as the info panel, with SETTINGS as the target.
        if (remoteDesktopActivity.openPanel == PanelTab.SETTINGS) {
            panelTab = PanelTab.NONE;
        } else {
            panelTab = PanelTab.SETTINGS;
        }
        remoteDesktopActivity.resetControls();
        remoteDesktopActivity.showPanel(panelTab);
        remoteDesktopActivity.refreshPanels();
        if (panelTab != PanelTab.NONE) {
            remoteDesktopActivity.setAutoHideEnabled(false);
        } else {
            RemoteDesktopActivity.scheduleControlsHide(remoteDesktopActivity);
        }
        remoteDesktopActivity.setSuspended(false);
    }

    private void selectTrackpadMode(View view) {
        this.activity.setInputMode(InputMode.TRACKPAD);
        this.activity.resetControls();
    }

    private void selectTouchMode(View view) {
        this.activity.setInputMode(InputMode.TOUCH);
        this.activity.resetControls();
    }

    private void setQualityAuto(View view) {
        this.activity.setQuality("auto");
    }

    private void setQualityLow(View view) {
        this.activity.setQuality("low");
    }

    private void setQualityMedium(View view) {
        this.activity.setQuality("medium");
    }

    private void setQualityHigh(View view) {
        this.activity.setQuality("high");
    }

    private void toggleMouseDrag(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // The icon then reflects the new drag state: crosshair while dragging and open-with
        // otherwise.
        boolean z = !remoteDesktopActivity.isMouseDragging;
        remoteDesktopActivity.isMouseDragging = z;
        RemoteDesktopViews binding = remoteDesktopActivity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.zoomResetButton.setImageResource(z ? R.drawable.ic_crosshair : R.drawable.ic_open_with);
        remoteDesktopActivity.setAutoHideEnabled(false);
        remoteDesktopActivity.updateOverlayVisibility();
    }

    private void cycleLayoutMode(View view) {
        LayoutMode splitMode;
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        SplitViewController splitViewController = remoteDesktopActivity.splitViewController;
        if (splitViewController != null) {
            LayoutMode currentMode = splitViewController.mode;
            int ordinal = currentMode.ordinal();
            // Ordinal 0 goes to SPLIT_HORIZONTAL, 1 to FULL_TERMINAL and 2 to FULL_DESKTOP, and
            // any other ordinal throws.
            if (ordinal == 0) {
                splitMode = LayoutMode.SPLIT_HORIZONTAL;
            } else if (ordinal == 1) {
                splitMode = LayoutMode.FULL_TERMINAL;
            } else if (ordinal == 2) {
                splitMode = LayoutMode.FULL_DESKTOP;
            } else {
                throw new NoWhenBranchMatchedException();
            }
            if (splitMode != currentMode) {
                splitViewController.mode = splitMode;
                // The new mode name is saved under split_mode together with the current
                // split_ratio before the animation starts.
                splitViewController.prefs.edit().putString("split_mode", splitViewController.mode.name()).putFloat("split_ratio", splitViewController.ratio).apply();
                int fromOrdinal = currentMode.ordinal();
                float toRatio = 0.0f;
                float fromRatio;
                // The ratio for a mode comes from its ordinal: 0 gives 1.0, 1 gives the stored
                // ratio and 2 gives 0.0, and the target uses the same table. For example, from
                // ordinal 1 with ratio 0.6 to ordinal 2, the animation runs from 0.6 to 0.0.
                if (fromOrdinal == 0) {
                    fromRatio = 1.0f;
                } else if (fromOrdinal == 1) {
                    fromRatio = splitViewController.ratio;
                } else if (fromOrdinal == 2) {
                    fromRatio = 0.0f;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                int toOrdinal = splitMode.ordinal();
                if (toOrdinal != 0) {
                    if (toOrdinal != 1) {
                        if (toOrdinal == 2) {
                            toRatio = 0.0f;
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                    } else {
                        toRatio = splitViewController.ratio;
                    }
                } else {
                    toRatio = 1.0f;
                }
                // Both panes are made visible so the animation can show them. The handle is
                // visible (0) only for SPLIT_HORIZONTAL and is gone (8) otherwise.
                splitViewController.primaryPane.setVisibility(0);
                splitViewController.secondaryPane.setVisibility(0);
                View handle = splitViewController.handle;
                if (handle != null) {
                    handle.setVisibility(splitMode == LayoutMode.SPLIT_HORIZONTAL ? 0 : 8);
                }
                ValueAnimator animator = ValueAnimator.ofFloat(fromRatio, toRatio);
                animator.setDuration(splitViewController.animationMs);
                animator.setInterpolator(new DecelerateInterpolator());
                // Frame updates go to AnimationUpdateListener, and the animation's lifecycle
                // events go to StateAnimatorListener, which also receives the target mode.
                animator.addUpdateListener(new AnimationUpdateListener(splitViewController, 4));
                animator.addListener(new StateAnimatorListener(2, splitViewController, splitMode));
                animator.start();
            }
        }
        // resetControls runs even when there is no split controller.
        remoteDesktopActivity.resetControls();
    }

    private void toggleMonitors(View view) {
        this.activity.toggleMonitorsMode();
    }

    private void toggleSound(View view) {
        this.activity.toggleSound(true);
    }

    private void enterPip(View view) {
        this.activity.enterPip();
    }

    private void disconnectAndFinish(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
        if (remoteDesktopClient != null) {
            remoteDesktopClient.disconnect();
        }
        // The session is disconnected before the activity finishes, and with no session the
        // activity still finishes.
        remoteDesktopActivity.finish();
    }

    private void switchInputMode(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        // Switches to whichever of TOUCH and TRACKPAD is not current.
        remoteDesktopActivity.setInputMode(remoteDesktopActivity.isTrackpadMode() ? InputMode.TOUCH : InputMode.TRACKPAD);
        remoteDesktopActivity.setSuspended(false);
    }

    private void toggleMonitorsFromMenu(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        remoteDesktopActivity.toggleMonitorsMode();
        remoteDesktopActivity.setSuspended(false);
    }

    private void navigateBack(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
        if (remoteDesktopClient != null) {
            // Back, home and recents each send their navigation name only when a session exists,
            // but give haptic feedback either way. Of the three, only home also calls
            // setSuspended(false).
            remoteDesktopClient.sendNavigation("back");
        }
        remoteDesktopActivity.performHaptic(1);
    }

    private void navigateHome(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
        if (remoteDesktopClient != null) {
            remoteDesktopClient.sendNavigation("home");
        }
        remoteDesktopActivity.performHaptic(1);
        remoteDesktopActivity.setSuspended(false);
    }

    private void navigateRecents(View view) {
        RemoteDesktopActivity remoteDesktopActivity = this.activity;
        RemoteDesktopClient remoteDesktopClient = remoteDesktopActivity.session;
        if (remoteDesktopClient != null) {
            remoteDesktopClient.sendNavigation("recents");
        }
        remoteDesktopActivity.performHaptic(1);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave the method without the compiler
        // requiring a throws clause for it. The RuntimeException return type is never produced and
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
