/*
 * Reads and writes a period-tracking record through ApiClient under "/api/cycle". state() fetches
 * one JSON document and maps it into the nested data classes, using intOrNull and strings to turn
 * missing or null fields into Kotlin nulls or empty lists. Each save, take, remove or delete
 * method builds its own JSON body, or none, and sends it with a single request. None of the write
 * methods return data, so a caller must call state() again to see the updated record.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Period tracking: the day log, the forecast, the pill regimen and LARC entries.
 */
object CycleApi {

    /** One forecast period. */
    data class Period(val start: String, val end: String, val days: Int)

    /**
     * Every nullable field is filled by intOrNull or stringOrNull in state(), so a missing key
     * becomes null rather than a default. onPeriod instead falls back to false through optBoolean.
     */
    data class Forecast(
        val periods: List<Period>,
        val avgCycle: Int?,
        val avgPeriod: Int?,
        val variation: Int?,
        val nextStart: String?,
        val nextEnd: String?,
        val ovulation: String?,
        val fertileFrom: String?,
        val fertileTo: String?,
        val cycleDay: Int?,
        val daysUntilNext: Int?,
        val onPeriod: Boolean,
    )

    /** One logged day. */
    data class Day(
        val day: String,
        val flow: Int,
        val pain: Int?,
        val symptoms: List<String>,
        val mood: String?,
        val note: String?,
    )

    /** Position within the current pack. */
    data class PillToday(val pos: Int, val active: Boolean, val pack: Int, val length: Int)

    /** The pill regimen. */
    data class Pill(
        val packStart: String,
        val activeDays: Int,
        val placeboDays: Int,
        val remindAt: String?,
        val today: PillToday?,
        val takenToday: Boolean,
        val taken: Set<String>,
        val streak: Int,
    )

    /**
     * saveLarc writes the same fields back. A null removed or a blank note is sent there as an
     * explicit JSON null.
     */
    data class Larc(
        val id: String,
        val kind: String,
        val started: String,
        val expires: String,
        val removed: String?,
        val note: String?,
    )

    /**
     * Only state() builds this. pill is null when the response has no "pill" object, and larc is
     * an empty-or-filled list taken from the "larc" key.
     */
    data class State(
        val today: String,
        val days: List<Day>,
        val forecast: Forecast,
        val pill: Pill?,
        val larc: List<Larc>,
        val periodReminderDays: Int,
        val larcReminderDays: Int,
    )

    /**
     * The result is null both when the key is absent and when its value is JSON null; otherwise
     * optInt coerces the value. For example, {"pain":null} gives null and {"pain":3} gives 3.
     */
    private fun intOrNull(json: JSONObject, name: String): Int? =
        if (json.isNull(name) || !json.has(name)) null else json.optInt(name)

    /**
     * A null array yields an empty list, so callers never have to check for a missing key. Each
     * element is read with optString, so elements come back as strings.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList()
        else List(array.length()) { array.optString(it) }

    /**
     * getJSONObject("forecast") throws when "forecast" is missing.
     */
    suspend fun state(context: Context): State {
        val root = ApiClient.get(context, "/api/cycle")
        val forecast = root.getJSONObject("forecast")
        // An absent "settings" is replaced by an empty object, so the optInt defaults below apply.
        // In that case periodReminderDays becomes 2 and larcReminderDays becomes 30.
        val settings = root.optJSONObject("settings") ?: JSONObject()

        return State(
            today = root.optString("today"),
            days = root.objects("days").map { d ->
                Day(
                    day = d.optString("day"),
                    flow = d.optInt("flow"),
                    pain = intOrNull(d, "pain"),
                    symptoms = strings(d.optJSONArray("symptoms")),
                    mood = d.stringOrNull("mood"),
                    note = d.stringOrNull("note"),
                )
            },
            forecast = Forecast(
                periods = forecast.objects("periods").map {
                    // Arguments are positional in start, end, days order. A missing start or end
                    // becomes "" and a missing days becomes 0, which are the opt defaults.
                    Period(it.optString("start"), it.optString("end"), it.optInt("days"))
                },
                avgCycle = intOrNull(forecast, "avgCycle"),
                avgPeriod = intOrNull(forecast, "avgPeriod"),
                variation = intOrNull(forecast, "variation"),
                nextStart = forecast.stringOrNull("nextStart"),
                nextEnd = forecast.stringOrNull("nextEnd"),
                ovulation = forecast.stringOrNull("ovulation"),
                fertileFrom = forecast.stringOrNull("fertileFrom"),
                fertileTo = forecast.stringOrNull("fertileTo"),
                cycleDay = intOrNull(forecast, "cycleDay"),
                daysUntilNext = intOrNull(forecast, "daysUntilNext"),
                onPeriod = forecast.optBoolean("onPeriod"),
            ),
            pill = root.optJSONObject("pill")?.let { p ->
                Pill(
                    packStart = p.optString("packStart"),
                    activeDays = p.optInt("activeDays"),
                    placeboDays = p.optInt("placeboDays"),
                    remindAt = p.stringOrNull("remindAt"),
                    today = p.optJSONObject("today")?.let { t ->
                        PillToday(t.optInt("pos"), t.optBoolean("active"),
                            t.optInt("pack"), t.optInt("length"))
                    },
                    takenToday = p.optBoolean("takenToday"),
                    taken = strings(p.optJSONArray("taken")).toSet(),
                    streak = p.optInt("streak"),
                )
            },
            larc = root.objects("larc").map {
                // Arguments follow the declaration order of Larc: id, kind, started, expires,
                // removed, note.
                Larc(
                    it.optString("id"), it.optString("kind"), it.optString("started"),
                    it.optString("expires"), it.stringOrNull("removed"), it.stringOrNull("note"),
                )
            },
            periodReminderDays = settings.optInt("periodReminderDays", 2),
            larcReminderDays = settings.optInt("larcReminderDays", 30),
        )
    }

