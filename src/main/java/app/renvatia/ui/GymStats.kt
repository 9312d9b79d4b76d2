/*
 * Builds the gym statistics screen: GymStatsPage loads stats for the chosen range from GymApi and
 * passes each part of the result to a drawing composable. The muscle loads go to BodyMap, which
 * spreads them over body-map parts through MUSCLE_PARTS. Daily minutes go to GymHeatmap and weekly
 * volumes to GymWeeks. muscleLabel names the groups that have no load. The selected range and body
 * shape are kept in the "gym" shared preferences, so they survive restarts, and the fetch runs
 * again when either the range or the shared data version changes.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.CancellationException

// Exercise muscle groups mapped onto the body-map parts they light up.
val MUSCLE_PARTS: Map<String, List<String>> = mapOf(
    "abdominals" to listOf("abs", "obliques", "serratus"),
    "abductors" to listOf("gluteal", "hipFlexors"),
    "adductors" to listOf("adductors"),
    "biceps" to listOf("biceps"),
    "calves" to listOf("calves", "tibialis"),
    "chest" to listOf("chest"),
    "forearms" to listOf("forearm"),
    "glutes" to listOf("gluteal"),
    "hamstrings" to listOf("hamstring"),
    "lats" to listOf("upperBack"),
    "lower back" to listOf("lowerBack"),
    "middle back" to listOf("upperBack"),
    "neck" to listOf("neck"),
    "quadriceps" to listOf("quadriceps"),
    "shoulders" to listOf("deltoids"),
    "traps" to listOf("trapezius"),
    "triceps" to listOf("triceps"),
)

// Body-map parts that are never tinted by training load.
private val NOT_MUSCLE = setOf("head", "hair", "hands", "feet", "knees", "ankles")

/**
 * Draws the front and back outlines for the chosen body shape side by side and tints each part by
 * its load relative to the busiest part. It draws nothing at all when the outline data fails to
 * load, and it skips any side whose view key is absent.
 */
@Composable
fun BodyMap(loads: Map<String, Double>, female: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Without the body outlines there is nothing to draw.
    val views = remember { runCatching { MuscleMapData.load(context) }.getOrNull() } ?: return
    // Spread each group's load onto its parts, scaled against the busiest part.
    val levels = remember(loads) {
        // LinkedHashMap keeps parts in first-seen order. Groups with no MUSCLE_PARTS entry are
        // skipped by the continue.
        val out = LinkedHashMap<String, Double>()
        for ((k, v) in loads) {
            // A part shared by several groups takes the largest load, not the sum: glutes 2.0 and
            // abductors 4.0 both map to gluteal, which becomes 4.0.
            for (part in MUSCLE_PARTS[k] ?: continue) out[part] = maxOf(out[part] ?: 0.0, v)
        }
        // Falling back to 1.0 when no part is positive avoids dividing by zero. Every level then
        // stays 0, and the whole body is drawn untinted.
        val top = out.values.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        // Levels are relative to the top part: with chest 8.0 and gluteal 4.0, chest becomes 1.0
        // and gluteal 0.5.
        out.mapValues { (it.value / top).coerceIn(0.0, 1.0) }
    }
    val body = C.muscleBody
    val hot = C.muscle
    val edge = C.muscleEdge
    val surface = C.surface
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        for (side in listOf("front", "back")) {
            val view = views["${if (female) "female" else "male"}-$side"] ?: continue
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Canvas(Modifier.fillMaxWidth().aspectRatio(view.w / view.h)) {
                    // Uniform scaling keeps the outline's proportions. For a 200×400 canvas and a
                    // 100×250 view, fit = min(2, 1.6) = 1.6, so the body is drawn 160×400 with dx
                    // = 20 and dy = 0.
                    val fit = minOf(size.width / view.w, size.height / view.h)
                    val dx = (size.width - view.w * fit) / 2f
                    val dy = (size.height - view.h * fit) / 2f
                    translate(dx, dy) {
                        scale(fit, fit, pivot = Offset.Zero) {
                            // The transforms apply innermost first: the view's origin is shifted
                            // to zero, the result is scaled, and then it is centred. Reordering
                            // them would scale the offsets as well.
                            translate(-view.x, -view.y) {
                                for ((id, paths) in view.parts) {
                                    val load = levels[id]
                                    // Parts in NOT_MUSCLE, parts with no level and parts with a
                                    // zero level keep the plain body colour.
                                    val fill = if (id in NOT_MUSCLE || load == null || load <= 0.0) body
                                    else lerp(body, hot, (load * 0.7 + 0.3).toFloat())
                                    for (path in paths) {
                                        drawPath(path, fill)
                                        // The stroke width is divided by fit so the outline stays
                                        // about 1.2 px on screen however far the drawing is
                                        // scaled.
                                        drawPath(path, edge, style = Stroke(1.2f / fit))
                                    }
                                }
                            }
                        }
                    }
                }
                Text(stringResource(if (side == "front") R.string.mobile_gymFront else R.string.mobile_gymBack),
                    color = C.muted, style = Txt.xs)
            }
        }
    }
}

