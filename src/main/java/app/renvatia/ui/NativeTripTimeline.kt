/*
 * Builds a trip's journal for a Compose screen: `tripTimeline` merges the run's visits, pauses,
 * photos and fill-ups into one list of `TimelineRow` values sorted by time, and works out the next
 * stop and the latest delay. `NativeTripTimeline` draws those rows as dotted lines, with clock
 * times in the run's zone. Planned times are first shifted per stop by `run.planShift` through
 * `laterClock`, and `delayMinutes` measures each actual instant against them. `NativeTripDays`
 * sums daily distance and fuel. `NativeTripTimelineSheet` shows both in a bottom sheet and holds
 * the open photo's index for `NativeTripPhotoViewer`. Every photo index in the rows points into
 * the same `photos` list that is passed to all of them.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi
import app.renvatia.net.TripSchedule
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Each day's distance and fuel, one line a day, then the trip's total with its cost per km. */
@Composable
fun NativeTripDays(days: List<TripApi.Day>) {
    // Day labels come from `tripDate`, which needs the Android context.
    val ctx = LocalContext.current
    // `remember` keeps one formatter lambda across recompositions. Each call builds a
    // default-locale `NumberFormat` with at most one fraction digit, so 12.345 becomes "12.3".
    val km = remember {
        { d: Double -> NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(d) }
    }
    // Money is rounded to whole units, so 812.6 is shown as 813 after the prefix.
    val baht = remember {
        { d: Double -> "\u0e3f" + NumberFormat.getNumberInstance().apply { maximumFractionDigits = 0 }.format(d) }
    }

    // One summary line: the label on the left and the joined parts on the right. Parts that come
    // out null are dropped before the parts are joined.
    @Composable
    fun line(label: String, distance: Double, spent: Double, fills: Int, bold: Boolean, withRate: Boolean) {
        // `SpaceBetween` pins the label to the start and the figures to the end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = C.ink,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold, style = Txt.xs)
            // Distance is always shown, even when it is zero.
            val distanceText = stringResource(R.string.trip_tlKm, km(distance))
            // Fuel only when there was a fill-up.
            val fuelText = fills.takeIf { it > 0 }?.let {
                stringResource(R.string.trip_tlFuel, baht(spent), it.toString())
            }
            // The rate is shown only on the total row, and only when there is fuel and distance.
            // The `distance > 0.0` test keeps the division from producing infinity or NaN.
            val rateText = if (withRate && fills > 0 && distance > 0.0)
                // Worked example: 900 spent over 150 km gives "6.00", with two decimals from the
                // format string.
                stringResource(R.string.trip_tlPerKm, "\u0e3f" + "%.2f".format(spent / distance))
            else null
            Text(listOfNotNull(distanceText, fuelText, rateText).joinToString(" \u00b7 "),
                color = if (bold) C.ink else C.muted,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, style = Txt.xs)
        }
    }

    // Each day gets one plain line, followed by a bold total line.
    Column(
        Modifier.fillMaxWidth().background(C.bg, Radii.sm).padding(S.sm).testTag("trip-days"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A day with null fuel or null fills counts as zero, so its line shows distance only.
        days.forEach { day ->
            line(tripDate(ctx, day.day), day.km, day.fuel ?: 0.0, day.fills ?: 0, false, false)
        }
        // Totals are summed over the same nulls-as-zero values. With an empty list the total reads
        // zero distance with no fuel and no rate.
        line(stringResource(R.string.trip_tlTotal), days.sumOf { it.km }, days.sumOf { it.fuel ?: 0.0 },
            days.sumOf { it.fills ?: 0 }, true, true)
    }
}

