package app.remote

import com.brivaza.app.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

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
        // An expired token is refreshed once and the checkout asked for again.
        val checkoutUrl = activity.runWithSession { credentials ->
            StartCheckout(credentials, hostId, hostName).invoke()
        }.getOrNull()
        if (checkoutUrl != null) {
            activity.openUrl(checkoutUrl)
        } else {
            // A null checkout URL falls back to the settings page.
            activity.openUrl("https://panel.example/app/ajustes")
        }
    }
}

/**
 * Checkout for a plan (BillingSettings.changePlan launches it on the activity's lifecycle scope):
 * the plan and billing period go to the checkout, whose page opens in the browser.
 */
class PlanChangeLambda(
    private val activity: MainActivity,
    private val session: AuthSession,
    private val plan: String,
    private val period: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = OpenSettingsAction(activity, session, plan, period).invoke()
}
