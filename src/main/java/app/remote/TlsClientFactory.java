/*
 * Builds OkHttp clients with a custom TLS setup from a builder the caller supplies, and searches
 * an exception's cause chain for a FirstUseCertificateException. One factory installs
 * TrustAllCertificates, and the other installs a TofuTrustManager bound to a context and hostname.
 * Both use TrustAllHostnameVerifier and a fresh SecureRandom and return builder.build().
 */
package app.remote;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import kotlin.jvm.internal.Intrinsics;

public abstract class TlsClientFactory {
    public static final OkHttpClient createInsecureClient(OkHttpClient.Builder builder) throws KeyManagementException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(builder, "builder");
        TrustAllCertificates trustAllCertificates = new TrustAllCertificates();
        SSLContext sSLContext = SSLContext.getInstance("TLS");
        // The same manager instance goes to both SSLContext.init and sslSocketFactory, since
        // OkHttp needs the trust manager that backs the socket factory.
        sSLContext.init(null, new TrustManager[]{trustAllCertificates}, new SecureRandom());
        SSLSocketFactory socketFactory = sSLContext.getSocketFactory();
        Intrinsics.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
        return builder.sslSocketFactory(socketFactory, trustAllCertificates).hostnameVerifier(new TrustAllHostnameVerifier()).build();
    }

    public static final OkHttpClient createTrustedClient(Context context, String hostname, OkHttpClient.Builder builder) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(hostname, "hostname");
            Intrinsics.checkNotNullParameter(builder, "builder");
            // A new trust manager is created for every client, tied to the given hostname.
            TofuTrustManager tofuTrustManager = new TofuTrustManager(context, hostname);
            SSLContext sSLContext = SSLContext.getInstance("TLS");
            sSLContext.init(null, new TrustManager[]{tofuTrustManager}, new SecureRandom());
            SSLSocketFactory socketFactory = sSLContext.getSocketFactory();
            Intrinsics.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
            return builder.sslSocketFactory(socketFactory, tofuTrustManager).hostnameVerifier(new TrustAllHostnameVerifier()).build();
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException from getInstance or init escapes unchecked, while
            // createInsecureClient declares its checked exceptions instead.
            throw sneakyThrow(e);
        }
    }

    public static final FirstUseCertificateException findMatchingCause(Exception exc) {
        // The visited set ends the walk on a cause cycle. For example, with A caused by B caused
        // by A, the walk stops after B because A cannot be added again.
        HashSet hashSet = new HashSet();
        Throwable th = exc;
        // Returns the match closest to the top of the chain, and null when exc is null or no cause
        // matches.
        while (th != null && hashSet.add(th)) {
            if (th instanceof FirstUseCertificateException) {
                return (FirstUseCertificateException) th;
            }
            th = th.getCause();
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
