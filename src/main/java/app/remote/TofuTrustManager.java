/*
 * Trust-on-first-use TLS trust manager for one hostname. checkServerTrusted hashes the leaf
 * certificate's encoded form with SHA-256 and compares the fingerprint with the one stored under
 * cert_ plus the hostname. With nothing stored it throws FirstUseCertificateException carrying the
 * hostname and fingerprint, and on a difference it throws CertificateException. checkClientTrusted
 * returns without checking, and getAcceptedIssuers returns an empty array.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;


public final class TofuTrustManager implements X509TrustManager {
    public final SharedPreferences certStore;
    public final String hostname;

    public TofuTrustManager(Context context, String hostname) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        this.hostname = hostname;
        // Stored fingerprints are read from preferences that SecurePrefs merges from two named
        // files.
        this.certStore = SecurePrefs.INSTANCE.mergePrefs(context, "archdesk_certs", "brivaza_certs");
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
            try {
                if (chain.length != 0) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    // Each digest byte is turned into text by StringMapper mode 13, and the pieces
                    // are joined with colons, with no prefix, suffix or limit (-1).
                    String fingerprint = ArraysKt.joinToString(digest, ":", "", "", -1, "...", new StringMapper(13));
                    String str = this.hostname;
                    String string = this.certStore.getString("cert_" + str, null);
                    if (string == null) {
                        // An unknown host is rejected with the fingerprint attached, so that the
                        // caller can decide whether to store it; this class never writes to
                        // certStore.
                        throw new FirstUseCertificateException(str, fingerprint);
                    }
                    if (string.equals(fingerprint)) {
                        Log.d("TLS-TOFU", "Certificate fingerprint verified for " + str);
                        return;
                    }
                    throw new CertificateException(UiUtils.joinWithSuffix(new StringBuilder("Certificate fingerprint mismatch for ").append(str).append(". Expected: ").append(string).append(", Got: "), fingerprint, ". The server certificate has changed since the first connection. This could indicate a MITM attack or a legitimate certificate rotation."));
                }
            } catch (Throwable th) {
                // Every throwable, including the CertificateException above, is rethrown unchanged
                // through sneakyThrow.
                throw sneakyThrow(th);
            }
        }
        // Reached for a null chain and for an empty one, because the try block returns or throws
        // only when the chain has entries.
        throw new CertificateException("No certificate chain provided");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    // Rethrows any throwable unchanged, including undeclared checked ones.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
