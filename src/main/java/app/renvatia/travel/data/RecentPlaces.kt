/*
 * The places picked in the travel search, newest first, kept on the device (at most 20; picking one
 * again moves it to the top). The JSON form of a place here is also SavedPlaces'.
 */
package app.renvatia.travel.data

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

object RecentPlaces {
    internal const val PREFS = "travel_places"
    private const val MAX = 20

    fun all(ctx: Context): List<PoiRepository.Poi> = runCatching {
        val a = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("recent", "[]"))
        (0 until a.length()).map { poiOf(a.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun remember(ctx: Context, poi: PoiRepository.Poi) = save(ctx, (listOf(poi) + all(ctx).filterNot { same(it, poi) }).take(MAX))

    fun forget(ctx: Context, poi: PoiRepository.Poi) = save(ctx, all(ctx).filterNot { same(it, poi) })

    /** Forgets [poi] and shows what is left in [recent]. */
    fun remove(ctx: Context, poi: PoiRepository.Poi, recent: MutableState<List<PoiRepository.Poi>>) {
        forget(ctx, poi)
        recent.value = all(ctx)
    }

    fun clear(ctx: Context) = save(ctx, emptyList())

    private fun same(a: PoiRepository.Poi, b: PoiRepository.Poi) = a.name == b.name && a.nameTh == b.nameTh && a.lat == b.lat && a.lon == b.lon

    private fun save(ctx: Context, list: List<PoiRepository.Poi>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("recent", JSONArray(list.map { it.toJson() }).toString()).apply()
    }
}

/** A place as stored on the device (its distance is not kept: it changes as the device moves). */
internal fun PoiRepository.Poi.toJson(): JSONObject = JSONObject().put("name", name).put("nameTh", nameTh).put("lat", lat).put("lon", lon)
    .put("category", category.name).put("kind", kind).put("mapboxId", mapboxId)

internal fun poiOf(o: JSONObject) = PoiRepository.Poi(
    o.getString("name"), o.getString("nameTh"), o.getDouble("lat"), o.getDouble("lon"),
    runCatching { PoiRepository.PoiCategory.valueOf(o.getString("category")) }.getOrDefault(PoiRepository.PoiCategory.PLACE),
    kind = o.optString("kind").takeIf { it.isNotBlank() }, mapboxId = o.optString("mapboxId").takeIf { it.isNotBlank() },
)
