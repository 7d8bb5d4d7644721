/*
 * Tests TofuTrustManager's trust-on-first-use pinning, using a certificate and key held in the
 * test as a Base64 PKCS12 store. The first check of an unknown host throws
 * FirstUseCertificateException carrying the certificate's fingerprint. Once that fingerprint is
 * stored under "cert_localhost", the same certificate passes. Any other stored value makes the
 * check fail with a mismatch. httpsServer builds a MockWebServer that serves TLS with the same
 * key.
 */
package app.remote

import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TofuTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    companion object {
        /** Self-signed EC certificate for CN=localhost with its key (PKCS12, password "brivaza"). */
        const val P12 = "MIIEDAIBAzCCA8IGCSqGSIb3DQEHAaCCA7MEggOvMIIDqzCCAmIGCSqGSIb3DQEHBqCCAlMwggJPAgEAMIICSAYJKoZIhvcNAQcBMFcGCSqGSIb3DQEFDTBKMCkGCSqGSIb3DQEFDDAcBAikO7jVutrkzwICCAAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEKYs6/SGrKB/eTjkAphK57eAggHg/m19tX4VcwKV6yGUiblYGQzKo8acnCwuU0g8SL+n7pAB7O0O5KnwIBMYWZPF+ijV8ll66Ke5OYYLXH6EKmf1HnE6gmwDVjBR6R4Zyp5eDp4e+DIfDCCx11FgfDQX4t8JylIAc1lr7XQYZJ4zFRPPiq3J2uQaAi9nXi994Lwh3c98FiBJ5z4+soXkpOgSx1EpRJgCUr2fpJEwacJoclXJzZQDMAEZsVX98I0IzB00JDs8tA84inYpRGxgPQE4Oyv8k9almy/78VdQmIguq7vkSYBKTbqYO6MySVwDGH2eY5zoDmvnM9nyH5zctYj5KLhN3okder77mTIKDJp/dLfQl+VcjgvIgcIdBXBjirxEf+h7fTU1VkT5DCtiOqRmEq2pND3e7yWPGWm7wFuirTk99VBSj2LT4+iA38eSIcIiPaXrqbtPvG1rtiTzX1NzyNY495DZzKxINjiaAQ4T7dn58SjzexFyyP/rE8Ggyc91mKp5FQOJV//hk1AqemQo1p08b9T2u/CC8HklOMReaf0e6SZTqlQzlPGY53imwhNk2D60tylYRTiB1dDwQWwRZbaKdlaOgcBoC/K0zpKdoRivWzPtU1HiPyG9yPgja2N9WBQapwT1obyNXq5qjZwys0QbMIIBQQYJKoZIhvcNAQcBoIIBMgSCAS4wggEqMIIBJgYLKoZIhvcNAQwKAQKgge8wgewwVwYJKoZIhvcNAQUNMEowKQYJKoZIhvcNAQUMMBwECBDjguhtKFwmAgIIADAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ0rz7JsD1g5gtUbFOqSu1hQSBkFTL1tdH1LEg9eC3M9uyGV8IzIM3WWY5HEgIyTYeNygkFEDAGHL75e091xvTHRjcqA1kM7m6pDtlngErUgkOqJFLHr84mFJ5rFWlxF+mfnZA1VSk72hZQC1xxL7ek4P68mfo7j5v4fdbGC9ZZoNevXSsQWF+c3FxNWR4eFFBhbigARg91KXwgdXh1sUctOLAPzElMCMGCSqGSIb3DQEJFTEWBBTK7lLuSXFWaxPbaELM8CPedkkE1TBBMDEwDQYJYIZIAWUDBAIBBQAEIAokQDcZufQA7TFpMm6jmDAx+ENK6dTF2m2rfYd/gau8BAh7C7HD3Bk7FgICCAA="

        // Decodes the Base64 text and loads it as PKCS12 with the given password. Each call
        // returns a fresh KeyStore.
        fun keyStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            load(ByteArrayInputStream(Base64.getDecoder().decode(P12)), "brivaza".toCharArray())
        }

        fun httpsServer(): MockWebServer {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The key password is the same as the store password.
            kmf.init(keyStore(), "brivaza".toCharArray())
            // Passing only key managers is enough for the server side. The null trust managers and
            // null random source select the platform defaults.
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            // The false argument turns off proxy tunnelling, so clients talk TLS to the server
            // directly.
            return MockWebServer().apply { useHttps(ssl.socketFactory, false) }
        }
    }

    /** A stored fingerprint lets the same certificate through; any other certificate is refused as a possible MITM. */
    @Test
    fun pinnedFingerprintMustMatch() {
        // Takes the certificate under the store's first alias; the test expects the store to hold
        // that certificate.
        val cert = keyStore().let { it.getCertificate(it.aliases().nextElement()) as X509Certificate }
        // The test writes pins through the preferences mergePrefs returns. The following checks
        // show TofuTrustManager reads the same store.
        val prefs = SecurePrefs.mergePrefs(context, "archdesk_certs", "brivaza_certs")
        val tofu = TofuTrustManager(context, "localhost")
        // The exception's detail holds the fingerprint the manager would pin.
        val fingerprint = (assertThrows(FirstUseCertificateException::class.java) { tofu.checkServerTrusted(arrayOf(cert), "EC") }).detail
        // commit writes synchronously, so the pin is stored before the next check reads it.
        prefs.edit().putString("cert_localhost", fingerprint).commit()
        tofu.checkServerTrusted(arrayOf(cert), "EC")
        // A stored value that cannot match this certificate's fingerprint.
        prefs.edit().putString("cert_localhost", "00:11").commit()
        val mismatch = assertThrows(CertificateException::class.java) { tofu.checkServerTrusted(arrayOf(cert), "EC") }
        assertTrue(mismatch.message!!.contains("mismatch"))
    }
}
