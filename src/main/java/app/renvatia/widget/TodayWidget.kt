/*
 * The Today home-screen widget (Glance). provideGlance reads the day's snapshot (built from the
 * server's home data, the weather and WidgetLarge.loadExtras, and kept for the owner and day by
 * WidgetSnapshot's preferences) and draws WidgetLarge's layout for the cell's size; signed out it
 * shows the clock. refreshPlayback redraws every placed instance after a playback change;
 * weatherWord names a WMO weather code for the weather row.
 */
package app.renvatia.widget

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.DayApi
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.WidgetPlayback
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** The Today widget. */
class TodayWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val owner = RenvaTiaAuth.userId(context)
        val zoneId = RenvaTiaAuth.timeZoneId(context)
        val data = owner?.let { runCatching { snapshot(context, it, zoneId) }.getOrNull() }
        val thumbs = if (owner == null || data == null) emptyList() else (0 until minOf(3, data.optInt("pictures"))).mapNotNull {
            runCatching { BitmapFactory.decodeFile(WidgetSnapshot.thumbnail(context, owner, data.optString("today"), it).path) }.getOrNull()
        }
        provideContent {
            val size = LocalSize.current
            val music by WidgetPlayback.state.collectAsState()
            val open: (String) -> androidx.glance.action.Action = { WidgetStoriesMusicOpen(context, it) }
            if (owner == null || data == null) WidgetLarge.Empty(context, owner != null, size, zoneId, open)
            else WidgetLarge.Layout(
                context, data, thumbs, music?.takeIf { it.owner == owner }, WidgetWave.shown, size, zoneId, open,
            ) { weatherWord(context, it.optInt("code", -1).takeIf { c -> c >= 0 }) }
        }
    }

    /** The owner's snapshot for today: the kept one while it is current, else fetched and kept. */
    private suspend fun snapshot(ctx: Context, owner: String, zoneId: String): JSONObject {
        val prefs = ctx.getSharedPreferences("widget_today", Context.MODE_PRIVATE)
        val zone = ZoneId.of(RenvaTiaAuth.safeZoneId(zoneId))
        val today = LocalDate.now(zone).toString()
        prefs.getString("snapshot", null)?.let { JSONObject(it) }
            ?.takeIf { WidgetSnapshot.isCurrent(it, owner, today) }?.let { return it }
        val data = JSONObject().put("owner", owner).put("today", today).put("at", System.currentTimeMillis().toString())
        runCatching {
            val day = HomeApi.days(ctx, limit = 1).firstOrNull { it.date == today }
            data.put("tallies", JSONArray(day?.tallies.orEmpty().map { JSONObject().put("kind", it.kind).put("amount", it.amount ?: JSONObject.NULL) }))
            // The day's first three pictures are kept as the thumbnails' cache files.
            val pictures = day?.entries.orEmpty().mapNotNull { it.thumbUrl }
            data.put("pictures", pictures.size)
            pictures.take(3).forEachIndexed { i, url ->
                runCatching { WidgetSnapshot.thumbnail(ctx, owner, today, i).writeBytes(ApiClient.bytes(ctx, url)) }
            }
        }
        runCatching {
            data.put("upcoming", JSONArray(HomeApi.upcoming(ctx).items.map {
                JSONObject().put("date", it.date).put("type", it.type).put("title", it.title)
            }))
        }
        var fallback: Pair<Double, Double>? = null
        runCatching {
            val w = DayApi.weather(ctx, null, null)
            fallback = w.lat to w.lng
            // The hour now in the account's zone, or the first hour listed.
            val hour = w.hours.indexOfFirst { it.endsWith("%02d:00".format(LocalTime.now(zone).hour)) }.coerceAtLeast(0)
            w.temperature.getOrNull(hour)?.let { data.put("temp", it) }
            w.weatherCode.getOrNull(hour)?.let { data.put("code", it) }
        }
        WidgetLarge.loadExtras(ctx, owner, today, fallback, data)
        prefs.edit().putString("snapshot", data.toString()).apply()
        return data
    }

    /** The condition word for a WMO code; empty when the code is missing or unknown. */
    fun weatherWord(ctx: Context, code: Int?): String = when (code) {
        0 -> ctx.getString(R.string.mobile_wxClear)
        1, 2 -> ctx.getString(R.string.mobile_wxPartly)
        3 -> ctx.getString(R.string.mobile_wxCloudy)
        45, 48 -> ctx.getString(R.string.mobile_wxFog)
        in 51..57 -> ctx.getString(R.string.mobile_wxDrizzle)
        in 61..67, in 71..77, in 80..86 -> ctx.getString(R.string.mobile_wxRain)
        in 95..99 -> ctx.getString(R.string.mobile_wxThunder)
        else -> ""
    }

    companion object {
        /** Redraws every placed Today widget, so its music pane shows the current playback. */
        suspend fun refreshPlayback(ctx: Context) {
            TodayWidget().updateAll(ctx)
        }
    }
}

/** The widget provider the launcher binds to. */
class TodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodayWidget()
}