/** One of the trip's photos over the whole screen; [onIndex] moves to a neighbour, a tap on the photo closes. */
@Composable
fun NativeTripPhotoViewer(
    photos: List<TripApi.Photo>,
    index: Int,
    onIndex: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // An index outside the list draws nothing, and `onClose` is not called in that case.
    val photo = photos.getOrNull(index) ?: return
    // `usePlatformDefaultWidth = false` lets the dialog span the full screen width. A dismiss
    // request, such as back, calls `onClose`.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // Tapping the picture itself closes the viewer.
            RemoteThumb(photo.thumbUrl, Modifier.fillMaxWidth().clickable { onClose() })
            // The previous control appears only when a lower index exists, so `onIndex` never
            // receives -1.
            if (index > 0) {
                Text("\u2039", Modifier.align(Alignment.CenterStart).clickable { onIndex(index - 1) }.padding(S.sm),
                    color = Color.White, style = Txt.h3)
            }
            // The next control likewise stops at `lastIndex`, so `onIndex` stays within the list.
            if (index < photos.lastIndex) {
                Text("\u203a", Modifier.align(Alignment.CenterEnd).clickable { onIndex(index + 1) }.padding(S.sm),
                    color = Color.White, style = Txt.h3)
            }
        }
    }
}

/**
 * The trip's journal in clock order: the departure, the visits, the pauses, spans of photos taken
 * on the way, fill-ups and the end, each against the plan where there is one (see [tripTimeline]).
 *
 * Times are shown in the run's own zone, made safe by [RenvaTiaAuth.safeZoneId].
 */
@Composable
fun NativeTripTimeline(
    run: TripApi.Run,
    places: List<TripApi.Stop>,
    schedule: Map<String, TripSchedule.Stop>,
    onSelect: (Int) -> Unit,
    photos: List<TripApi.Photo> = emptyList(),
    fuel: List<TripApi.Fuel> = emptyList(),
    moves: List<TripApi.Move> = emptyList(),
    onRemoveTakeover: ((TripApi.Move, Boolean) -> Unit)? = null,
    onOpenPhoto: (Int) -> Unit = {},
) {
    // Used only to turn minute counts into text through `span`.
    val ctx = LocalContext.current
    // All clock labels use the run's zone, taken from the id `safeZoneId` returns, rather than the
    // device zone.
    val tz = ZoneId.of(RenvaTiaAuth.safeZoneId(run.zone))
    // The timeline is rebuilt on every recomposition from the current inputs. It is not
    // remembered.
    val tl = tripTimeline(places, run, schedule, photos, fuel)
    // The pattern gives a 24-hour clock with leading zeros, for example "07:05".
    val fmt = DateTimeFormatter.ofPattern("HH:mm")

    // Parses an ISO string with `instant` and shows its wall time in `tz`. A string that cannot be
    // read shows the epoch's time in that zone.
    fun Clock(iso: String): String = LocalDateTime.ofInstant(instant(iso), tz).format(fmt)

    Column(Modifier.fillMaxWidth().testTag("trip-timeline"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Heading row with the title and an optional pace badge. A positive `late` reads as behind
        // and a negative one as ahead. `span` drops the sign, so −12 shows as 12 minutes ahead.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.trip_timeline), Modifier.weight(1f),
                color = C.ink, style = Txt.h3)
            // Ahead or behind, only past five minutes and only while the day is running.
            tl.late?.takeIf { kotlin.math.abs(it) > 5 && run.endedAt == null }?.let { late ->
                Text(
                    stringResource(if (late > 0) R.string.trip_tlBehind else R.string.trip_tlAhead,
                        ctx.span(late)),
                    color = if (late > 0) C.redText else C.blueText,
                    fontWeight = FontWeight.Bold, style = Txt.xs,
                )
            }
        }

        // The rows arrive already sorted, so they are drawn in list order.
        tl.rows.forEach { row ->
            when (row) {
                is TimelineRow.Depart -> TimelineLine(C.green) {
                    // `place` is null when no place has the start role, and then only the time and
                    // the label are shown.
                    Text("${Clock(row.at)} · ${stringResource(R.string.trip_tlDepart)}" +
                        (row.place?.let { " · ${places[it].name}" } ?: ""),
                        color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm)
                    TimelinePace(ctx, row.delay, row.planned)
                }
                is TimelineRow.Stop -> TimelineLine(C.green) {
                    // `row.place` indexes the same `places` list that `tripTimeline` was given
                    // here, so the two lists must match.
                    val stop = places[row.place]
                    // The time range appears only after leaving. Tapping the name passes the place
                    // index to `onSelect`.
                    Text(
                        "${Clock(row.at)}${row.until?.let { "–${Clock(it)}" } ?: ""} · ${stop.name}" +
                            (if (row.repeat) " · ${stringResource(R.string.trip_again)}" else ""),
                        Modifier.clickable { onSelect(row.place) },
                        color = C.blueText, style = Txt.sm,
                    )
                    // The length of the stay, which is null while the stop is still open.
                    if (row.minutes != null) Text(ctx.span(row.minutes), color = C.muted,
                        fontWeight = FontWeight.Bold, style = Txt.xs)
                    // A repeat visit has no plan of its own.
                    if (!row.repeat) TimelinePace(ctx, row.delay, row.planned)
                    // Photos matched to this stop by `tripTimeline`. Nothing is drawn when there
                    // are none.
                    PhotoStrip(photos, onOpenPhoto, row.photos)
                }
                is TimelineRow.Pause -> TimelineLine(C.yellow) {
                    // Its span, place, spending and photos, and the offer to re-pin a stop that moved.
                    NativeTripTimelineRowContent(row, onRemoveTakeover, tz, fmt, ctx, photos,
                        { id -> photos.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let(onOpenPhoto) }, moves)
                }
                is TimelineRow.Way -> TimelineLine(C.muted) {
                    // A single photo gives one time; later photos stretch it into a from–to span.
                    Text("${Clock(row.at)}${if (row.until != row.at) "–${Clock(row.until)}" else ""}" +
                        " · ${stringResource(R.string.trip_tlWay)}",
                        color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm)
                    // Photos taken on the way carry their original indexes into `photos`.
                    PhotoStrip(photos, onOpenPhoto, row.photos)
                }
                is TimelineRow.Fuel -> TimelineLine(C.muted) {
                    // Only fill-ups outside every pause window reach this branch. Those inside a
                    // window are left out of the rows.
                    Text("${Clock(row.at)} · \u0e3f" +
                        NumberFormat.getNumberInstance().apply { maximumFractionDigits = 0 }.format(row.amount),
                        color = C.muted, style = Txt.xs)
                }
                is TimelineRow.End -> TimelineLine(C.ink) {
                    Text("${Clock(row.at)} · ${stringResource(R.string.trip_tlEnded)}", color = C.ink,
                        fontWeight = FontWeight.SemiBold, style = Txt.sm)
                }
            }
        }

        // Shown after all rows, with a blue dot: the next stop to reach. The planned time is added
        // only when the schedule has an arrival.
        tl.next?.let { (index, at) ->
            TimelineLine(C.blue) {
                Text(places[index].name +
                    (at?.let { " · ${stringResource(R.string.trip_tlPlanned, it.time)}" } ?: ""),
                    Modifier.clickable { onSelect(index) }, color = C.blueText, style = Txt.sm)
            }
        }
    }
}

