/*
 * Accepts a server certificate on first use. When the user confirms the dialog, the listener
 * stores the host's fingerprint and resumes a coroutine that is waiting for the answer. Kind 0
 * treats the context as a MainActivity and any other kind as a RemoteDesktopActivity. Both
 * branches then do the same steps: check the inputs for null, save the fingerprint under "cert_"
 * plus the host name, log, and resume with TRUE.
 */
package app.remote;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivaza.app.MainActivity;
import com.brivaza.app.RemoteDesktopActivity;

import kotlin.jvm.internal.Intrinsics;
import app.remote.SecurePrefs;
import androidx.appcompat.app.AppCompatActivity;
import kotlinx.coroutines.CancellableContinuation;

public final class CertTrustClickListener implements DialogInterface.OnClickListener {
    public final AppCompatActivity context;
    public final CancellableContinuation continuation;
    public final FirstUseCertificateException exception;
    public final int kind;

    /**
     * The caller must pair kind with the right activity type: 0 with MainActivity, anything else
     * with RemoteDesktopActivity. A mismatch throws ClassCastException in onClick before anything
     * is stored.
     */
    public CertTrustClickListener(AppCompatActivity activityContext, FirstUseCertificateException firstUseCertificateException, CancellableContinuation cancellableContinuation, int i) {
        this.kind = i;
        this.context = activityContext;
        this.exception = firstUseCertificateException;
        this.continuation = cancellableContinuation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) context;
                FirstUseCertificateException exception = this.exception;
                CancellableContinuation continuation = this.continuation;

                // These checks throw if the host or fingerprint in the exception is null. In that
                // case nothing is written and the continuation is left waiting.
                Intrinsics.checkNotNullParameter(activity, "context");
                String certHost = exception.host;
                Intrinsics.checkNotNullParameter(certHost, "hostname");
                String certFingerprint = exception.detail;
                Intrinsics.checkNotNullParameter(certFingerprint, "fingerprint");

                // Both branches open the same preference store from the same two names. A
                // certificate accepted from either screen is therefore stored in one place.
                SharedPreferences p = SecurePrefs.mergePrefs(activity, "archdesk_certs", "brivaza_certs");
                SharedPreferences.Editor edit = p.edit();
                // The key holds only the host, so accepting again for the same host replaces the
                // earlier fingerprint. apply() writes asynchronously, so the value may not be on
                // disk yet when the coroutine resumes.
                edit.putString("cert_".concat(certHost), certFingerprint).apply();

                Log.i("TLS-TOFU", "Saved cert fingerprint for ".concat(certHost));
                // The continuation is resumed with TRUE only while it is still active. In any
                // other state the fingerprint is still saved but nothing resumes.
                if (continuation.isActive()) {
                    continuation.resumeWith(Boolean.TRUE);
                }
                break;
            default:
                // This branch runs for every kind other than 0, so a RemoteDesktopActivity context
                // is required here.
                RemoteDesktopActivity remoteActivity = (RemoteDesktopActivity) context;
                FirstUseCertificateException remoteCertError = this.exception;
                CancellableContinuation remoteContinuation = this.continuation;

                Intrinsics.checkNotNullParameter(remoteActivity, "context");
                String remoteCertHost = remoteCertError.host;
                Intrinsics.checkNotNullParameter(remoteCertHost, "hostname");
                String remoteCertFingerprint = remoteCertError.detail;
                Intrinsics.checkNotNullParameter(remoteCertFingerprint, "fingerprint");

                SharedPreferences p1 = SecurePrefs.mergePrefs(remoteActivity, "archdesk_certs", "brivaza_certs");
                SharedPreferences.Editor remoteEdit = p1.edit();
                remoteEdit.putString("cert_".concat(remoteCertHost), remoteCertFingerprint).apply();

                Log.i("TLS-TOFU", "Saved cert fingerprint for ".concat(remoteCertHost));
                if (remoteContinuation.isActive()) {
                    remoteContinuation.resumeWith(Boolean.TRUE);
                }
                break;
        }
    }
}