    suspend fun saveDay(context: Context, day: Day) {
        // Nullable fields are written as JSONObject.NULL, so the key is always present with an
        // explicit null. A note that is empty or only whitespace, such as "  ", is also sent as
        // null.
        val body = JSONObject()
            .put("day", day.day)
            .put("flow", day.flow)
            .put("pain", day.pain ?: JSONObject.NULL)
            .put("symptoms", JSONArray(day.symptoms))
            .put("mood", day.mood ?: JSONObject.NULL)
            .put("note", day.note?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        ApiClient.post(context, "/api/cycle/day", body)
    }

    suspend fun deleteDay(context: Context, day: String) {
        // The day (yyyy-MM-dd) names the entry in the path, as deleteLarc's id does.
        ApiClient.delete(context, "/api/cycle/day/$day")
    }

    suspend fun savePill(
        context: Context, packStart: String, activeDays: Int, placeboDays: Int, remindAt: String?,
    ) {
        // All four regimen fields are sent together with PUT. A null remindAt is sent as an
        // explicit JSON null.
        val body = JSONObject()
            .put("packStart", packStart)
            .put("activeDays", activeDays)
            .put("placeboDays", placeboDays)
            .put("remindAt", remindAt ?: JSONObject.NULL)
        ApiClient.put(context, "/api/cycle/pill", body)
    }

    suspend fun removePill(context: Context) {
        // Sends a DELETE with no body to the same path savePill writes to.
        ApiClient.delete(context, "/api/cycle/pill")
    }

    suspend fun takePill(context: Context, day: String, taken: Boolean) {
        // The same call both marks and unmarks a day, depending on taken.
        ApiClient.post(context, "/api/cycle/pill/take", JSONObject().put("day", day).put("taken", taken))
    }

    /**
     * The id decides between POST and PUT, as the comment inside the method states. The body never
     * carries the id, because it only appears in the path.
     */
    suspend fun saveLarc(
        context: Context, id: String?, kind: String, started: String,
        expires: String, removed: String?, note: String?,
    ) {
        val body = JSONObject()
            .put("kind", kind)
            .put("started", started)
            .put("expires", expires)
            .put("removed", removed ?: JSONObject.NULL)
            .put("note", note?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        // A new entry is created; an existing one is replaced by id.
        if (id == null) ApiClient.post(context, "/api/cycle/larc", body)
        else ApiClient.put(context, "/api/cycle/larc/$id", body)
    }

    suspend fun deleteLarc(context: Context, id: String) {
        // The id is placed in the path as given.
        ApiClient.delete(context, "/api/cycle/larc/$id")
    }

    suspend fun saveSettings(context: Context, periodReminderDays: Int, larcReminderDays: Int) {
        // Uses PATCH, and both reminder values are always sent together.
        ApiClient.patch(
            context,
            "/api/cycle/settings",
            JSONObject().put("periodReminderDays", periodReminderDays).put("larcReminderDays", larcReminderDays),
        )
    }
}
