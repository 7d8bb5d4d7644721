/*
 * Runnable that chooses how the main activity starts pairing, given a host, a client certificate
 * and key, and a device name. With a certificate and a key it starts relay pairing, against the
 * host if one is set, or else against fallbackHost and fallbackPort. Without both, it calls
 * startAutoPair with errorMessage.
 */
package app.remote;

import com.brivaza.app.MainActivity;
import app.util.UiUtils;
import kotlin.text.StringsKt;


public final class ConnectionStarter implements Runnable {
    public final String host;
    public final String clientCert;
    public final String clientKey;
    public final MainActivity activity;
    public final String deviceName;
    public final String fallbackHost;
    public final int fallbackPort;
    public final String errorMessage;

    public ConnectionStarter(String host, String clientCert, String clientKey, MainActivity mainActivity, String deviceName, String fallbackHost, int fallbackPort, String errorMessage) {
        this.host = host;
        this.clientCert = clientCert;
        this.clientKey = clientKey;
        this.activity = mainActivity;
        this.deviceName = deviceName;
        this.fallbackHost = fallbackHost;
        this.fallbackPort = fallbackPort;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        MainActivity.Companion companion = MainActivity.Companion;
        String str = this.deviceName;
        if (this.host != null && this.clientCert != null && this.clientKey != null) {
            this.activity.startRelayAutoPair(UiUtils.concat("https://", StringsKt.trim(this.host).toString()), this.clientCert, this.clientKey, str);
        } else if (this.clientCert != null && this.clientKey != null) {
            this.activity.startRelayAutoPair("https://" + this.fallbackHost + ":" + this.fallbackPort, this.clientCert, this.clientKey, str);
        } else {
            this.activity.startAutoPair(this.errorMessage, str);
        }
    }
}