/**
 * Shared frame for every row: a coloured 10 dp round dot beside a column that takes the remaining
 * width.
 */
@Composable
private fun TimelineLine(dot: Color, content: @Composable ColumnScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = S.xs), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        // The 5 dp top padding lowers the dot to sit beside the first line of text.
        Box(Modifier.padding(top = 5.dp).size(10.dp).background(dot, Radii.pill))
        // Content is laid out in a `ColumnScope`, so callers stack their texts one below another.
        Column(Modifier.weight(1f), content = content)
    }
}

/**
 * How a part of the timeline sits against its planned time: on time within five minutes, else
 * late or early. With no plan it says so instead.
 */
@Composable
private fun TimelinePace(ctx: Context, delayed: Int?, planned: TripSchedule.Clock?) {
    // Without a plan there is nothing to compare, so only the no-plan note is drawn.
    if (planned == null) {
        Text(stringResource(R.string.trip_tlNoPlan), color = C.muted, style = Txt.xs)
        return
    }
    // Worked examples: a delay of 4 or −5 reads on time, 12 reads late by 12 minutes, and −8 reads
    // early by 8. A null delay with a plan leaves the word empty, so only the planned time is
    // shown.
    val (word, tone) = when {
        delayed == null -> Pair("", C.muted)
        kotlin.math.abs(delayed) <= 5 ->
            Pair(stringResource(R.string.trip_tlOnTime), C.green)
        delayed > 0 -> Pair(stringResource(R.string.trip_tlLate, ctx.span(delayed)), C.redText)
        else -> Pair(stringResource(R.string.trip_tlEarly, ctx.span(delayed)), C.blueText)
    }
    // The planned time comes first, muted, with the coloured verdict after it.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            stringResource(R.string.trip_tlPlanned, planned.time) + " · ",
            color = C.muted, style = Txt.xs,
        )
        Text(word, color = tone, fontWeight = FontWeight.Bold, style = Txt.xs)
    }
}

