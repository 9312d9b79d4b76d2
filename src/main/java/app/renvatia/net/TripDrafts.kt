/*
 * Unsaved trip-plan drafts kept on the device, per account and trip: the plan's payload (what a
 * save would send) with its id and the revision it was edited from, read back through TripApi.plan.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

/** Local trip drafts, stored in the "trip_drafts" preferences. */
object TripDrafts {
    private const val PREFS = "trip_drafts"

    private fun key(owner: String, planId: String) = "$owner/$planId"

    /** Keeps [plan] as [owner]'s draft of it. */
    fun keep(ctx: Context, owner: String, plan: TripApi.Plan) {
        val json = plan.payload().put("id", plan.id).put("revision", plan.revision)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(owner, plan.id), json.toString()).apply()
    }

    /** [owner]'s stored draft of the plan, or null when there is none (or it can't be read). */
    fun read(ctx: Context, owner: String, planId: String): TripApi.Plan? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(owner, planId), null)
            ?.let { runCatching { TripApi.plan(JSONObject(it)) }.getOrNull() }

    fun remove(ctx: Context, owner: String, planId: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key(owner, planId)).apply()
    }

    /** Deletes every stored draft (on sign-out, so none outlives its account's session). */
    fun forget(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
