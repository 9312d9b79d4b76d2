/*
 * Stores the widget's daily snapshot in a private preference file, checks whether a snapshot
 * matches the current owner and day, and names its cached thumbnail files. forget clears both
 * stores and reverts placed widgets to the loading layout.
 */
package app.renvatia.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import app.renvatia.core.design.R
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate

/** The daily snapshot the widget renders from, and its thumbnail cache files. */
object WidgetSnapshot {
    private const val PREFS = "widget_today"

    /**
     * True only when the snapshot belongs to [owner] and is for [today].
     * A null or blank owner never matches.
     */
    fun isCurrent(data: JSONObject, owner: String?, today: String) =
        !owner.isNullOrBlank() &&
            data.optString("owner") == owner &&
            data.optString("today") == today

    /**
     * Clears the snapshot and the cached thumbnails, then resets any placed
     * widgets; the widget reset swallows its own failure.
     */
    fun forget(ctx: Context) {
        // apply writes asynchronously, so the clear may not be on disk when the method returns.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // listFiles may return null, and then nothing is deleted; the filter matches the names
        // thumbnail builds.
        ctx.cacheDir.listFiles()
            ?.filter { it.name.startsWith("widget_thumb_") && it.name.endsWith(".png") }
            ?.forEach { it.delete() }
        runCatching {
            val mgr = AppWidgetManager.getInstance(ctx)
            // Only widgets of TodayWidgetReceiver are reset, and none when no instance is placed.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, TodayWidgetReceiver::class.java))
            if (ids.isNotEmpty())
                mgr.updateAppWidget(ids, RemoteViews(ctx.packageName, R.layout.widget_loading))
        }
    }

    /**
     * Cache file for a widget thumbnail. The owner is hashed (SHA-256, hex), so
     * it can't escape cacheDir; the day and the index complete the name.
     */
    fun thumbnail(ctx: Context, owner: String, day: String, from: Int): File {
        // A blank owner or an index outside 0 to 2 throws IllegalArgumentException.
        require(owner.isNotBlank() && from in 0..2)
        LocalDate.parse(day)  // format gate: only a valid date reaches the file name
        // The digest becomes 64 lowercase hex characters, two per byte.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(ctx.cacheDir, "widget_thumb_${hash}_${day}_$from.png")
    }
}