/** A minute count, sign dropped, read as a duration. */
private fun Context.span(minutes: Int): String = tripDuration(this, kotlin.math.abs(minutes) * 60.0)

/** A pause's minutes as a duration; an open one (no minutes yet) as an ellipsis. */
internal fun span(ctx: Context, minutes: Int?): String = minutes?.let { ctx.span(it) } ?: "\u2026"

/** The wall time of [iso] in [zone]. */
internal fun time(zone: ZoneId, hm: DateTimeFormatter, iso: String): String = LocalDateTime.ofInstant(instant(iso), zone).format(hm)

/** A row's photo strip, reporting the tapped photo by its id. */
@Composable
internal fun strip(photos: List<TripApi.Photo>, onPhotoSelect: (String?) -> Unit, frames: List<Int>) =
    PhotoStrip(photos, { onPhotoSelect(photos.getOrNull(it)?.id) }, frames)

/** The frames taken at this part of the timeline — tapped frames open the viewer. */
@Composable
private fun PhotoStrip(photos: List<TripApi.Photo>, onOpenPhoto: (Int) -> Unit, frames: List<Int>) {
    // A part with no photos adds no strip and no extra spacing.
    if (frames.isEmpty()) return
    // The strip scrolls sideways, so any number of 56 dp thumbnails fits.
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
    ) {
        // The same photo index is both the one passed to `onOpenPhoto` and the one in the test
        // tag.
        frames.forEach { index ->
            val photo = photos[index]
            RemoteThumb(photo.thumbUrl,
                Modifier.size(56.dp).clip(Radii.sm)
                    .clickable { onOpenPhoto(index) }.testTag("trip-photo-$index"))
        }
    }
}

/**
 * Reads a timestamp with an offset first, then the UTC form that `Instant.parse` accepts. If both
 * fail, the result is `Instant.EPOCH`, so such a row sorts ahead of everything else.
 */
internal fun instant(iso: String): Instant =
    runCatching { OffsetDateTime.parse(iso).toInstant() }
        .recoverCatching { Instant.parse(iso) }
        .getOrDefault(Instant.EPOCH)

/** Minutes from the planned moment to the [actual] one in [zone]; positive when late, null without a dated plan. */
fun delayMinutes(actual: String, planned: TripSchedule.Clock?, zone: ZoneId): Int? {
    // Without a plan, or when the plan has no day, there is no delay.
    planned ?: return null
    if (planned.day.isEmpty()) return null
    // The actual instant is turned into wall time in `zone` so it can be compared with the
    // zone-less planned time.
    val arrived = LocalDateTime.ofInstant(instant(actual), zone)
    // The planned day and time are joined into ISO local form. If that cannot be parsed, the
    // result is null rather than an error.
    val on = runCatching { LocalDateTime.parse("${planned.day}T${planned.time}") }
        .getOrNull() ?: return null
    // Worked example: planned 09:00 and arrived 09:17 gives 17. Minutes are truncated toward zero,
    // so arriving 59 seconds early gives 0.
    return Duration.between(on, arrived).toMinutes().toInt()
}