/**
 * Draws a year of daily training minutes as a grid of 53 week columns and 7 day rows, Monday at
 * the top, with a colour legend below.
 */
@Composable
fun GymHeatmap(days: List<GymApi.HeatDay>, today: LocalDate, modifier: Modifier = Modifier) {
    // Keys are the day strings as sent, and they are matched against LocalDate.toString(), so only
    // ISO yyyy-MM-dd days are found. Days with null minutes count as 0.
    val byDay = remember(days) { days.associate { it.day to it.minutes } }
    // The scale never drops below 30 minutes, so a few short sessions do not all show at full
    // colour, and the divisor is never zero.
    val max = maxOf(days.mapNotNull { it.minutes }.maxOrNull() ?: 0, 30)
    val body = C.muscleBody
    val hot = C.muscle
    // 53 week columns of 7 days, starting 52 weeks before this week's Monday.
    val todayMon = today.with(DayOfWeek.MONDAY)
    // The last column, index 52, is the current week, so the grid covers the 52 weeks before it as
    // well.
    val start = todayMon.minusWeeks(52)
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(53f / 7f)) {
            // The 53:7 aspect ratio makes a square cell of width/53 fill the height exactly with 7
            // rows. Gap and corner radius scale with the cell.
            val d = size.width / 53f
            val gap = d * 0.18f
            val r = d * 0.2f
            for (w in 0 until 53) for (r2 in 0 until 7) {
                // Column w, row r2 is day w × 7 + r2 after the start Monday, so r2 = 6 is a
                // Sunday.
                val date = start.plusDays((w * 7 + r2).toLong())
                if (date.isAfter(today)) continue  // future days
                val mins = byDay[date.toString()] ?: 0
                val fill = if (mins <= 0) body
                else lerp(body, hot, (mins.toFloat() / max * 0.65f + 0.35f).coerceAtMost(1f))
                drawRoundRect(fill, Offset(w * d + gap / 2, r2 * d + gap / 2),
                    Size(d - gap, d - gap), CornerRadius(r, r))
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.mobile_gymLess), color = C.muted, style = Txt.xs)
            // The swatches sample the same range as the cells: empty, then 0.35 up to full.
            for (a in listOf(0f, 0.35f, 0.6f, 1f)) {
                val c = if (a == 0f) body else lerp(body, hot, a)
                Box(Modifier.size(9.dp).clip(Radii.sm).background(c))
            }
            Text(stringResource(R.string.mobile_gymMore), color = C.muted, style = Txt.xs)
        }
    }
}

/**
 * Screen that owns the stats fetch, the error banner, the range chips and the body-shape toggle.
 * It renders the stats sections only once a result has arrived.
 */
