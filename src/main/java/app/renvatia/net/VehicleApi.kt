/*
 * Wraps the server's vehicle endpoints. Each suspend function builds a path or JSON body, calls
 * ApiClient, and turns the returned JSONObject into immutable data classes using the private
 * parsers stats, dblOrNull and strings. Writes send JSONObject.NULL for absent optionals, so every
 * key is present in the body. match works only on a Vehicle list the caller already holds and
 * makes no request. Nothing is cached between calls, so each result is a snapshot taken at request
 * time.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The vehicle ledger, read from the server. [match] runs locally on the
 * vehicles already loaded.
 */
object VehicleApi {

    // fuel grade keys
    val GRADES = listOf("gsh91", "gsh95", "e20", "e85", "benzine95",
        "gsh95_premium", "x99", "diesel", "diesel_b20", "diesel_premium", "ev", "other")
    /**
     * Kind keys. Parsing falls back to "motorcycle" when a vehicle has no kind, but create and
     * saveProfile send whatever kind string they are given without checking it against this list.
     */
    val KINDS = listOf("motorcycle", "car", "truck", "bicycle", "boat", "other")

    /**
     * One vehicle's profile plus server-computed figures. Rates stay null when the server sends
     * null, no value or a non-number; km, monthBaht and totalBaht fall back to 0.0 instead.
     * odometerNow takes the server's odometerNow, or assetOdometer when that is missing. serviceKm
     * and serviceEveryKm are read as doubles and truncated, so 5000.7 becomes 5000.
     */
    data class Vehicle(
        val id: String, val code: String, val name: String,
        val brand: String?, val model: String?,
        val kind: String, val fuelGrade: String, val tankL: Double?,
        val aliases: List<String>, val archived: Boolean,
        val imageUrl: String?,
        val kmPerL: Double?, val method: String?, val bahtPerKm: Double?,
        val costPerKm: Double?, val km: Double, val kmSource: String?,
        val fills: Int, val monthBaht: Double, val totalBaht: Double,
        val lastFillDay: String?, val lastFillAmount: Double?,
        val odometerNow: Double?,
        val gpsFactor: Double? = null,
        val readings: Int = 0,
        val service: Service? = null,
        val serviceKm: Int? = null, val serviceEveryKm: Int? = null
    )

    /**
     * Built only when the vehicle JSON has a service object. Missing numbers inside it become 0.0.
     */
    data class Service(val lastDay: String, val kmSince: Double,
                       val everyKm: Double, val dueInKm: Double)

    /**
     * Part of Stats; kmPerL is null when the server has no figure for the segment.
     */
    data class Segment(val from: String, val to: String, val km: Double,
                       val source: String, val litres: Double, val kmPerL: Double?)
    /**
     * One row of a vehicle's monthly breakdown, split into fuel, service and wash spending plus
     * distance.
     */
    data class Month(val month: String, val fuel: Double, val service: Double,
                     val wash: Double, val km: Double)
    /**
     * Totals returned with a vehicle's detail. Counts and sums default to 0.0, while per-unit
     * rates and odometerNow stay null when unknown.
     */
    data class Stats(
        val fills: Int, val litres: Double, val fuelBaht: Double,
        val km: Double, val kmSource: String?,
        val kmPerL: Double?, val method: String?, val bahtPerKm: Double?,
        val costPerKm: Double?, val avgPricePerL: Double?,
        val segments: List<Segment>, val months: List<Month>,
        val odometerNow: Double?,
        val gpsFactor: Double? = null
    )
    /**
     * A ledger expense shown on a vehicle's detail. kind defaults to "fuel" when the server omits
     * it.
     */
    data class Entry(
        val id: String, val day: String, val amount: Double,
        val note: String?, val store: String?,
        val kind: String, val auto: Boolean,
        val odometer: Double?, val full: Boolean,
        val litres: Double?, val estLitres: Double?, val price: Double?
    )
    /**
     * An odometer reading. A missing source is read as "manual".
     */
    data class Reading(val id: String, val at: String, val km: Double, val source: String)
    /**
     * Readings defaults to an empty list, so a Detail can be built without them.
     */
    data class Detail(val vehicle: Vehicle, val stats: Stats,
                      val entries: List<Entry>, val readings: List<Reading> = emptyList())
    /**
     * An expense not yet tied to any vehicle; listed in Overview so it can be tagged with setTag.
     */
    data class Untagged(val id: String, val day: String, val amount: Double,
                        val note: String?, val store: String?, val kind: String?)
    /**
     * Per-vehicle share of today's travel; any of the three nullable figures can be missing on its
     * own.
     */
    data class TodayVehicle(val id: String, val name: String, val km: Double,
                            val kmPerL: Double?, val pricePerL: Double?, val cost: Double?)
    /**
     * Present in Overview only when the server sends a todayTravel object.
     */
    data class TodayTravel(val km: Double, val cost: Double?, val vehicles: List<TodayVehicle>)
    /**
     * Everything for the vehicle list in one response. currentId and currentChosen follow the same
     * three-state rule as current().
     */
    data class Overview(
        val today: String,
        val vehicles: List<Vehicle>, val monthBaht: Double,
        val untagged: List<Untagged>,
        val fuelCategories: Set<String>,
        val serviceCategories: Set<String>, val washCategories: Set<String>,
        val currentId: String? = null, val currentChosen: Boolean = false,
        val todayTravel: TodayTravel? = null
    )

