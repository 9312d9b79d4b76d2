/*
 * Keeps the user's alarms as one JSON array in private preferences and publishes them as a flow.
 * Every write calls onChanged, which the application points at AlarmScheduler.scheduleNext, so the
 * system alarm always follows the list. next picks the alarm that fires soonest.
 */
package app.renvatia.alarm

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/** The stored alarms, their change hook and the next one to ring. */
object AlarmStore {
    private const val PREFS = "alarms"
    private const val KEY = "list"

    /** Called with the application context after every change to the list. */
    @Volatile
    var onChanged: ((Context) -> Unit)? = null

    private val mutable = MutableStateFlow<List<Alarm>>(emptyList())
    @Volatile
    private var loaded = false

    /** The alarms, read from preferences on first use. */
    fun flow(ctx: Context): StateFlow<List<Alarm>> {
        list(ctx)
        return mutable
    }

    /** The alarms in creation order. An unreadable entry is skipped. */
    @Synchronized
    fun list(ctx: Context): List<Alarm> {
        if (!loaded) {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            val array = runCatching { JSONArray(raw ?: "[]") }.getOrDefault(JSONArray())
            mutable.value = (0 until array.length()).mapNotNull { i ->
                runCatching { Alarm.fromJson(array.getJSONObject(i)) }.getOrNull()
            }
            loaded = true
        }
        return mutable.value
    }

    /** Adds or replaces an alarm by id; id 0 means new and gets the next free id. */
    fun put(ctx: Context, alarm: Alarm): Alarm {
        val saved = synchronized(this) {
            val all = list(ctx)
            val item = if (alarm.id == 0) alarm.copy(id = (all.maxOfOrNull { it.id } ?: 0) + 1) else alarm
            val index = all.indexOfFirst { it.id == item.id }
            write(ctx, if (index < 0) all + item else all.toMutableList().also { it[index] = item })
            item
        }
        onChanged?.invoke(ctx.applicationContext)
        return saved
    }

    /** Removes the alarm with [id]; an unknown id changes nothing but still reschedules. */
    fun delete(ctx: Context, id: Int) {
        synchronized(this) { write(ctx, list(ctx).filter { it.id != id }) }
        onChanged?.invoke(ctx.applicationContext)
    }

    /** The alarm that fires soonest and its trigger time in epoch millis, or null when none will. */
    fun next(ctx: Context): Pair<Alarm, Long>? {
        val now = ZonedDateTime.now(Alarm.zone())
        return list(ctx).mapNotNull { a -> a.nextTrigger(now)?.let { a to it } }.minByOrNull { it.second }
    }

    /** Whether the system lets this app set exact alarms; always true before API 31. */
    fun canScheduleExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    private fun write(ctx: Context, alarms: List<Alarm>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(alarms.map { it.toJson() }).toString()).apply()
        mutable.value = alarms
    }
}