@Composable
fun GymStatsPage() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("gym", Context.MODE_PRIVATE) }
    // The saved range defaults to "month" and is sent as-is to GymApi.stats.
    var range by remember { mutableStateOf(prefs.getString("statsRange", "month") ?: "month") }
    var female by remember { mutableStateOf(prefs.getBoolean("female", false)) }
    var stats by remember { mutableStateOf<GymApi.Stats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val version = DataVersionCalendar.dataVersion()
    // A change of range or data version cancels the running fetch and starts a new one. The old
    // stats stay on screen until the new result replaces them.
    LaunchedEffect(range, version) {
        runCatching { GymApi.stats(context, range) }
            .onSuccess { stats = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    val s = stats
    // Prefer the server's day; fall back to the device's.
    val today = s?.today?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error?.let { Banner(it, BannerTone.Danger) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            listOf("week" to R.string.mobile_gymRangeWeek, "month" to R.string.mobile_gymRangeMonth,
                "year" to R.string.mobile_gymRangeYear, "all" to R.string.mobile_gymRangeAll)
                .forEach { (r, name) -> Chip(stringResource(name), range == r, { range = r; prefs.edit().putString("statsRange", r).apply() }) }
        }
        if (s != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
                StatTile(null, s.workouts.toString(), stringResource(R.string.mobile_gymWorkoutsN), Modifier.weight(1f))
                // The string takes a format argument. Passing an empty one and trimming leaves
                // only the label.
                StatTile(null, s.minutes.toString(), stringResource(R.string.mobile_gymMinutes, "").trim(), Modifier.weight(1f))
                StatTile(null, s.sets.toString(), stringResource(R.string.mobile_gymSetsN), Modifier.weight(1f))
                // Volumes of 100,000 or more show in thousands with a "t" suffix, so 123456
                // becomes "123.5t". Smaller values get locale grouping, such as "54,321", and the
                // label gains " (kg)".
                StatTile(null, if (s.volume >= 100_000) "%.1ft".format(s.volume / 1000.0)
                    else "%,d".format(s.volume), stringResource(R.string.mobile_gymVolume) + if (s.volume < 100_000) " (kg)" else "", Modifier.weight(1f))
            }
            SectionCard(Modifier, title = stringResource(R.string.mobile_gymMuscleMap),
                trailing = { Chip("♂", !female, { female = false; prefs.edit().putBoolean("female", false).apply() }); Spacer(Modifier.width(4.dp))
                    Chip("♀", female, { female = true; prefs.edit().putBoolean("female", true).apply() }) }) {
                BodyMap(s.muscles, female, Modifier.fillMaxWidth().padding(horizontal = S.md))
                // Untrained groups are listed in MUSCLE_PARTS order and include groups missing
                // from the stats.
                val untrained = MUSCLE_PARTS.keys.filter { (s.muscles[it] ?: 0.0) <= 0.0 }
                Text(if (untrained.isEmpty()) stringResource(R.string.mobile_gymAllTrained)
                    else stringResource(R.string.mobile_gymUntrained, untrained.map { muscleLabel(it) }.joinToString(", ")),
                    style = Txt.xs, color = if (untrained.isEmpty()) C.green else C.muted,
                    modifier = Modifier.padding(S.md))
            }
            SectionCard(Modifier, title = stringResource(R.string.mobile_gymYearHeat)) {
                GymHeatmap(s.heatmap, today, Modifier.padding(horizontal = S.md).padding(bottom = S.md))
            }
            SectionCard(Modifier, title = stringResource(R.string.mobile_gymWeekly)) {
                GymWeeks(s.weeks, today, Modifier.padding(horizontal = S.md).padding(bottom = S.md))
            }
            if (s.records.isNotEmpty()) {
                SectionCard(Modifier, title = stringResource(R.string.mobile_gymRecords)) {
                    s.records.forEach { r ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = 6.dp)) {
                            MonoIcon(Mono.record)
                            Text(r.name, style = Txt.sm, color = C.ink, modifier = Modifier.weight(1f).padding(horizontal = S.sm),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // "80.0 kg" becomes "80 kg" while "82.5 kg" is kept. Reps 5.0 become
                            // "5×". Missing parts are dropped, so a record might read "80 kg 5×".
                            val what = listOfNotNull(r.weightKg?.let { "%.1f kg".format(it).replace(Regex("[.,]0 "), " ") },
                                r.reps?.let { "${it.toInt()}×" }, r.seconds?.let { "${it.toInt()}s" }).joinToString(" ")
                            Text(what, style = Txt.mono, color = C.ink)
                            // The day shows as day/month, and the raw string is shown when it does
                            // not parse.
                            Text("  ${runCatching { LocalDate.parse(r.day).let { "${it.dayOfMonth}/${it.monthValue}" } }.getOrDefault(r.day)}",
                                style = Txt.xs, color = C.muted)
                        }
                    }
                }
            }
            Text(stringResource(R.string.mobile_gymMapCredit), style = Txt.xs, color = C.muted)
        }
    }
}