    /**
     * The vehicles triples hold id, name and kind, in that order.
     */
    data class Current(val assetId: String?, val since: String?, val chosen: Boolean,
                       val vehicles: List<Triple<String, String, String>>)

    /**
     * Vehicle assignment of one expense, as read back by tag().
     */
    data class Tag(val assetId: String?, val odometer: Double?, val litres: Double?,
                   val fullTank: Boolean, val auto: Boolean)

    /** Three-state: assetId null + chosen false = genuinely none. */
    suspend fun current(context: Context, at: String? = null): Current {
        // The optional at value is URL-encoded so that characters such as ':' or '+' in a
        // timestamp survive the query string.
        val path = if (at == null) "/api/vehicles/current"
                   else "/api/vehicles/current?at=${URLEncoder.encode(at, "UTF-8")}"
        val o = ApiClient.get(context, path)
        // chosen is true whenever a current object exists. With no object, the result is assetId
        // null, chosen false. An object whose assetId is null gives assetId null, chosen true,
        // meaning no vehicle was picked on purpose. An object with an id gives that id, chosen
        // true.
        val cur = o.optJSONObject("current")
        return Current(
            cur?.stringOrNull("assetId"), cur?.stringOrNull("since"), cur != null,
            o.objects("vehicles").map { Triple(it.optString("id"), it.optString("name"),
                                               it.optString("kind")) }
        )
    }

    suspend fun switchTo(context: Context, assetId: String?) {
        // A null assetId is sent as an explicit JSON null rather than leaving the key out.
        ApiClient.post(context, "/api/vehicles/current",
            JSONObject().put("assetId", assetId ?: JSONObject.NULL))
    }

    suspend fun tag(context: Context, expenseId: String): Tag? {
        val o = ApiClient.get(context, "/api/expenses/$expenseId/vehicle")
        // No tag object yields null, which callers must tell apart from a Tag whose assetId is
        // null.
        val t = o.optJSONObject("tag") ?: return null
        return Tag(t.stringOrNull("assetId"), t.dblOrNull("odometer"),
                   t.dblOrNull("litres"), t.optBoolean("fullTank"),
                   t.optBoolean("auto"))
    }

    suspend fun timeline(context: Context, from: String, to: String): List<Span> {
        // Both bounds are URL-encoded before being joined into the query.
        val path = "/api/vehicles/timeline?from=${URLEncoder.encode(from, "UTF-8")}" +
                   "&to=${URLEncoder.encode(to, "UTF-8")}"
        val o = ApiClient.get(context, path)
        // Each entry becomes a Span. kind may be null, which happens when the server sends null or
        // omits it.
        return o.objects("timeline").map { Span(it.optString("at"), it.stringOrNull("kind")) }
    }

    /**
     * One point on the timeline, ordered as the server returns it.
     */
    data class Span(val at: String, val kind: String?)

    suspend fun overview(context: Context): Overview {
        val o = ApiClient.get(context, "/api/vehicles")
        /**
         * A missing categories object falls back to an empty one, so the three category sets come
         * out empty instead of throwing.
         */
        val columns = o.optJSONObject("categories") ?: JSONObject()
        return Overview(
            today = o.optString("today"),
            vehicles = o.objects("vehicles").map { vehicle(it) },
            monthBaht = o.optDouble("monthBaht", 0.0),
            untagged = o.objects("untagged").map {
                // amount uses optDouble with no fallback, so a missing amount arrives as NaN
                // rather than 0.
                Untagged(it.optString("id"), it.optString("day"),
                         it.optDouble("amount"), it.stringOrNull("note"),
                         it.stringOrNull("store"), it.stringOrNull("kind"))
            },
            fuelCategories = strings(columns.optJSONArray("fuel")).toSet(),
            serviceCategories = strings(columns.optJSONArray("service")).toSet(),
            washCategories = strings(columns.optJSONArray("wash")).toSet(),
            currentId = o.optJSONObject("current")?.stringOrNull("assetId"),
            currentChosen = o.optJSONObject("current") != null,
            todayTravel = o.optJSONObject("todayTravel")?.let {
                // km has no fallback and becomes NaN when absent, while cost stays null when
                // unknown.
                TodayTravel(it.optDouble("km"), it.dblOrNull("cost"),
                    it.objects("vehicles").map { v -> TodayVehicle(
                        v.optString("id"), v.optString("name"), v.optDouble("km"),
                        v.dblOrNull("kmPerL"), v.dblOrNull("pricePerL"),
                        v.dblOrNull("cost")) })
            }
        )
    }

