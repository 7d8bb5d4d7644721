package app.remote;

import android.os.SystemClock;
import android.util.Log;

import com.brivaza.app.RemoteDesktopActivity;

/**
 * Espera a que `/input` esté listo tras arrancar la sesión: entonces aplica el modo de entrada y
 * la calidad; pasado el plazo sin éxito, reabre `/input`.
 */
public final class InputModeRunnable implements Runnable {
    public final RemoteDesktopActivity activity;
    public final RemoteDesktopClient session;
    public final long deadline;

    public InputModeRunnable(RemoteDesktopActivity activity, RemoteDesktopClient session, long deadline) {
        this.activity = activity;
        this.session = session;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        if (this.activity.inputMode != this || this.activity.session != this.session) {
            return;
        }
        if (this.session.inputReady) {
            this.activity.inputMode = null;
            this.activity.setInputMode(this.activity.currentInputMode);
            this.activity.refreshQualityButtons();
            return;
        }
        if (SystemClock.elapsedRealtime() < this.deadline) {
            this.activity.delayHandler.postDelayed(this, 250L);
            return;
        }
        this.activity.inputMode = null;
        Log.w("RemoteDesktopActivity", "input channel not ready after start; reopening");
        this.session.connectInput(null);
    }
}
