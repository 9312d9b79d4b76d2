/*
 * Builds the trip summary card from the editor state by asking TripSummary.of for the derived
 * figures and turning them into an ordered list of tiles. Each tile is a label, a value and an
 * optional caption. Tiles are laid out two per row at equal heights, and an odd last tile keeps
 * half the width. For multi-day trips, one line per day follows with a colour dot, the date, the
 * stop count, and distance and drive time when they are nonzero. The private formatSpan turns the
 * visit minutes into hours-and-minutes text.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripSchedule
import app.renvatia.net.TripSummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The derived trip summary over the current ordering: a two-column grid of
 * label/value tiles, followed by one line per day when the trip spans several days.
 */
@Composable
fun TripSummaryCard(state: NativeTripState) {
    // The context supplies every string resource, the clock preferences and the locale used below.
    val context = LocalContext.current
    val schedule = state.schedule
    // The schedule is read once and captured by both colour lambdas, so arrival and leave colours
    // use the same schedule as the summary; a null route falls back to scheduleRoute.
    val summary = TripSummary.of(
        state.timed,
        schedule,
        state.route ?: state.scheduleRoute,
        { stop -> state.colorOn(stop, schedule) },
        { stop -> state.colorLeave(stop, schedule) },
    )
    val prefs = RenvaTiaAuth.clockPreferences(context)
    // Only the first configured locale is used, both for the date pattern and for wall-clock
    // times.
    val locale = context.resources.configuration.locales[0]
    // Any parse or format failure, including a blank or malformed day string, returns the raw
    // string unchanged, so a bad day shows as written instead of failing composition.
    fun date(day: String): String =
        try { LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEE d MMM", locale)) } catch (_: Throwable) { day }
    // The date and middle-dot prefix appear only when the clock has a day; otherwise the result is
    // just the wall time from the user's clock preferences.
    fun whenOf(clock: TripSchedule.Clock): String =
        (if (clock.day.isNotEmpty()) "${date(clock.day)} · " else "") + prefs.wallTime(clock.time, locale)
    // The insertion order here is the grid order. There are five fixed tiles plus optional depart,
    // arrive and visited tiles, so the list holds five to eight entries.
    val items = buildList<Triple<String, String, String?>> {
        add(Triple(context.getString(R.string.trip_summary),
            context.getString(R.string.trip_summaryDays, summary.days.toString(), summary.nights.toString()), null))
        // The value is a dash both when no distance exists and when tripDistance yields null, but
        // the no-route caption appears only in the first case.
        add(Triple(context.getString(R.string.trip_summaryDistance),
            (summary.distance?.let { tripDistance(context, it) ?: "—" } ?: "—"),
            if (summary.distance == null) context.getString(R.string.trip_summaryNoRoute) else null))
        add(Triple(context.getString(R.string.trip_summaryDrive),
            (summary.driveSeconds?.let { tripDuration(context, it) } ?: "—"), null))
        // The value is the total stop count, and the caption splits it into visits and stays.
        add(Triple(context.getString(R.string.trip_summaryStops),
            summary.stops.toString(),
            context.getString(R.string.trip_summaryStopsValue, summary.visits.toString(), summary.stays.toString())))
        add(Triple(context.getString(R.string.trip_summaryVisitTime),
            formatSpan(context, summary.visitMinutes), null))
        summary.depart?.let { add(Triple(context.getString(R.string.trip_summaryDepart), whenOf(it), null)) }
        summary.arrive?.let { add(Triple(context.getString(R.string.trip_summaryArrive), whenOf(it), null)) }
        // The visited tile is added only after at least one stop is visited and reads as a
        // fraction, for example 3/8.
        if (summary.visited > 0) {
            add(Triple(context.getString(R.string.trip_summaryVisited), "${summary.visited}/${summary.stops}", null))
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, C.border, Radii.md)
            .background(C.surface, Radii.md)
            .padding(S.sm)
            .testTag("trip-summary"),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // Pairs the tiles into rows; with seven tiles the rows hold 2, 2, 2 and 1.
        items.chunked(2).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // equal-height tiles: stretch to the row's tallest
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // The third element of each triple is the optional caption line.
                row.forEach { (label, value, good) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(C.bg, Radii.sm)
                            .border(1.dp, C.border, Radii.sm)
                            .padding(horizontal = S.sm, vertical = S.xs),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The label is kept to one unwrapped line so that tiles in a row line up.
                        Text(label, color = C.muted, softWrap = false, maxLines = 1, style = Txt.xs)
                        Text(
                            value,
                            color = C.ink,
                            fontWeight = FontWeight.Bold,
                            style = Txt.sm,
                        )
                        if (good != null) {
                            Text(good, color = C.muted, style = Txt.xs)
                        }
                    }
                }
                // The spacer takes the empty half of a one-tile row, so the lone tile keeps half
                // the width instead of stretching across.
                if (row.size < 2) Spacer(Modifier.weight(1f))
            }
        }
        // Per-day lines appear only when the trip spans more than one day.
        if (summary.perDay.size > 1) {
            summary.perDay.forEach { day ->
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("trip-summary-day"),
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot colour comes from the day relative to the draft's start date.
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(TripDayAccents.forDate(day.day, state.draft.startsOn), CircleShape),
                    )
                    Text(date(day.day), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.xs)
                    // listOfNotNull drops zero distance and drive segments, while the stop line is
                    // always present; a day with no distance but some driving shows only the stops
                    // and the drive time.
                    val segments = listOfNotNull(
                        context.getString(R.string.trip_summaryDayLine, day.stops.toString()),
                        if (day.distance > 0) tripDistance(context, day.distance) else null,
                        if (day.driveSeconds > 0) tripDuration(context, day.driveSeconds) else null,
                    )
                    Text(segments.joinToString(" · "), color = C.muted, style = Txt.xs)
                }
            }
        }
    }
}

/** Hours-and-minutes duration text from minutes, or a dash when zero. */
private fun formatSpan(context: Context, minutes: Int): String =
    listOfNotNull(
        (minutes / 60).takeIf { it > 0 }?.let { context.getString(R.string.trip_hours, it.toString()) },
        (minutes % 60).takeIf { it > 0 }?.let { context.getString(R.string.trip_minutes, it.toString()) },
    ).joinToString(" ").ifEmpty { "—" }