    /** Profile-only edit. */
    suspend fun saveProfile(context: Context, vehicleId: String,
                            kind: String, fuelGrade: String, tankL: Double?,
                            aliases: List<String>, archived: Boolean,
                            serviceKm: Int? = null) {
        // Every profile field is always sent. Calling without serviceKm still puts the key with
        // JSON null, just as a null tankL does.
        ApiClient.put(context, "/api/vehicles/$vehicleId/profile", JSONObject()
            .put("kind", kind).put("fuelGrade", fuelGrade)
            .put("tankL", tankL ?: JSONObject.NULL)
            .put("aliases", JSONArray(aliases))
            .put("archived", archived)
            .put("serviceKm", serviceKm ?: JSONObject.NULL))
    }

    /** Creates a vehicle and returns its new id. */
    suspend fun create(context: Context, name: String, brand: String?, model: String?,
                       kind: String, fuelGrade: String, tankL: Double?,
                       odometer: Double?, aliases: List<String>?): String {
        // Blank brand or model strings are turned into JSON null, so "  " and null are sent the
        // same way.
        val body = JSONObject().put("name", name)
            .put("brand", brand?.ifBlank { null } ?: JSONObject.NULL)
            .put("model", model?.ifBlank { null } ?: JSONObject.NULL)
            .put("kind", kind).put("fuelGrade", fuelGrade)
            .put("tankL", tankL ?: JSONObject.NULL)
            .put("odometer", odometer ?: JSONObject.NULL)
        // Null aliases leave the key out entirely, while an empty list sends [].
        if (aliases != null) body.put("aliases", JSONArray(aliases))
        // The new id is read from the response's id field.
        return ApiClient.post(context, "/api/vehicles", body).optString("id")
    }

    /** Manual odometer reading. */
    suspend fun addReading(context: Context, vehicleId: String, km: Double) {
        // Posts one reading in km for the vehicle; readings appear later in detail().
        ApiClient.post(context, "/api/vehicles/$vehicleId/odometer", JSONObject().put("km", km))
    }

    suspend fun deleteReading(context: Context, vehicleId: String, readingId: String) {
        // readingId is one of the Reading.id values returned by detail().
        ApiClient.delete(context, "/api/vehicles/$vehicleId/odometer/$readingId")
    }

    suspend fun detail(context: Context, id: String): Detail {
        // getJSONObject throws JSONException when vehicle or stats is missing, unlike the opt
        // lookups used elsewhere, so a malformed detail fails the whole call.
        val o = ApiClient.get(context, "/api/vehicles/$id")
        return Detail(
            vehicle = vehicle(o.getJSONObject("vehicle")),
            stats = stats(o.getJSONObject("stats")),
            entries = o.objects("entries").map {
                // kind falls back to "fuel"; amount has no fallback and becomes NaN when missing.
                Entry(it.optString("id"), it.optString("day"), it.optDouble("amount"),
                      it.stringOrNull("note"), it.stringOrNull("store"),
                      it.optString("kind", "fuel"), it.optBoolean("auto"),
                      it.dblOrNull("odometer"), it.optBoolean("full"),
                      it.dblOrNull("litres"), it.dblOrNull("estLitres"),
                      it.dblOrNull("price"))
            },
            readings = o.objects("readings").map {
                // source falls back to "manual" when the reading has none.
                Reading(it.optString("id"), it.optString("at"),
                        it.optDouble("km"), it.optString("source", "manual"))
            }
        )
    }

    suspend fun setTag(context: Context, expenseId: String, assetId: String?,
                       odometer: Double? = null, litres: Double? = null,
                       fullTank: Boolean = false) {
        // All four keys are always sent. A null assetId goes as JSON null, and the default
        // fullTank of false is sent as false.
        ApiClient.put(context, "/api/expenses/$expenseId/vehicle", JSONObject()
            .put("assetId", assetId ?: JSONObject.NULL)
            .put("odometer", odometer ?: JSONObject.NULL)
            .put("litres", litres ?: JSONObject.NULL)
            .put("fullTank", fullTank))
    }

    /** Fuel price for a grade on a day; null when the server has none. */
    suspend fun price(context: Context, grade: String, day: String): Double? {
        val o = ApiClient.get(context, "/api/vehicles/price?grade=$grade&day=$day")
        // Null when there is no price object, or when its price is null or not a number.
        return o.optJSONObject("price")?.dblOrNull("price")
    }

