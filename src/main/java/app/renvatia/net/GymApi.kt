/*
 * The gym's client under /api/gym: today's planned routine, the plan (routines, the routine of each
 * weekday and single moved days), live workouts and their sets, workout history, body weight,
 * statistics, the exercise library with one-rep-max estimates, and the effort-scale setting. The
 * server works out progression targets, personal records, estimates and statistics; this side maps
 * its JSON into the data classes the gym screens read.
 */
package app.renvatia.net

import android.content.Context
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object GymApi {

    /** Categories a custom exercise may have. */
    val EXERCISE_CATEGORIES = listOf("strength", "stretching", "cardio", "plyometrics", "powerlifting", "olympic weightlifting", "strongman")

    data class Exercise(
        val ref: String,
        val name: String,
        val category: String,
        val level: String?,
        val equipment: String?,
        val art: String?,
        val images: List<String>,
        val primary: List<String>,
        val secondary: List<String>,
        val steps: List<String>,
        val custom: Boolean,
        val cardio: Boolean,
        val timed: Boolean,
        val no: Int? = null,
    )

    /** The server's next target for a routine line, and why it moved ("up", "deload", ...). */
    data class Target(val weightKg: Double?, val reps: Int?, val seconds: Int?, val reason: String?, val n: Double?)

    /** One line of a routine; [rule] null follows the routine's rule. */
    data class Item(
        val id: String? = null,
        val exercise: String,
        val sets: Int = 3,
        val repsMin: Int? = null,
        val repsMax: Int? = null,
        val seconds: Int? = null,
        val restSec: Int = 90,
        val target: Target? = null,
        val info: Exercise? = null,
        val superset: String? = null,
        val stepKg: Double? = null,
        val rule: String? = null,
    )

    data class Routine(val id: String, val name: String, val color: String, val rule: String, val items: List<Item>) {
        /** The exercises' names, in order. */
        fun exerciseLines(ctx: Context): List<String> = items.map { it.info?.name ?: it.exercise }
    }

    /** A day: its routine (the week's, or a move's), whether it was moved, and its workouts as (id, finishedAt). */
    data class Day(val routine: Routine?, val moved: Boolean, val workouts: List<Pair<String?, String?>>)

    /** [week] maps ISO weekdays (1 = Monday) to a routine id; [moves] single dates to one (null: rest). */
    data class Plan(val routines: List<Routine>, val week: Map<Int, String?>, val moves: Map<String, String?>)

    data class SetRow(
        val exercise: String, val name: String, val idx: Int, val weightKg: Double?, val reps: Int?,
        val seconds: Int?, val pr: Boolean, val warmup: Boolean,
    )

    data class Workout(
        val id: String, val name: String, val day: String, val startedAt: String, val finishedAt: String?,
        val sets: List<SetRow>, val prs: Int, val volumeKg: Double,
    )

    data class Weight(val day: String, val kg: Double)

    data class HeatDay(val day: String, val minutes: Int?)

    data class Week(val week: String, val volume: Long?, val sessions: Int)

    data class Record(val name: String, val weightKg: Double?, val reps: Double?, val seconds: Double?, val day: String)

    data class Stats(
        val today: String?, val workouts: Int, val minutes: Int, val sets: Int, val volume: Long,
        val muscles: Map<String, Double>, val heatmap: List<HeatDay>, val weeks: List<Week>, val records: List<Record>,
    )

    /** An estimated one-rep max and the set it comes from. */
    data class OneRm(val kg: Double, val fromWeight: Double, val fromReps: Int)

    data class ImportResult(val imported: Int)

    fun today(): LocalDate = LocalDate.now()

    /** An exercise picture's address (the pictures are public). */
    fun media(ref: String): Any = if (ref.startsWith("http")) ref else absoluteUrl("/gym/media/$ref")!!

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun int(o: JSONObject, k: String): Int? = if (o.isNull(k)) null else o.optInt(k)
    private fun dbl(o: JSONObject, k: String): Double? = if (o.isNull(k)) null else o.optDouble(k)
    private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else List(a.length()) { a.optString(it) }
    private fun nul(v: Any?): Any = v ?: JSONObject.NULL

    private fun exercise(o: JSONObject) = Exercise(
        o.getString("ref"), o.optString("name"), o.optString("category"), o.stringOrNull("level"),
        o.stringOrNull("equipment"), o.stringOrNull("art"), strings(o.optJSONArray("images")),
        strings(o.optJSONArray("primary")), strings(o.optJSONArray("secondary")), strings(o.optJSONArray("steps")),
        o.optBoolean("custom"), o.optBoolean("cardio"), o.optBoolean("timed"), int(o, "no"),
    )

    private fun item(o: JSONObject) = Item(
        o.stringOrNull("id"), o.getString("exercise"), o.optInt("sets", 3), int(o, "repsMin"), int(o, "repsMax"),
        int(o, "seconds"), o.optInt("restSec", 90),
        o.optJSONObject("target")?.let { Target(dbl(it, "weightKg"), int(it, "reps"), int(it, "seconds"), it.stringOrNull("reason"), dbl(it, "n")) },
        o.optJSONObject("info")?.let(::exercise), o.stringOrNull("superset"), dbl(o, "stepKg"), o.stringOrNull("rule"),
    )

    private fun routine(o: JSONObject) =
        Routine(o.getString("id"), o.optString("name"), o.optString("color"), o.optString("rule", "linear"), o.objects("items").map(::item))

    private fun setRow(o: JSONObject) = SetRow(
        o.getString("exercise"), o.optString("name"), o.optInt("idx"), dbl(o, "weightKg"), int(o, "reps"),
        int(o, "seconds"), o.optBoolean("pr"), o.optBoolean("warmup"),
    )

    private fun workout(o: JSONObject) = Workout(
        o.getString("id"), o.optString("name"), o.optString("day"), o.optString("startedAt"), o.stringOrNull("finishedAt"),
        o.objects("sets").map(::setRow), o.optInt("prs"), o.optDouble("volumeKg", 0.0),
    )

    private fun ids(o: JSONObject?): Map<String, String?> =
        o?.keys()?.asSequence()?.associateWith { o.stringOrNull(it) }.orEmpty()

    suspend fun day(ctx: Context, date: String): Day {
        val o = ApiClient.get(ctx, "/api/gym/day?date=${enc(date)}")
        return Day(o.optJSONObject("routine")?.let(::routine), o.optBoolean("moved"),
            o.objects("workouts").map { it.stringOrNull("id") to it.stringOrNull("finishedAt") })
    }

    suspend fun plan(ctx: Context): Plan {
        val o = ApiClient.get(ctx, "/api/gym/plan")
        return Plan(o.objects("routines").map(::routine),
            ids(o.optJSONObject("week")).mapKeys { it.key.toInt() }, ids(o.optJSONObject("moves")))
    }

    /** A page of finished and running workouts, newest first, and the next page's cursor. */
    suspend fun history(ctx: Context, cursor: String? = null): Pair<List<Workout>, String?> {
        val o = ApiClient.get(ctx, "/api/gym/workouts" + (cursor?.let { "?cursor=${enc(it)}" } ?: ""))
        return o.objects("workouts").map(::workout) to o.stringOrNull("next")
    }

    suspend fun workout(ctx: Context, id: String): Workout =
        workout(ApiClient.get(ctx, "/api/gym/workouts/${enc(id)}").getJSONObject("workout"))

    /** Starts a workout on [date] (a routine's, or a free one named [name]); its id. */
    suspend fun start(ctx: Context, date: String, routineId: String?, name: String?, bodyweight: Double?): String =
        ApiClient.post(ctx, "/api/gym/workouts", JSONObject().put("date", date).put("routineId", nul(routineId))
            .put("name", nul(name)).put("bodyweight", nul(bodyweight))).getJSONObject("workout").getString("id")

    /** Logs set [idx] of [exercise] (again, if it was logged); true when it is a personal record. */
    suspend fun logSet(ctx: Context, workoutId: String, exercise: String, name: String, idx: Int,
                       weightKg: Double?, reps: Int?, seconds: Int?, effort: Double?): Boolean =
        ApiClient.post(ctx, "/api/gym/workouts/${enc(workoutId)}/sets", JSONObject().put("exercise", exercise)
            .put("name", name).put("idx", idx).put("weightKg", nul(weightKg)).put("reps", nul(reps))
            .put("seconds", nul(seconds)).put("effort", nul(effort))).optBoolean("pr")

    suspend fun finishWorkout(ctx: Context, id: String) {
        ApiClient.post(ctx, "/api/gym/workouts/${enc(id)}/finish")
    }

    suspend fun discardWorkout(ctx: Context, id: String) {
        ApiClient.delete(ctx, "/api/gym/workouts/${enc(id)}")
    }

    /** The sets of the last workout of each exercise, by exercise. */
    suspend fun last(ctx: Context, exercises: List<String>): Map<String, List<SetRow>> {
        if (exercises.isEmpty()) return emptyMap()
        val o = ApiClient.get(ctx, "/api/gym/last?exercises=${enc(exercises.joinToString(","))}").getJSONObject("last")
        return o.keys().asSequence().associateWith { k -> o.getJSONObject(k).objects("sets").map(::setRow) }
    }

    /** The weigh-ins, oldest first, and the goal weight. */
    suspend fun bodyweight(ctx: Context): Pair<List<Weight>, Double?> {
        val o = ApiClient.get(ctx, "/api/gym/bodyweight")
        return o.objects("weights").map { Weight(it.getString("day"), it.getDouble("kg")) } to dbl(o, "target")
    }

    /** A weigh-in of [kg] on [date]; a non-null [goal] becomes the goal weight. */
    suspend fun setWeight(ctx: Context, date: LocalDate, kg: Double, goal: Double? = null) {
        val body = JSONObject().put("date", date.toString()).put("kg", kg)
        if (goal != null) body.put("target", goal)
        ApiClient.put(ctx, "/api/gym/bodyweight", body)
    }

    suspend fun stats(ctx: Context, range: String): Stats {
        val o = ApiClient.get(ctx, "/api/gym/stats?range=${enc(range)}")
        val m = o.optJSONObject("muscles") ?: JSONObject()
        return Stats(
            o.stringOrNull("today"), o.optInt("workouts"), o.optInt("minutes"), o.optInt("sets"), o.optLong("volume"),
            m.keys().asSequence().associateWith { m.getDouble(it) },
            o.objects("heatmap").map { HeatDay(it.getString("day"), int(it, "minutes")) },
            o.objects("weeks").map { Week(it.getString("week"), if (it.isNull("volume")) null else it.optLong("volume"), it.optInt("sessions")) },
            o.objects("records").map { Record(it.optString("name"), dbl(it, "weightKg"), dbl(it, "reps"), dbl(it, "seconds"), it.optString("day")) },
        )
    }

    /** "rpe", "rir", or null when effort is not asked. */
    suspend fun effortScale(ctx: Context): String? = ApiClient.get(ctx, "/api/gym/settings").stringOrNull("effortScale")

    suspend fun putEffortScale(ctx: Context, scale: String?) {
        ApiClient.patch(ctx, "/api/gym/settings", JSONObject().put("effortScale", nul(scale)))
    }

    /** A page of the library matching [q] and [muscle], and the next page's number. */
    suspend fun exercises(ctx: Context, q: String, muscle: String?, page: Int? = null): Pair<List<Exercise>, Int?> {
        val o = ApiClient.get(ctx, "/api/gym/exercises?q=${enc(q)}" + (muscle?.let { "&muscle=${enc(it)}" } ?: "") + (page?.let { "&page=$it" } ?: ""))
        return o.objects("exercises").map(::exercise) to int(o, "next")
    }

    /** The library's first page. */
    suspend fun exercises(ctx: Context): List<Exercise> = exercises(ctx, "", null).first

    suspend fun createCustomExercise(ctx: Context, name: String, category: String, primary: String?): Exercise =
        exercise(ApiClient.post(ctx, "/api/gym/exercises", JSONObject().put("name", name).put("category", category)
            .put("primary", nul(primary))).getJSONObject("exercise"))

    /** Adds up to [count] exercises of the free exercise set to the library. */
    suspend fun importFreeExercises(ctx: Context, count: Int): ImportResult =
        ImportResult(ApiClient.post(ctx, "/api/gym/exercises/import", JSONObject().put("count", count)).optInt("imported"))

    /** The best estimate from the logged sets of [ref] and its history by day; null before any set. */
    suspend fun oneRm(ctx: Context, ref: String): Pair<OneRm, List<Pair<String, Double>>>? {
        val o = ApiClient.get(ctx, "/api/gym/exercises/${enc(ref)}/one-rm")
        val best = o.optJSONObject("oneRm") ?: return null
        return OneRm(best.getDouble("kg"), best.getDouble("fromWeight"), best.getInt("fromReps")) to
            o.objects("history").map { it.getString("day") to it.getDouble("kg") }
    }

    suspend fun setDayRoutine(ctx: Context, day: Int, routineId: String?) {
        ApiClient.put(ctx, "/api/gym/week/$day", JSONObject().put("routineId", nul(routineId)))
    }

    /** Gives [date] its own routine (null: a rest day), or hands it back to the week's plan. */
    suspend fun moveDay(ctx: Context, date: LocalDate, routineId: String?, backToWeek: Boolean) {
        if (backToWeek) ApiClient.delete(ctx, "/api/gym/moves/$date")
        else ApiClient.put(ctx, "/api/gym/moves/$date", JSONObject().put("routineId", nul(routineId)))
    }

    suspend fun saveRoutine(ctx: Context, id: String?, name: String, color: String, rule: String, items: List<Item>) {
        val body = JSONObject().put("name", name).put("color", color).put("rule", rule).put("items", JSONArray(items.map {
            JSONObject().put("exercise", it.exercise).put("sets", it.sets).put("repsMin", nul(it.repsMin))
                .put("repsMax", nul(it.repsMax)).put("seconds", nul(it.seconds)).put("restSec", it.restSec)
                .put("superset", nul(it.superset)).put("stepKg", nul(it.stepKg)).put("rule", nul(it.rule))
        }))
        if (id == null) ApiClient.post(ctx, "/api/gym/routines", body) else ApiClient.put(ctx, "/api/gym/routines/${enc(id)}", body)
    }

    suspend fun deleteRoutine(ctx: Context, id: String) {
        ApiClient.delete(ctx, "/api/gym/routines/${enc(id)}")
    }
}
