package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts a checkout through the panel off the main thread and opens the URL it
 * returns, or the settings page when none comes back.
 */
private class OpenSettingsAction(
    private val activity: MainActivity,
    private val credentials: AuthSession,
    private val hostId: String,
    private val hostName: String,
) {
    suspend operator fun invoke() {
        // The checkout call runs on the IO dispatcher; openUrl runs back on the caller's context.
        val checkoutUrl = withContext(Dispatchers.IO) {
            StartCheckout(credentials, hostId, hostName).invoke()
        }
        if (checkoutUrl != null) {
            activity.openUrl(checkoutUrl)
        } else {
            // A null checkout URL falls back to the settings page.
            activity.openUrl("https://panel.example/app/ajustes")
        }
    }
}
