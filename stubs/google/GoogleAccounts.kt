/*
 * Stand-in for Google's sign-in service (Credential Manager with Sign in with Google), which can't
 * be had here. It plays the device's Google account picker: the account it names is the one
 * chosen, and it hands the app an ID token for it that the server replacement (stubs/server)
 * accepts. The account comes from [chosen], or the system property stub.google.account
 * ("email" or "email|Display Name"); with none, the picker is cancelled and null comes back.
 */
package stubs.google

import android.app.Activity
import android.util.Base64

object GoogleAccounts {
    /** The account the picker answers with, as "email|Display Name"; null reads the property. */
    @Volatile var chosen: String? = null

    /** An ID token for the chosen account, or null when the user cancels (no account named). */
    @Suppress("UNUSED_PARAMETER")
    suspend fun idToken(activity: Activity, serverClientId: String): String? {
        val account = (chosen ?: System.getProperty("stub.google.account"))?.takeIf { it.isNotBlank() } ?: return null
        val email = account.substringBefore('|').trim()
        val name = account.substringAfter('|', email.substringBefore('@')).trim()
        val claims = org.json.JSONObject().put("email", email).put("name", name).put("sub", "g-" + email.lowercase())
        return "stub-google." + Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