/**
 * Draws twelve weekly volume bars ending at the current week, with each week's session count above
 * its bar and the first and last Mondays below.
 */
@Composable
fun GymWeeks(weeks: List<GymApi.Week>, today: LocalDate, modifier: Modifier = Modifier) {
    // The last 12 contiguous Mon-start weeks (oldest → current) so empty weeks
    // show too.
    val currentMon = today.with(DayOfWeek.MONDAY)
    // The Mondays run oldest first, so the current week is the rightmost bar.
    val weekStarts = (11 downTo 0).map { currentMon.minusWeeks(it.toLong()) }
    // Weeks are matched by their Monday's ISO date string. Entries for other days never match a
    // bar.
    val sorted = weeks.associateBy { it.week }
    // The maximum is taken over every supplied week, including weeks outside the twelve shown, and
    // it is at least 1 to avoid dividing by zero.
    val max = (weeks.mapNotNull { it.volume }.maxOrNull() ?: 0L).coerceAtLeast(1)
    val hot = C.muscle
    val body = C.muscleBody
    Column(modifier) {
        Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
            weekStarts.forEach { ws ->
                val w = sorted[ws.toString()]
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (w != null && w.sessions > 0) "${w.sessions}" else "", style = Txt.xs, color = C.muted)
                    Canvas(Modifier.fillMaxWidth().height(80.dp)) {
                        drawRoundRect(body, Offset(0f, 0f), size, CornerRadius(3f))
                        // Bar height is the volume's share of the maximum: 5000 of 20000 fills the
                        // bottom quarter of the track.
                        val f = ((w?.volume ?: 0L).toFloat() / max) * size.height
                        if (f > 0f) drawRoundRect(hot, Offset(0f, size.height - f), Size(size.width, f), CornerRadius(3f))
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("${weekStarts.first().dayOfMonth}/${weekStarts.first().monthValue}", style = Txt.xs, color = C.muted, modifier = Modifier.weight(1f))
            Text("${weekStarts.last().dayOfMonth}/${weekStarts.last().monthValue}", style = Txt.xs, color = C.muted)
        }
    }
}

/**
 * Returns a display name for a muscle group, taken from a string resource when one exists and
 * otherwise from the group name itself.
 */
@Composable
fun muscleLabel(m: String): String {
    val ctx = LocalContext.current
    // Looks up a translated label such as "mobile_gymMLowerBack"; 0 when none exists.
    val resId = remember(m) {
        ctx.resources.getIdentifier(
            "mobile_gymM" + m.split(' ').joinToString("") { it.replaceFirstChar { c -> c.uppercase() } },
            "string", ctx.packageName
        )
    }
    // Without a resource, only the first letter is capitalised: "lower back" becomes "Lower back".
    return if (resId != 0) stringResource(resId) else m.replaceFirstChar { it.uppercase() }
}
