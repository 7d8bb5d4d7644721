package app.remote;

import java.security.cert.CertificateException;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class FirstUseCertificateException extends CertificateException {
    public final String host;
    public final String detail;

    public FirstUseCertificateException(String host, String detail) {
        // For example, host h with detail d gives the message "First-use certificate confirmation
        // required for h (d)".
        super(UiUtils.finishString(new StringBuilder("First-use certificate confirmation required for ").append(host).append(" ("),
                detail, ")"));
        this.host = host;
        this.detail = detail;
    }
}
