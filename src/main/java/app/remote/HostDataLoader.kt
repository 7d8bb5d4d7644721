/*
 * Gathers three independent loads, all reading the session through the same provider lambda, and
 * hands the caller all three outcomes at once as a Triple of Results.
 */
package app.remote

import com.brivaza.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Starts the billing, account and account-holder loads concurrently in the given
 * scope and awaits them in that order.
 */
private class HostDataLoader(
    private val activity: MainActivity,
    private val sessionProvider: () -> AuthSession?,
) {
    suspend fun load(scope: CoroutineScope): Triple<Result<BillingStatus>, Result<SavedAccount?>, Result<AccountHolder>> {
        // These async blocks are children of the passed scope, not of load itself, so cancelling
        // that scope cancels all three loads.
        val billingDeferred = scope.async {
            FetchBillingStatus(sessionProvider).invoke()
        }
        val accountDeferred = scope.async {
            LoadAccount(activity, sessionProvider).invoke()
        }
        val holderDeferred = scope.async {
            FetchAccountHolder(sessionProvider).invoke()
        }
        // Awaiting one after another does not serialize the work, since all three already run, so
        // load returns after roughly the slowest one.
        val billingResult = billingDeferred.await()
        val accountResult = accountDeferred.await()
        val holderResult = holderDeferred.await()
        return Triple(billingResult, accountResult, holderResult)
    }
}
