/*
 * Keeps a user's saved places in step with the server's /api/gps/places endpoints through
 * [ApiClient], and mirrors them as a JSON array in SharedPreferences keyed by owner. Reads, writes
 * and the cache all share [json] and [parse] for the wire format.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

/** Saved places on the server, plus a per-user local cache. */
object SavedPlacesApi {
    data class Place(val id: String, val name: String, val note: String, val category: String, val lat: Double, val lng: Double)

    val categories = listOf("cafe", "stay", "food", "scenic", "other")
    /**
     * A missing or malformed cache yields an empty list instead of an exception.
     */
    fun cached(ctx: Context, owner: String): List<Place> = runCatching {
        val arr = org.json.JSONArray(ctx.getSharedPreferences("private_places", Context.MODE_PRIVATE).getString(owner, "[]"))
        (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())
    fun cache(ctx: Context, owner: String, places: List<Place>) {
        // Writes are dropped unless owner equals RenvaTiaAuth.userId(ctx).
        if (RenvaTiaAuth.userId(ctx) != owner) return
        val arr = org.json.JSONArray()
        // [json] omits the id, so it is added here for [parse] to read back.
        places.forEach { arr.put(json(it).put("id", it.id)) }
        ctx.getSharedPreferences("private_places", Context.MODE_PRIVATE).edit().putString(owner, arr.toString()).apply()
    }

    suspend fun list(ctx: Context, userId: String): List<Place> {
        val out = mutableListOf<Place>()
        var cursor: String? = null
        do {
            val q = cursor?.let { "?cursor=$it" }.orEmpty()
            val j = ApiClient.call(ctx, "GET", "/api/gps/places$q", null, userId = userId).json()
            j.getJSONArray("places").let { a -> for (i in 0 until a.length()) out += parse(a.getJSONObject(i)) }
            val next = j.optString("nextCursor").takeUnless { it.isBlank() || it == "null" }
            // A cursor repeated by the server would loop forever, so check throws
            // IllegalStateException instead.
            check(next == null || next != cursor); cursor = next
        } while (cursor != null)
        return out.sortedBy { it.name }
    }

    suspend fun save(ctx: Context, userId: String, place: Place, create: Boolean): Place {
        require(valid(place))
        // Only creation sends the id in the body; PATCH carries it in the path.
        val body = json(place).apply { if (create) put("id", place.id) }
        val j = ApiClient.call(ctx, if (create) "POST" else "PATCH", "/api/gps/places" + if (create) "" else "/${place.id}", body, userId = userId).json()
        return parse(j.getJSONObject("place"))
    }

    suspend fun delete(ctx: Context, userId: String, id: String) {
        ApiClient.call(ctx, "DELETE", "/api/gps/places/$id", null, userId = userId)
    }

    /**
     * [save] requires this: a blank name, an unknown category or an out-of-range coordinate fails.
     */
    fun valid(p: Place) = p.name.trim().isNotEmpty() && p.name.length <= 120 && p.note.length <= 2000 && p.category in categories && p.lat.isFinite() && p.lng.isFinite() && p.lat in -90.0..90.0 && p.lng in -180.0..180.0
    fun json(p: Place): JSONObject = JSONObject().put("name", p.name).put("note", p.note).put("category", p.category).put("lat", p.lat).put("lng", p.lng)
    /**
     * Missing id, name, lat or lng throws JSONException; category defaults to "other".
     */
    fun parse(o: JSONObject) = Place(o.getString("id"), o.getString("name"), o.optString("note"), o.optString("category", "other"), o.getDouble("lat"), o.getDouble("lng"))
}