/** [clock] moved later by [shift] minutes; unchanged when there is nothing to move or it cannot be read. */
fun laterClock(clock: TripSchedule.Clock?, shift: Int): TripSchedule.Clock? {
    // A negative `shift` moves the clock earlier. A clock with no day is returned as it is.
    if (clock == null || shift == 0 || clock.day.isEmpty()) return clock
    val on = runCatching {
        // Worked example: 23:50 plus 20 minutes crosses midnight. The day therefore moves forward
        // too, giving the next day at 00:10.
        LocalDateTime.parse("${clock.day}T${clock.time}").plusMinutes(shift.toLong())
    }.getOrNull() ?: return clock
    // `Locale.ROOT` keeps the digits ASCII and zero-padded, so the result parses again in
    // `delayMinutes`.
    return TripSchedule.Clock(on.toLocalDate().toString(),
        String.format(Locale.ROOT, "%02d:%02d", on.hour, on.minute))
}

/** One moment of the day. */
sealed class TimelineRow {
    /**
     * An ISO timestamp, read through `instant` for sorting and display.
     */
    abstract val at: String

    /** [place] indexes [NativeTripTimeline]'s `places`; [planned] is the planned departure. */
    data class Depart(override val at: String, val place: Int?, val planned: TripSchedule.Clock?, val delay: Int?) : TimelineRow()
    /** [place] indexes [NativeTripTimeline]'s `places`; a [repeat] visit carries no plan. */
    data class Stop(
        override val at: String, val until: String?, val place: Int,
        val planned: TripSchedule.Clock?, val delay: Int?, val minutes: Int?, val repeat: Boolean = false,
    ) : TimelineRow() {
        /** Indexes into the photos taken while this stop held. */
        val photos: MutableList<Int> = mutableListOf()
    }
    /** Photos taken on the way, outside any stop or pause, as one span. */
    data class Way(
        override val at: String, var until: String,
    ) : TimelineRow() {
        /**
         * Photos are added and `until` is extended after construction. Properties in the class
         * body and mutations of `var` do not take part in `equals` or `copy`.
         */
        val photos: MutableList<Int> = mutableListOf()
    }
    data class Pause(
        override val at: String, val until: String, val minutes: Int?, val ongoing: Boolean,
        val name: String? = null,
        val spent: List<TripApi.Spent> = emptyList(),
    ) : TimelineRow() {
        /**
         * Filled by `tripTimeline` with photos taken within a minute of the pause.
         */
        val photos: MutableList<Int> = mutableListOf()
    }
    /** A fill-up that falls outside every pause. */
    data class Fuel(override val at: String, val amount: Double, val note: String?) : TimelineRow()
    /**
     * Added only when the run has ended.
     */
    data class End(override val at: String) : TimelineRow()
}

/** The whole timeline plus where the run stands. */
data class TripTimeline(
    val rows: List<TimelineRow>,
    /** The next stop to reach, as an index into `places`, and its planned arrival. */
    val next: Pair<Int, TripSchedule.Clock?>?,
    /** The latest delay of the departure or a non-stay stop (minutes; negative ahead). null when none. */
    val late: Int?,
)

