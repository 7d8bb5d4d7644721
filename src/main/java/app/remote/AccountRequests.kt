package app.remote

import com.brivaza.app.MainActivity
import org.json.JSONObject

/** Plan of the account as the panel's billing endpoint reports it. */
class BillingStatus(@JvmField val subscription: CloudSubscription)

/** The signed-in account as the panel keeps it. */
class SavedAccount(
    @JvmField val id: String?,
    @JvmField val email: String?,
    @JvmField val displayName: String?,
    @JvmField val verified: Boolean,
    @JvmField val plan: String,
)

/** The user who holds the account. */
class AccountHolder(@JvmField val id: String?, @JvmField val email: String?, @JvmField val displayName: String?)

class FetchBillingStatus(private val sessionProvider: () -> AuthSession?) {
    operator fun invoke(): Result<BillingStatus> = runCatching {
        val session = sessionProvider() ?: error("session_missing")
        val json = panelCall(session, "/api/v1/billing/status", "GET", null, "billing_status_failed")
        // The subscription object comes nested, or the fields at the top level.
        BillingStatus(ApiClient.parseSubscription(json.optJSONObject("subscription") ?: json))
    }
}

class LoadAccount(private val activity: MainActivity, private val sessionProvider: () -> AuthSession?) {
    // Without a session there is no account to load: success with null.
    operator fun invoke(): Result<SavedAccount?> = runCatching {
        val session = sessionProvider() ?: return@runCatching null
        val json = panelCall(session, "/api/v1/account", "GET", null, "account_failed")
        SavedAccount(
            ApiClient.stringOrNull(json.opt("id")),
            ApiClient.stringOrNull(json.opt("email")),
            ApiClient.stringOrNull(json.opt("displayName")),
            json.optBoolean("verified", false),
            json.optString("plan", "free"),
        )
    }
}

class FetchAccountHolder(private val sessionProvider: () -> AuthSession?) {
    operator fun invoke(): Result<AccountHolder> = runCatching {
        val session = sessionProvider() ?: error("session_missing")
        val json = panelCall(session, "/api/v1/account", "GET", null, "account_failed")
        val user = json.optJSONObject("user") ?: json
        AccountHolder(
            ApiClient.stringOrNull(user.opt("id")),
            ApiClient.stringOrNull(user.opt("email")),
            ApiClient.stringOrNull(user.opt("displayName")),
        )
    }
}

/** Asks the panel for a checkout page for the plan and billing period ("month" or "year"); null when none comes back, an error when the panel refuses. */
class StartCheckout(private val credentials: AuthSession, private val plan: String, private val period: String) {
    operator fun invoke(): String? = run {
        val json = panelCall(credentials, "/api/v1/billing/checkout", "POST", JSONObject().put("plan", plan).put("period", period), "checkout_failed")
        ApiClient.stringOrNull(json.opt("url"))
    }
}

/** URL of the billing portal of the account. */
internal fun requestPortalUrl(session: AuthSession): String {
    val json = panelCall(session, "/api/v1/billing/portal", "POST", JSONObject(), "portal_failed")
    return ApiClient.stringOrNull(json.opt("url")) ?: error("portal_failed")
}