    // -- local matching ------------------------------------------------------

    /** Which non-archived vehicle's aliases does the text name? Case, spaces,
     *  '-', '_' and '.' are ignored, and only an alias of at least 3 characters
     *  found in the text counts. Returns an id only when exactly one vehicle
     *  matches.
     */
    fun match(text: String, vehicles: List<Vehicle>): String? {
        // Case and the characters whitespace, '-', '_' and '.' are removed from both sides, so
        // "Honda Click-125" becomes "hondaclick125".
        val said = text.lowercase().replace(Regex("[\\s\\-_.]"), "")
        // Text that is empty after normalising can match nothing, so it returns null before any
        // vehicle is checked.
        if (said.isEmpty()) return null
        // singleOrNull gives null for zero or several matches. With vehicle A aliased "click" and
        // B aliased "pcx", "Click 125" returns A's id, but "click then pcx" returns null.
        return vehicles.filter { v ->
            !v.archived && v.aliases.any { a ->
                val alias = a.lowercase().replace(Regex("[\\s\\-_.]"), "")
                // Aliases shorter than 3 characters after normalising are ignored, so "ab" never
                // matches even inside "fab".
                alias.length >= 3 && said.contains(alias)
            }
        }.singleOrNull()?.id
    }

    // -- parsing -------------------------------------------------------------

    private fun vehicle(o: JSONObject) = Vehicle(
        o.optString("id"), o.optString("code"), o.optString("name"),
        o.stringOrNull("brand"), o.stringOrNull("model"),
        o.optString("kind", "motorcycle"), o.optString("fuelGrade", "gsh95"),
        o.dblOrNull("tankL"), strings(o.optJSONArray("aliases")),
        o.optBoolean("archived"), o.stringOrNull("imageUrl"),
        o.dblOrNull("kmPerL"), o.stringOrNull("method"),
        o.dblOrNull("bahtPerKm"), o.dblOrNull("costPerKm"),
        o.optDouble("km", 0.0), o.stringOrNull("kmSource"),
        o.optInt("fills"), o.optDouble("monthBaht", 0.0),
        o.optDouble("totalBaht", 0.0),
        o.optJSONObject("lastFill")?.optString("day"),
        o.optJSONObject("lastFill")?.dblOrNull("amount"),
        o.dblOrNull("odometerNow") ?: o.dblOrNull("assetOdometer"),
        o.dblOrNull("gpsFactor"),
        o.optInt("readings"),
        o.optJSONObject("service")?.let { s -> Service(
            s.optString("lastDay"), s.optDouble("kmSince", 0.0),
            s.optDouble("everyKm", 0.0), s.optDouble("dueInKm", 0.0)) },
        o.dblOrNull("serviceKm")?.toInt(),
        o.dblOrNull("serviceEveryKm")?.toInt()
    )

    /**
     * Same rules as vehicle parsing: sums default to 0.0, rates go through dblOrNull, and segments
     * and months become nested lists.
     */
    private fun stats(o: JSONObject) = Stats(
        o.optInt("fills"), o.optDouble("litres", 0.0),
        o.optDouble("fuelBaht", 0.0), o.optDouble("km", 0.0),
        o.stringOrNull("kmSource"),
        o.dblOrNull("kmPerL"), o.stringOrNull("method"),
        o.dblOrNull("bahtPerKm"), o.dblOrNull("costPerKm"),
        o.dblOrNull("avgPricePerL"),
        o.objects("segments").map {
            // km and litres have no fallback, so a missing value becomes NaN; only kmPerL is
            // mapped to null.
            Segment(it.optString("from"), it.optString("to"),
                    it.optDouble("km"), it.optString("source"),
                    it.optDouble("litres"), it.dblOrNull("kmPerL"))
        },
        o.objects("months").map {
            // Every monthly figure uses optDouble without a fallback, so a missing one becomes
            // NaN.
            Month(it.optString("month"), it.optDouble("fuel"),
                  it.optDouble("service"), it.optDouble("wash"),
                  it.optDouble("km"))
        },
        o.dblOrNull("odometerNow"),
        o.dblOrNull("gpsFactor")
    )

    /**
     * Returns null for a missing key, a JSON null, or a value optDouble cannot read as a number
     * (which yields NaN). A numeric string such as "12.5" still parses to 12.5.
     */
    private fun JSONObject.dblOrNull(key: String): Double? =
        if (!has(key) || isNull(key)) null
        else optDouble(key).let { if (it.isNaN()) null else it }

    /**
     * A null array gives an empty list, and each element is converted to a string by optString.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
}
