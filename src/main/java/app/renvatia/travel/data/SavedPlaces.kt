/*
 * The places kept under the Home and Work slots of the travel search, on the device (the same
 * preferences as RecentPlaces); a slot with nothing saved reads null.
 */
package app.renvatia.travel.data

import android.content.Context
import org.json.JSONObject

object SavedPlaces {
    enum class Slot { HOME, WORK }

    fun get(ctx: Context, slot: Slot): PoiRepository.Poi? =
        ctx.getSharedPreferences(RecentPlaces.PREFS, Context.MODE_PRIVATE).getString(slot.name.lowercase(), null)
            ?.let { runCatching { poiOf(JSONObject(it)) }.getOrNull() }
}
