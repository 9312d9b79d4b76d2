/*
 * Unsaved trip-plan drafts kept on the device, per account and trip.
 */
package app.renvatia.net

import android.content.Context

/** Local trip drafts, stored in the "trip_drafts" preferences. */
object TripDrafts {
    private const val PREFS = "trip_drafts"

    /** Deletes every stored draft (on sign-out, so none outlives its account's session). */
    fun forget(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
