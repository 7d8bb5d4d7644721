/*
 * Runnable that drives one of three repeating loops, chosen by kind. Kinds 0 and 1 each redraw an
 * animated view and post that view's frame callback again after 32 ms while the view reports it
 * should animate. Any other kind refreshes the remote desktop activity's status and reposts itself
 * on the activity's UI handler every second until the activity is destroyed.
 */
package app.remote;

import android.view.KeyEvent;

import com.brivaza.app.ConstellationBgView;
import com.brivaza.app.PulsoHeroMapView;
import com.brivaza.app.RemoteDesktopActivity;

public final class AnimationRunner implements Runnable {
    /**
     * Picks the branch in run: 0, 1, or any other value; it must match the type of target.
     */
    public final int kind;
    /**
     * Cast in run to the view or activity that kind expects, so a mismatched pair throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;

    public AnimationRunner(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ConstellationBgView constellationBgView = (ConstellationBgView) this.target;
                // The flag is cleared before the check so the post below can go ahead. While the
                // flag is set, this code posts nothing more.
                constellationBgView.frameScheduled = false;
                if (constellationBgView.shouldAnimate()) {
                    constellationBgView.invalidate();
                    if (!constellationBgView.frameScheduled) {
                        constellationBgView.frameScheduled = true;
                        constellationBgView.postOnAnimationDelayed(constellationBgView.frameRunnable, 32L);
                    }
                }
                return;
            }
            case 1: {
                PulsoHeroMapView pulsoHeroMapView = (PulsoHeroMapView) this.target;
                pulsoHeroMapView.frameScheduled = false;
                // When shouldAnimate turns false, nothing is posted and the loop stops until other
                // code schedules a frame again.
                if (pulsoHeroMapView.shouldAnimate()) {
                    pulsoHeroMapView.invalidate();
                    if (!pulsoHeroMapView.frameScheduled) {
                        pulsoHeroMapView.frameScheduled = true;
                        pulsoHeroMapView.postOnAnimationDelayed(pulsoHeroMapView.frameCallback, 32L);
                    }
                }
                return;
            }
            default: {
                RemoteDesktopActivity remoteDesktopActivity = (RemoteDesktopActivity) this.target;
                // Once the activity is destroyed the runnable is not posted again, which ends the
                // one-second loop.
                if (!remoteDesktopActivity.isDestroyed()) {
                    remoteDesktopActivity.updateStatus();
                    remoteDesktopActivity.uiHandler.postDelayed(this, 1000L);
                }
                return;
            }
        }
    }
}
