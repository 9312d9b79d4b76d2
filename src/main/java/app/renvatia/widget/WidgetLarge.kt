/*
 * Builds the large home-screen widget with Glance and gathers the extra data it shows. Layout asks
 * tabletWidgetLayout for a plan based on the cell size and font scale. With a plan it draws a day
 * column, a route map pane and a music pane, either side by side or stacked; without one it falls
 * back to Compact, a clock-first view. loadExtras runs before rendering and adds a "songs" array,
 * "routeKm" and a "map" flag to the same JSONObject. It also writes the route picture to the file
 * mapFile names, which Layout then decodes.
 */
package app.renvatia.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.alarm.AlarmStore
import app.renvatia.core.design.R
import app.renvatia.map.MapboxConfig
import app.renvatia.net.GpsApi
import app.renvatia.net.MusicApi
import app.renvatia.player.WidgetPlayback
import app.renvatia.ui.Txt
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object WidgetLarge {

    /**
     * One client, built on first use, serves every map request made by loadExtras.
     */
    private val http by lazy { OkHttpClient() }

    /**
     * When set, this overrides the package-name check in tablet, so tests can force either layout
     * path.
     */
    @VisibleForTesting
    internal var tabletOverride: Boolean? = null

    /**
     * The large widget is wanted exactly when tablet holds.
     */
    fun wanted(ctx: Context): Boolean = tablet(ctx)

    /**
     * A non-null tabletOverride wins; otherwise the build counts as a tablet when its package name
     * ends with ".tablet".
     */
    private fun tablet(context: Context): Boolean = tabletOverride ?: context.packageName.endsWith(".tablet")

    /**
     * Always false off a tablet. On a tablet it is true when tabletWidgetLayout finds a plan, or
     * the cell is narrower than 280dp or shorter than 120dp, or the font scale is above 1. For
     * example, a 300×150dp cell at scale 1 with no plan returns false.
     */
    fun fits(ctx: Context, size: DpSize): Boolean =
        tablet(ctx) && (
            tabletWidgetLayout(size, ctx.resources.configuration.fontScale) != null ||
                size.width < 280.dp || size.height < 120.dp ||
                ctx.resources.configuration.fontScale > 1f
            )

    /**
     * Clock-only view that hides the waveform, then shows the current time in the given zone;
     * tapping it opens "home".
     */
    @Composable
    fun Empty(ctx: Context, signedIn: Boolean, size: DpSize, zoneId: String, open: (String) -> Action) {
        // SideEffect runs after each successful composition, so the wave is hidden whenever this
        // view is the one shown.
        SideEffect { WidgetWave.hidden() }
        // Scales below 1 are raised to 1, so the divisors never drop below 3.2 and 1.4 and the
        // clock never grows past its size at normal scale.
        val fontScale = ctx.resources.configuration.fontScale.coerceAtLeast(1f)
        // Largest clock size that still fits the cell, capped at 34sp.
        val clockSize = min(
            34f,
            min((size.width.value - 20f) / (3.2f * fontScale), (size.height.value - 16f) / (1.4f * fontScale))
        )
        Column(GlanceModifier.fillMaxSize().padding(8.dp)) {
            // ZoneId.of throws on an unknown or malformed id, so the device zone is used instead.
            val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
            Text(
                LocalTime.now(zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())),
                GlanceModifier.clickable(open("home")),
                TextStyle(color = WidgetTheme.color { it.ink }, fontSize = clockSize.sp, fontWeight = FontWeight.Bold),
                maxLines = 1
            )
        }
    }

    /**
     * Renders the full widget. The plan decides sizing: null sends rendering to Compact, its scale
     * multiplies every text size, dayHeight fixes the day block when stacked, and songCount caps
     * the music list. The local composables below share the colours, styles and decoded map
     * computed here.
     */
    @Composable
    fun Layout(
        ctx: Context, data: JSONObject, thumbs: List<Bitmap>,
        music: WidgetPlayback.Snapshot?, wave: WidgetWave.Shown, size: DpSize,
        zoneId: String, open: (String) -> Action, weather: (JSONObject) -> String
    ) {
        val fontScale = ctx.resources.configuration.fontScale.coerceAtLeast(1f)
        val plan = tabletWidgetLayout(size, fontScale)
        // No plan means the cell cannot hold the three panes.
        if (plan == null) {
            Compact(ctx, data, thumbs, music, size, zoneId, open)
            return
        }

        val ink = WidgetTheme.color { it.ink }
        val muted = WidgetTheme.color { it.muted }
        val accent = WidgetTheme.color { it.accent }
        val hair = WidgetTheme.color { it.hair }
        val panel = WidgetTheme.color { it.panel }
        val locale = Locale.getDefault()
        // The calendar date in the widget's zone decides which upcoming items still count and how
        // they are labelled.
        val today = LocalDate.now(runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault()))
        // k scales text and thumbnails together; with k = 1.2 a thumbnail is 52.8dp.
        val k = plan.scale
        val small = TextStyle(color = muted, fontSize = Txt.xs.fontSize.scaled(k))
        val body = TextStyle(color = ink, fontSize = Txt.sm.fontSize.scaled(k))
        val bold = TextStyle(color = ink, fontSize = Txt.sm.fontSize.scaled(k), fontWeight = FontWeight.Bold)
        val big = TextStyle(color = ink, fontSize = Txt.h2.fontSize.scaled(k), fontWeight = FontWeight.Bold)
        val owner = data.optString("owner")
        val day = data.optString("today")
        val at = data.optString("at")
        // The route picture is only decoded again when the day, owner or stamp changes.
        val map = remember(owner, day, at, data.optBoolean("map")) {
            // loadExtras sets the flag only after the PNG was written. RGB_565 uses two bytes per
            // pixel, and any failure leaves map null so MapPane shows its text label instead.
            if (data.optBoolean("map")) {
                runCatching {
                    BitmapFactory.decodeFile(
                        mapFile(ctx, owner, data.optString("today")).path,
                        BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
                    )
                }.getOrNull()
            } else null
        }
        val gap = 12.dp

        // Left or top block: date heading, weather, place and next alarm, the tally row,
        // thumbnails, and up to two upcoming entries.
        @Composable
        fun Day(modifier: GlanceModifier) {
            Column(modifier) {
                // Returns null when the tally is missing or its amount is absent or JSON null; the
                // row then shows a dash.
                fun amount(tally: JSONObject?): String? =
                    tally?.takeUnless { it.isNull("amount") }?.optString("amount")

                // Returns the first tally of the given kind, so when kinds repeat, each duplicate
                // column shows the first one's amount.
                fun tally(tallies: JSONArray, kind: String): JSONObject? =
                    (0 until tallies.length()).map { tallies.getJSONObject(it) }
                        .firstOrNull { it.optString("kind") == kind }

                // Tapping the heading opens that day's calendar page, keyed by the ISO date.
                Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Vertical.CenterVertically) {
                    Text(
                        "${today.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, locale)} ${today.dayOfMonth}",
                        GlanceModifier.defaultWeight().clickable(open("calendar:day:$today")),
                        bold, maxLines = 1
                    )
                }
                // The weather row appears only when "temp" is present and not JSON null; optInt
                // shows it as a whole number.
                if (!data.isNull("temp")) {
                    Row(
                        GlanceModifier.fillMaxWidth().padding(top = 6.dp).clickable(open("home:weather")),
                        verticalAlignment = Alignment.Vertical.CenterVertically
                    ) {
                        Text("${data.optInt("temp")}°", style = big, maxLines = 1)
                        Spacer(GlanceModifier.width(8.dp))
                        Text(weather(data), style = body, maxLines = 1)
                    }
                }
                // A blank place counts as none, so this row is skipped when there is neither a
                // place nor a set alarm.
                val place = data.optString("place").takeUnless { it.isBlank() }
                val alarm = AlarmStore.next(ctx)
                if (place != null || alarm != null) {
                    Row(
                        GlanceModifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.Vertical.CenterVertically
                    ) {
                        if (place != null) {
                            Text(place, GlanceModifier.defaultWeight(), small, maxLines = 1)
                        }
                        // The alarm icon and ring time in the accent colour; within a day the
                        // time alone tells when, so the weekday is left out.
                        if (alarm != null) {
                            DayAlarm(ctx, k, accent, alarm.second - System.currentTimeMillis() < 86_400_000L,
                                java.time.Instant.ofEpochMilli(alarm.second).atZone(app.renvatia.alarm.Alarm.zone()), locale, bold)(this)
                        }
                    }
                }
                Spacer(GlanceModifier.height(8.dp))
                // Each tally gets an equal-width column; a missing "tallies" array gives an empty
                // row.
                val tallies = data.optJSONArray("tallies") ?: JSONArray()
                Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Vertical.CenterVertically) {
                    for (i in 0 until tallies.length()) {
                        val kind = tallies.getJSONObject(i).optString("kind")
                        Column(GlanceModifier.defaultWeight()) {
                            Text(amount(tally(tallies, kind)) ?: "–", style = bold, maxLines = 1)
                            Text(kind, style = small, maxLines = 1)
                        }
                    }
                }
                // The weighted spacer pushes the thumbnails and upcoming items to the bottom of
                // the block.
                Spacer(GlanceModifier.defaultWeight())
                Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Vertical.CenterVertically) {
                    // Each thumbnail is (k × 44)dp square, and that size includes its 4dp right
                    // padding.
                    for (thumb in thumbs) {
                        Image(ImageProvider(thumb), null, GlanceModifier.size((k * 44f).dp).padding(end = 4.dp))
                    }
                }
                // Items whose date fails to parse or lies before today are dropped. Two are shown
                // only when the block is tall enough: with k = 1 and font scale 1, a dayHeight of
                // 300 (at least 260) allows two, while 240 allows one. The second parse cannot
                // fail because the filter already parsed the same string.
                val upcoming = data.optJSONArray("upcoming") ?: JSONArray()
                (0 until upcoming.length()).map { upcoming.getJSONObject(it) }
                    .filter { runCatching { !LocalDate.parse(it.optString("date")).isBefore(today) }.getOrDefault(false) }
                    .take(if (plan.dayHeight >= k * 260f * fontScale) 2 else 1)
                    .forEach { item ->
                        val date = LocalDate.parse(item.optString("date"))
                        // The distance in days picks the label: 0 gives today, 1 tomorrow, and
                        // anything later the short weekday and day of month, such as "Fri 14".
                        val label = when (ChronoUnit.DAYS.between(today, date).toInt()) {
                            0 -> ctx.getString(R.string.common_today)
                            1 -> ctx.getString(R.string.home_tomorrow)
                            else -> "${date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)} ${date.dayOfMonth}"
                        }
                        // Cycle forecast entries use a fixed localized title instead of their own.
                        val title = if (item.optString("type") == "cycle") {
                            ctx.getString(R.string.mobile_cycForecast)
                        } else {
                            item.optString("title")
                        }
                        Row(
                            GlanceModifier.fillMaxWidth().padding(top = 3.dp)
                                .clickable(open("calendar:day:" + item.optString("date")))
                        ) {
                            Text(
                                label,
                                style = TextStyle(color = accent, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Bold),
                                maxLines = 1
                            )
                            Spacer(GlanceModifier.width(6.dp))
                            Text(title, style = small, maxLines = 1)
                        }
                    }
            }
        }

        // Route card that opens "gps". It shows the cached picture scaled to fit, or the centred
        // route label when no picture loaded, with a distance chip pinned bottom-left.
        @Composable
        fun MapPane(modifier: GlanceModifier) {
            Box(
                modifier.cornerRadius(if (WidgetTheme.flat) 4.dp else 14.dp).background(panel).clickable(open("gps")),
                contentAlignment = Alignment.BottomStart
            ) {
                if (map != null) {
                    Image(
                        ImageProvider(map), ctx.getString(R.string.mobile_widgetRouteToday),
                        GlanceModifier.fillMaxSize(), contentScale = ContentScale.Fit
                    )
                } else {
                    Box(GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(ctx.getString(R.string.mobile_widgetRouteToday), style = small, maxLines = 1)
                    }
                }
                Row(
                    GlanceModifier.padding(8.dp).cornerRadius(if (WidgetTheme.flat) 4.dp else 8.dp).background(panel)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // routeKm exists only when the track had at least two points. Without it, NaN
                    // makes the chip repeat the label; otherwise it shows one decimal, such as
                    // "3.4 km".
                    val km = data.optDouble("routeKm", Double.NaN)
                    Text(
                        if (km.isNaN()) ctx.getString(R.string.mobile_widgetRouteToday)
                        else String.format(Locale.getDefault(), "%.1f km", km),
                        style = small, maxLines = 1
                    )
                }
            }
        }

        // The now-playing header appears only with a snapshot. The list then shows as many songs
        // as plan.songCount allows for that case, never more than were loaded.
        @Composable
        fun MusicList(modifier: GlanceModifier) {
            Column(modifier) {
                if (music != null) {
                    // Header height grows with the text: k = 1 and font scale 1.3 give 24 × 1.3 +
                    // 40 = 71.2dp.
                    Box(GlanceModifier.fillMaxWidth().height((k * 24f * fontScale + 40f).dp)) {
                        Text(music.title, GlanceModifier.clickable(open("play")), bold, maxLines = 1)
                    }
                }
                if (music != null) {
                    Box(GlanceModifier.fillMaxWidth().height(1.dp).background(hair)) {}
                    Spacer(GlanceModifier.height(4.dp))
                }
                Text(
                    ctx.getString(R.string.mobile_widgetRecentSongs),
                    GlanceModifier.clickable(open("play")),
                    TextStyle(color = accent, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Bold),
                    maxLines = 1
                )
                val songs = data.optJSONArray("songs") ?: JSONArray()
                for (index in 0 until min(songs.length(), plan.songCount(music != null, fontScale))) {
                    val song = songs.getJSONObject(index)
                    // The row whose id matches the playing track is drawn bold in the accent
                    // colour.
                    val current = music?.id == song.optString("id")
                    // Taps run WidgetSongAction with the owner and the row's position in "songs",
                    // which loadExtras ordered newest first.
                    Row(
                        GlanceModifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp).clickable(
                            actionRunCallback<WidgetSongAction>(
                                actionParametersOf(WidgetSongAction.owner to owner, WidgetSongAction.index to index)
                            )
                        ),
                        verticalAlignment = Alignment.Vertical.CenterVertically
                    ) {
                        Column(GlanceModifier.defaultWeight()) {
                            Text(
                                song.optString("title"),
                                style = if (current) TextStyle(color = accent, fontSize = Txt.sm.fontSize.scaled(k), fontWeight = FontWeight.Bold) else body,
                                maxLines = 1
                            )
                            // The artist line is omitted when loadExtras stored JSON null for it.
                            if (!song.isNull("artist")) {
                                Text(song.optString("artist"), style = small, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }

        // Wraps the list in the rounded panel; in the flat theme the corners shrink to 4dp.
        @Composable
        fun MusicPane(modifier: GlanceModifier) {
            MusicList(modifier.cornerRadius(if (WidgetTheme.flat) 4.dp else 14.dp).background(panel).padding(10.dp))
        }

        // Side by side, the day takes half the width and the map and music share the other half
        // vertically. Otherwise the day gets a fixed dayHeight on top, and the map and music split
        // the remaining height side by side.
        if (plan.sideBySide) {
            Row(GlanceModifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp)) {
                Day(GlanceModifier.defaultWeight().fillMaxHeight())
                Spacer(GlanceModifier.width(gap))
                Column(GlanceModifier.defaultWeight().fillMaxHeight()) {
                    MapPane(GlanceModifier.fillMaxWidth().defaultWeight())
                    Spacer(GlanceModifier.height(gap))
                    MusicPane(GlanceModifier.fillMaxWidth().defaultWeight())
                }
            }
        } else {
            Column(GlanceModifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp)) {
                Day(GlanceModifier.fillMaxWidth().height(plan.dayHeight.dp))
                Spacer(GlanceModifier.height(gap))
                Row(GlanceModifier.fillMaxWidth().defaultWeight()) {
                    MapPane(GlanceModifier.defaultWeight().fillMaxHeight())
                    Spacer(GlanceModifier.width(gap))
                    MusicPane(GlanceModifier.defaultWeight().fillMaxHeight())
                }
            }
        }
    }

    /**
     * Fallback for cells without a plan: a clock sized to the cell, the place when room remains,
     * and the playing title pinned at the bottom when it fits.
     */
    @Composable
    private fun Compact(
        ctx: Context, data: JSONObject, thumbs: List<Bitmap>,
        music: WidgetPlayback.Snapshot?, size: DpSize,
        zoneId: String, open: (String) -> Action
    ) {
        SideEffect { WidgetWave.hidden() }
        val fontScale = ctx.resources.configuration.fontScale.coerceAtLeast(1f)
        // Example: a 200×120dp cell at font scale 1 gives min(180 / 3.2, 104 / 1.4) = min(56.25,
        // 74.3) = 56.25, capped to 34sp.
        val clockSize = min(
            34f,
            min((size.width.value - 20f) / (3.2f * fontScale), (size.height.value - 16f) / (fontScale * 1.4f))
        )
        val ink = WidgetTheme.color { it.ink }
        val small = WidgetTheme.color { it.small }
        val caption = TextStyle(color = small, fontSize = Txt.xs.fontSize)
        val bold = TextStyle(color = ink, fontSize = Txt.sm.fontSize, fontWeight = FontWeight.Bold)
        // Music needs 180dp of width and 56dp below the clock. In that 120dp cell the clock takes
        // 34 × 1.4 = 47.6dp, and 120 ≥ 103.6, so the title row is shown.
        val withMusic = music != null && size.width >= 180.dp &&
            size.height.value >= clockSize * fontScale * 1.4f + 56f
        // Height left under the clock (and the player row, when shown).
        var room = size.height.value - 16f - clockSize * fontScale * 1.4f - (if (withMusic) 40f else 0f)

        Column(GlanceModifier.fillMaxSize().padding(8.dp)) {
            val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
            Text(
                LocalTime.now(zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())),
                GlanceModifier.clickable(open("home")),
                TextStyle(color = ink, fontSize = clockSize.sp, fontWeight = FontWeight.Bold),
                maxLines = 1
            )
            val place = data.optString("place")
            // The place needs 18dp per unit of font scale. In the example, room is 120 − 16 − 47.6
            // − 40 = 16.4, so the place is left out.
            if (place.isNotBlank() && room >= 18f * fontScale) {
                Text(place, style = caption, maxLines = 1)
                room -= 18f * fontScale
            }
            // The spacer pushes the 40dp title row to the bottom; the second null check lets the
            // compiler treat music as non-null.
            if (withMusic && music != null) {
                Spacer(GlanceModifier.defaultWeight())
                Text(music.title, GlanceModifier.fillMaxWidth().height(40.dp).clickable(open("play")), bold, maxLines = 1)
            }
        }
    }

    /** Fetches the recent songs and today's route picture into [data]; each part fails on its own. */
    suspend fun loadExtras(ctx: Context, owner: String, day: String, fallback: Pair<Double, Double>?, data: JSONObject) {
        // Keeps library tracks not shared from someone else, newest first, at most six. Absent
        // optional fields become JSON null so that readers can test them with isNull.
        runCatching {
            val songs = MusicApi.library(ctx).tracks
                .filter { it.sharedFrom == null }
                .sortedByDescending { it.addedAt }
                .take(6)
                .map { track ->
                    JSONObject().put("id", track.id).put("title", track.title)
                        .put("artist", track.artist ?: JSONObject.NULL)
                        .put("url", track.audioUrl)
                        .put("album", track.album ?: JSONObject.NULL)
                        .put("cover", track.coverUrl ?: JSONObject.NULL)
                }
            data.put("songs", JSONArray(songs))
        }
        // A failed or empty track leaves no points. The last point, or the fallback pair when
        // there is none, centres the map. With no position or a blank token, this part ends before
        // any network call.
        runCatching {
            val track = GpsApi.track(ctx, day).getOrNull()
            val points = (track?.points ?: emptyList()).map { Pair(it.lat, it.lng) }
            // Sum of the haversine leg lengths; a single point gives 0, which is not stored.
            val km = points.zipWithNext().sumOf { (a, b) -> metres(a, b) } / 1000.0
            if (points.size >= 2) data.put("routeKm", km)
            val last = points.lastOrNull() ?: fallback
            val token = MapboxConfig.TOKEN
            if (last == null || token.isBlank()) return@runCatching
            val dark = WidgetTheme.current.isDark
            val mapStyle = if (dark) "dark-v11" else "streets-v12"
            val line = if (dark) 0xFF00FF00.toInt() else 0xFFFF6600.toInt()
            // At most 400 points go onto the picture. A lone position becomes a one-point path so
            // the projection below still has values.
            val path = if (points.size >= 2) simplify(points, 0.0001, 400) else listOf(last)

            // Web Mercator, normalised to 0..1.
            fun mx(lng: Double): Double = (lng + 180.0) / 360.0
            // Latitude is clamped to ±85° because Mercator y runs to infinity at the poles.
            // Latitude 0 maps to 0.5, and values shrink toward 0 going north.
            fun my(lat: Double): Double {
                val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
                return (1 - ln(1 / cos(r) + tan(r)) / PI) / 2
            }

            val xs = path.map { mx(it.second) }
            val ys = path.map { my(it.first) }
            // Centre of the path's bounding box, in normalised Mercator units.
            val cx = (xs.min() + xs.max()) / 2
            val cy = (ys.min() + ys.max()) / 2
            // Leaves 28px of margin on each side of the 480×360 image.
            val pad = 28.0 * 2
            // Normalised units per available pixel, taking whichever axis needs more.
            val span = max((xs.max() - xs.min()) / (480 - pad), (ys.max() - ys.min()) / (360 - pad))
            // At zoom z the whole world is 512 × 2^z pixels, so z is chosen to make that equal
            // 1/span. For example, span = 1/(512 × 2^14) gives 14. A single point has zero span
            // and also gets 14; other results are clamped to 2..16.
            val zoom = if (span <= 0.0) 14.0 else (ln(1.0 / (span * 512.0)) / ln(2.0)).coerceIn(2.0, 16.0)
            val world = 2.0.pow(zoom) * 512.0
            // The centre goes back to degrees: longitude by the linear inverse, latitude by the
            // inverse Mercator atan(sinh). Locale.ROOT keeps decimal points whatever the device
            // locale.
            val url = "https://api.mapbox.com/styles/v1/mapbox/$mapStyle/static/" +
                String.format(
                    Locale.ROOT, "%.5f,%.5f,%.2f",
                    360.0 * cx - 180.0, Math.toDegrees(atan(sinh((1 - 2 * cy) * PI))), zoom
                ) +
                "/480x360?access_token=$token"
            // The blocking call runs on the IO dispatcher. A non-success response or an
            // undecodable body yields null and ends this part without setting "map".
            val base = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) BitmapFactory.decodeStream(response.body!!.byteStream()) else null
                }
            } ?: return@runCatching
            // A Canvas can only draw into a mutable bitmap, so the decoded image is copied.
            val bitmap = base.copy(Bitmap.Config.ARGB_8888, true)

            // Projects path point i into pixels from the image centre, using the same world size
            // as the requested zoom.
            fun px(i: Int): Pair<Float, Float> = Pair(
                (bitmap.width / 2.0 + (xs[i] - cx) * world).toFloat(),
                (bitmap.height / 2.0 + (ys[i] - cy) * world).toFloat()
            )

            val canvas = Canvas(bitmap)
            if (path.size >= 2) {
                val trace = Path()
                val (x0, y0) = px(0)
                trace.moveTo(x0, y0)
                for (i in 1 until path.size) {
                    val (x, y) = px(i)
                    trace.lineTo(x, y)
                }
                canvas.drawPath(trace, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = line
                    strokeWidth = 4f
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                    strokeCap = Paint.Cap.ROUND
                })
            }
            // The last point is marked with a red dot whether or not a line was drawn.
            val (x, y) = px(path.size - 1)
            canvas.drawCircle(x, y, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF0000.toInt() })
            // The PNG is written to mapFile's path first; only then is the flag set that Layout
            // checks before decoding.
            FileOutputStream(mapFile(ctx, owner, day)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
            data.put("map", true)
        }
    }

    /** Where a day's route picture is cached; the owner is hashed so it never appears in the file name. */
    fun mapFile(ctx: Context, owner: String, day: String): File {
        // SHA-256 of the UTF-8 owner, as 64 lowercase hex characters. The same owner and day
        // always give the same file, so a later call overwrites it.
        val hash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(ctx.cacheDir, "widget_thumb_${hash}_${day}_map.png")
    }

    /** Great-circle distance in metres (haversine). */
    private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        // Points are (latitude, longitude) pairs in degrees.
        val dLat = Math.toRadians(b.first - a.first)
        val dLng = Math.toRadians(b.second - a.second)
        val sLat = sin(dLat / 2)
        val sLng = sin(dLng / 2)
        // h is the haversine of the central angle between the two points.
        val h = sLng * sLng * (cos(Math.toRadians(b.first)) * cos(Math.toRadians(a.first))) + sLat * sLat
        // The central angle is scaled by twice 6.371E06, the mean Earth radius in metres.
        return asin(sqrt(h)) * (2 * 6.371E06)
    }

    /** Encoded polyline, five decimal places. */
    private fun polyline(points: List<Pair<Double, Double>>): String {
        // Coordinates are rounded to 1e-5 degrees, and each value is written as the difference
        // from the previous point, starting from zero.
        val builder = StringBuilder()

        // Shifting left and inverting negatives folds the sign into the lowest bit, so −1 becomes
        // 1 and 1 becomes 2. The value is then written five bits at a time, lowest first, each
        // chunk offset by 63, with 0x20 set when another chunk follows.
        fun put(value: Long) {
            var v = value shl 1
            if (value < 0L) v = v.inv()
            while (v >= 0x20L) {
                builder.append((((v and 0x1fL).toInt() or 0x20) + 63).toChar())
                v = v shr 5
            }
            builder.append((v + 63).toInt().toChar())
        }

        var lastLat = 0L
        var lastLng = 0L
        for ((lat, lng) in points) {
            val la = Math.round(lat * 100000.0)
            val ln = Math.round(lng * 100000.0)
            put(la - lastLat)
            put(ln - lastLng)
            lastLat = la
            lastLng = ln
        }
        return builder.toString()
    }

    /** Ramer–Douglas–Peucker, loosened until at most [limit] points remain. */
    private fun simplify(points: List<Pair<Double, Double>>, tolerance: Double, limit: Int): List<Pair<Double, Double>> {
        // Keeps the endpoints. If the point farthest from the line between them lies beyond
        // epsilon, it splits there and recurses on both halves.
        fun rdp(list: List<Pair<Double, Double>>, epsilon: Double): List<Pair<Double, Double>> {
            if (list.size < 3) return list
            val a = list.first()
            val b = list.last()
            var worst = 0.0
            var index = 0
            for (i in 1 until list.size - 1) {
                val (lat, lng) = list[i]
                // Perpendicular distance, in degree units, from the point to the line through a
                // and b. The floor on the denominator avoids dividing by zero when a and b
                // coincide.
                val d = abs((a.first - lat) * (b.second - a.second) - (b.first - a.first) * (a.second - lng)) /
                    hypot(b.second - a.second, b.first - a.first).coerceAtLeast(1e-12)
                if (d > worst) {
                    index = i
                    worst = d
                }
            }
            return if (worst > epsilon) {
                // The split point ends the left half and starts the right, so dropLast removes its
                // duplicate.
                rdp(list.subList(0, index + 1), epsilon).dropLast(1) + rdp(list.subList(index, list.size), epsilon)
            } else {
                listOf(a, b)
            }
        }

        // The tolerance doubles until the result fits: 0.0001, then 0.0002, 0.0004 and so on. Once
        // epsilon exceeds every deviation, rdp returns just the two endpoints, so the loop always
        // ends.
        var epsilon = tolerance
        var out = rdp(points, epsilon)
        while (out.size > limit) {
            epsilon *= 2
            out = rdp(points, epsilon)
        }
        return out
    }
}