/** The rows of the trip in clock order, with photos and fill-ups placed among them. */
fun tripTimeline(
    places: List<TripApi.Stop>,
    run: TripApi.Run,
    plan: Map<String, TripSchedule.Stop>,
    photos: List<TripApi.Photo> = emptyList(),
    fuel: List<TripApi.Fuel> = emptyList(),
): TripTimeline {
    /**
     * Shifts each stop's planned arrival and departure by its own minute count from `planShift`,
     * keyed by stop id. Stops with zero or no shift keep their original entry. An empty
     * `planShift` leaves the plan unchanged.
     */
    val sched = run.planShift.takeIf { it.isNotEmpty() }?.let { shift ->
        plan.mapValues { (key, it) ->
            val minutes = shift[key] ?: 0
            if (minutes == 0) it
            else it.copy(arrival = laterClock(it.arrival, minutes),
                         departure = laterClock(it.departure, minutes))
        }
    } ?: plan
    /**
     * Filled in the order depart, stops, pauses, photo ways and fuel, and sorted by time at the
     * end. That fill order decides which row a photo joins first.
     */
    val rows = mutableListOf<TimelineRow>()

    /**
     * The first place with the start role. Its index is null when there is none.
     */
    val startIndex = places.indexOfFirst { it.routeRole == "start" }.takeIf { it >= 0 }
    val start = startIndex?.let { places[it] }
    /**
     * Departure is when the start place was left if that is recorded, otherwise when the run
     * started.
     */
    val departedAt = start?.let { run.visits[it.id]?.leftAt } ?: run.startedAt
    val plannedDep = start?.let { sched[it.id]?.departure }
    val tz = ZoneId.of(RenvaTiaAuth.safeZoneId(run.zone))
    /**
     * A departure row is always present, even with no start place.
     */
    rows += TimelineRow.Depart(departedAt, startIndex, plannedDep,
        delayMinutes(departedAt, plannedDep, tz))

    /**
     * The start place is shown only as the departure. Places never visited get no row.
     */
    places.forEachIndexed { pos, stop ->
        if (pos == startIndex) return@forEachIndexed
        val v = run.visits[stop.id] ?: return@forEachIndexed
        val arr = sched[stop.id]?.arrival
        // The stay's length is the whole minutes between arriving and leaving. It stays null while
        // the visit is open.
        rows += TimelineRow.Stop(v.arrivedAt, v.leftAt, pos, arr,
            delayMinutes(v.arrivedAt, arr, tz),
            v.leftAt?.let {
                Duration.between(instant(v.arrivedAt), instant(it)).toMinutes().toInt()
            })
        // Later visits to the same place become extra rows marked `repeat`, with no plan and no
        // delay.
        v.again.forEach { r ->
            rows += TimelineRow.Stop(r.arrivedAt, r.leftAt, pos, null, null,
                r.leftAt?.let {
                    Duration.between(instant(r.arrivedAt), instant(it)).toMinutes().toInt()
                }, true)
        }
    }
    /**
     * Each pause becomes a row carrying its own minutes, name and amount spent.
     */
    run.pauses.forEach { rows += TimelineRow.Pause(it.from, it.to, it.minutes, it.ongoing, it.name, it.spent) }

    // A photo joins the first stop or pause that held it (a minute's slack either side, an open stop
    // running until now); otherwise it joins a way it follows within 20 minutes, or starts a new one.
    val now = Instant.now()
    /**
     * Photos are taken in time order, so a way only ever grows forward. `i` keeps the original
     * index into `photos`.
     */
    photos.withIndex().sortedBy { instant(it.value.takenAt) }.forEach photos@{ (i, photo) ->
        val at = instant(photo.takenAt)
        // The first match in row order wins, so a stop is tried before a pause that overlaps it.
        // Worked example: a photo 30 s after leaving a stop still joins that stop.
        rows.firstOrNull {
            when (it) {
                is TimelineRow.Stop -> at >= instant(it.at).minusSeconds(60) &&
                    at <= (it.until?.let(::instant) ?: now).plusSeconds(60)
                is TimelineRow.Pause ->
                    at >= instant(it.at).minusSeconds(60) && at <= instant(it.until).plusSeconds(60)
                else -> false
            }
        }?.let {
            // The `when` is needed because `photos` is declared separately on each row type.
            when (it) {
                is TimelineRow.Stop -> it.photos.add(i)
                is TimelineRow.Pause -> it.photos.add(i)
                else -> {}
            }
            // A matched photo goes no further, so it never also starts or extends a way.
            return@photos
        }
        // A way is joined if it began at or before the photo and its last photo is at most 20
        // whole minutes earlier. Worked example: a way ending 10:05 takes a photo at 10:20, but
        // one at 10:30 starts a new way.
        val way = rows.filterIsInstance<TimelineRow.Way>().firstOrNull { w ->
            at >= instant(w.at) && Duration.between(instant(w.until), at).toMinutes() <= 20
        }
        // The way's end moves to this photo, which is what lets the next photo chain onto it.
        if (way != null) { way.photos.add(i); way.until = photo.takenAt }
        else rows += TimelineRow.Way(photo.takenAt, photo.takenAt).also { it.photos.add(i) }
    }

    // A fill-up from 15 minutes before a pause to 30 minutes after it belongs to that pause;
    // any other becomes a row of its own.
    fuel@ for (f in fuel) {
        // Worked example: 900 s and 1800 s give a window from 15 minutes before to 30 minutes
        // after each pause. A fill-up 20 minutes after a pause ends gets no row of its own.
        val fueledAt = instant(f.at)
        for (row in rows) {
            if (row is TimelineRow.Pause &&
                fueledAt >= instant(row.at).minusSeconds(900) &&
                fueledAt <= instant(row.until).plusSeconds(1800)
            ) continue@fuel
        }
        // Only fill-ups outside every pause window become rows.
        rows += TimelineRow.Fuel(f.at, f.amount, f.note)
    }

    /**
     * An ended run gets a closing row at its end time.
     */
    run.endedAt?.let { rows += TimelineRow.End(it) }
    // Ordered by full instant; on a tie the depart comes first.
    rows.sortWith(Comparator { a, b ->
        val t = instant(a.at).compareTo(instant(b.at))
        // Rows are compared by instant. On a tie the depart row goes first, and other tied rows
        // keep their insertion order because the sort is stable.
        if (t == 0) (if (a is TimelineRow.Depart) 0 else 1).compareTo(if (b is TimelineRow.Depart) 0 else 1)
        else t
    })

    // While the run is open: among the located, not skipped stops in sequence order, the first
    // unvisited one after the last visited one.
    val next = if (run.endedAt == null)
        /**
         * Worked example: with located stops A, B, C, D in sequence and visits to A and C,
         * `reached` is C's position, so D is next and the passed-over B is not chosen. With no
         * visits, `reached` is −1 and the first unvisited stop is next. The result is null once
         * the run has ended or nothing is left.
         */
        places.withIndex()
            .filter { it.index != startIndex && it.value.located && it.value.state != "skipped" }
            .sortedBy { it.value.sequence }
            .let { located ->
                val reached = located.indexOfLast { run.visits.containsKey(it.value.id) }
                located.drop(reached + 1).firstOrNull { !run.visits.containsKey(it.value.id) }
            }
            ?.let { it.index to sched[it.value.id]?.arrival }
    else null

    // Stays do not count towards how late the run is.
    val late = rows
        .mapNotNull { row ->
            when (row) {
                is TimelineRow.Depart -> row.delay
                is TimelineRow.Stop ->
                    if (places[row.place].kind == "stay") null else row.delay
                else -> null
            }
        }
        .lastOrNull()

    /**
     * `late` is the delay of the latest row by time, skipping stays and repeat visits, whose delay
     * is null.
     */
    return TripTimeline(rows, next, late)
}

