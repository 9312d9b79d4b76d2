/*
 * Fetches the user's billing state from the server and flattens its nested JSON into one Status
 * record, and requests a billing portal link. status reads four required sub-objects, caches the
 * current plan for the signed-in user as a side effect, and sets the Play flags by comparing the
 * server's package name with this build's.
 */
package app.renvatia.net

import android.content.Context

object BillingApi {
  data class Status(
    val plan: String,
    val provider: String,
    val expiresAt: String?,
    val ending: Boolean,
    val storageBytes: Long,
    val maxFileBytes: Long,
    val playAvailable: Boolean,
    val productId: String?,
    val accountId: String,
    val webAvailable: Boolean,
    val webUrl: String,
    val hasPlaySubscription: Boolean = false,
    val playPackageName: String = "app.renvatia",
    val playRestoreAvailable: Boolean = true
  )

  suspend fun status(context: Context): Status {
    val uid = RenvaTiaAuth.userId(context)
    /**
     * A missing current, pro, play or web object, or a missing plan, provider, accountId or url,
     * makes org.json throw, so callers get an exception and no partial Status.
     */
    val json = ApiClient.get(context, "/api/billing/status")
    val current = json.getJSONObject("current")
    val pro = json.getJSONObject("pro")
    val play = json.getJSONObject("play")
    val web = json.getJSONObject("web")
    /**
     * If the package name is absent, the default is used, so the Play flags then depend only on
     * whether this build's package is that default.
     */
    val playPackage = play.optString("packageName", "app.renvatia")
    /**
     * Runs before Status is built, so the plan is cached even if a later required field is missing
     * and the call throws.
     */
    RenvaTiaAuth.cachePlan(context, uid, current.getString("plan"))
    return Status(
      plan = current.getString("plan"),
      provider = current.getString("provider"),
      expiresAt = current.stringOrNull("expiresAt"),
      ending = current.optBoolean("cancelAtPeriodEnd"),
      storageBytes = pro.optLong("storageBytes"),
      maxFileBytes = pro.optLong("maxFileBytes"),
      // Play billing only applies when the server's package matches this build
      playAvailable = playPackage == context.packageName && play.optBoolean("available"),
      productId = play.stringOrNull("productId"),
      accountId = play.getString("accountId"),
      webAvailable = web.optBoolean("available"),
      webUrl = web.getString("url"),
      hasPlaySubscription = play.optBoolean("hasSubscription"),
      playPackageName = playPackage,
      playRestoreAvailable = playPackage == context.packageName
    )
  }

  /**
   * Returns the server's url field from a POST; throws if url is absent.
   */
  suspend fun portal(context: Context): String {
    val json = ApiClient.post(context, "/api/billing/portal")
    return json.getString("url")
  }
}
