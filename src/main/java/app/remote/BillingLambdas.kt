package app.remote

import android.widget.Toast
import com.brivaza.app.MainActivity
import com.brivaza.app.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Java launches these on the activity's lifecycle scope: new BillingPortalLambda(activity, session, null).

/** Billing portal of the account, opened in the browser. */
class BillingPortalLambda(
    private val activity: MainActivity,
    session: AuthSession,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = activity.runWithSession { requestPortalUrl(it) }
        result.fold(
            onSuccess = { BillingSettings.openUrl(activity, it) },
            onFailure = { Toast.makeText(activity, activity.getString(R.string.error_format, it.message), Toast.LENGTH_LONG).show() },
        )
    }
}

/** Update check: the manifest is read off the main thread and kept for six hours. */
class UpdateCheckLambda(private val activity: MainActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            @Suppress("UNCHECKED_CAST")
            val fetch = FetchLatestUpdateCoroutine(2, null) as suspend CoroutineScope.() -> UpdateInfo?
            val update = withContext(Dispatchers.IO, fetch)
            BillingSettings.latestUpdate = update
            BillingSettings.lastUpdateCheckAt = System.currentTimeMillis()
            BillingSettings.showUpdateBanner(activity, update)
        } finally {
            // Cleared on every ending, so a failed check does not block the next one.
            BillingSettings.updateCheckInProgress = false
        }
    }
}