/** The trip's days and timeline in a bottom sheet, with a photo viewer over it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeTripTimelineSheet(
    run: TripApi.Run,
    places: List<TripApi.Stop>,
    schedule: Map<String, TripSchedule.Stop>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    photos: List<TripApi.Photo> = emptyList(),
    thumbDays: List<TripApi.Day> = emptyList(),
    fuel: List<TripApi.Fuel> = emptyList(),
    moves: List<TripApi.Move> = emptyList(),
    onRemoveTakeover: ((TripApi.Move, Boolean) -> Unit)? = null,
) {
    // The index of the open photo, or null when the viewer is closed.
    var frame by remember { mutableStateOf<Int?>(null) }
    // The sheet opens fully and never rests half-open.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet,
        containerColor = C.bg, contentColor = C.ink) {
        // The days summary appears only when there are days to show.
        if (thumbDays.isNotEmpty()) NativeTripDays(thumbDays)
        // Tapping any thumbnail in the timeline opens the viewer at that photo's index.
        NativeTripTimeline(run, places, schedule, onSelect, photos, fuel, moves, onRemoveTakeover, { frame = it })
    }
    // The viewer is a dialog drawn outside the sheet's content. Moving to a neighbour updates
    // `frame`, and closing clears it.
    frame?.let {
        NativeTripPhotoViewer(photos, it, onIndex = { n -> frame = n }, onClose = { frame = null })
    }
}
