/*
 * Renders the trip-creation form body inside a Compose column, reading and writing only the
 * MutableState holders the caller passes in, so each edit updates shared state and recomposes the
 * form. The title, date range, start time and ordered stop list are edited in place, and the busy
 * flag disables every input while it is true. Stops are added through a search anchored on the
 * last stop, then renamed, reordered or removed by list index. The error holder is only ever
 * cleared here, when a stop is added.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi

// Form body of the NewNativeTrip sheet: title, dates, stop search and the editable stop list.
@Composable
internal fun ColumnScope.NewNativeTripContent(
    title: MutableState<String>,
    busy: MutableState<Boolean>,
    points: MutableState<List<TripApi.SearchResult>>,
    dates: MutableState<Boolean>,
    ctx: Context,
    start: MutableState<String>,
    end: MutableState<String>,
    time: MutableState<String?>,
    error: MutableState<String?>
) {
    Text(
        stringResource(R.string.trip_createGuide),
        color = C.muted,
        style = Txt.xs
    )
    val titleValue = title.value
    TripText(
        titleValue,
        {
            // Input longer than 200 characters is cut to its first 200 rather than rejected.
            title.value = it.take(200)
        },
        stringResource(R.string.trip_createTitle),
        enabled = !busy.value
    )
    // The hint appears only while the title is blank and there are at least two stops, and it
    // joins the first and last stop names, so stops A, B, C show "A → C".
    if (titleValue.isBlank() && points.value.size >= 2) {
        Text(
            "${stringResource(R.string.trip_createAutoTitle)}: ${points.value.first().name} → ${points.value.last().name}",
            color = C.muted,
            style = Txt.xs
        )
    }
    // The whole row, at least 44dp tall, flips the dates flag, which shows or hides the date and
    // time editors below.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { dates.value = !dates.value },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.sm)
    ) {
        Icon(
            Ink.calendar,
            null,
            Modifier.size(20.dp),
            tint = C.iconTone
        )
        // A null time is shown as 09:00 for display only and is not written back into the time
        // state; the clock format follows the user's preference and the first configured locale.
        Text(
            tripRange(ctx, start.value, end.value) +
                " · " +
                RenvaTiaAuth.clockPreferences(
                    ctx
                ).wallTime(
                    time.value ?: "09:00",
                    ctx.resources.configuration.locales[0]
                ),
            color = C.ink,
            style = Txt.sm,
            modifier = Modifier.weight(1f)
        )
        Text(
            stringResource(R.string.trip_createDates),
            color =
            C.blueText,
            style = Txt.xs
        )
    }
    if (dates.value) {
        TripDateInput(
            start.value,
            {
                // A cleared date becomes an empty string; since no string compares below an empty
                // one, clearing the start leaves the end unchanged.
                start.value = it ?: ""
                // Keep the end date from falling before the new start date.
                if (end.value < start.value) {
                    end.value = start.value
                }
            },
            stringResource(R.string.plans_startsOn),
            enabled = !busy.value,
            true
        )
        // The end picker gets the current start as its minimum, matching the adjustment made when
        // the start changes.
        TripDateInput(
            end.value,
            { end.value = it ?: "" },
            stringResource(R.string.plans_endsOn),
            enabled = !busy.value,
            true,
            floor = start.value
        )
        // The time editor may write null, which the summary row then displays as the fallback
        // time.
        TripTimeInput(
            time.value,
            { time.value = it },
            stringResource(R.string.plans_startTime),
            enabled = !busy.value,
            false
        )
    }
    Text(stringResource(R.string.trip_createStops, points.value.size.toString()), color = C.ink, style = Txt.label)
    Text(stringResource(R.string.trip_createEndpoints), color = C.muted, style = Txt.xs)
    // At 50 stops the search is replaced by the limit message, so the list cannot grow past 50
    // from this form.
    if (points.value.size < 50) {
        NativeTripSearch(
            points.value
                .lastOrNull()
                ?.let {
                    // The search receives the last stop's coordinates, or null when the list is
                    // empty.
                    TripApi.Coordinate(
                        lat =
                        it.lat,
                        lng = it.lng
                    )
                },
            {},
            {
                // The cap is checked again inside the pick callback, so a pick that arrives once
                // the list is already full adds nothing.
                if (points.value.size < 50) {
                    points.value = points.value + it
                    error.value = null
                }
            },
            clearOnPick = true
        )
    } else {
        Text(stringResource(R.string.trip_createLimit), color = C.muted, style = Txt.xs)
    }
    points.value.forEachIndexed { index, point ->
        val number = (index + 1).toString()
        Row(
            Modifier.fillMaxWidth().testTag("trip-create-stop"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            Box(
                Modifier.size(
                    28.dp
                ).background(
                    if (points.value.size >= 2 && (index == 0 || index == points.value.lastIndex)) {
                        TripDayAccents.endpoint
                    } else {
                        TripDayAccents.forDate(
                            start.value,
                            start.value
                        )
                    },
                    Radii.sm
                ),
                Alignment.Center
            ) {
                Text(
                    number,
                    color = C.onBlue,
                    style = Txt.label
                )
            }
            Box(Modifier.weight(1f)) {
                // A rename replaces only the stop at this row's index, keeping its other fields
                // and capping the name at 200 characters.
                TripText(
                    point.name,
                    { value ->
                        points.value =
                            points.value.mapIndexed { stopIndex, stop ->
                                if (stopIndex == index) stop.copy(name = value.take(200)) else stop
                            }
                    },
                    stringResource(
                        R.string.trip_createStopName,
                        number
                    ),
                    enabled = !busy.value,
                    max = 200
                )
            }
            // Moving up removes the stop and reinserts it one slot earlier: with [A,B,C] at index
            // 2 the result is [A,C,B].
            TripIcon(
                Ph.caretUp,
                stringResource(
                    R.string.trip_createEarlier,
                    number
                ),
                !busy.value && index > 0
            ) { points.value = points.value.toMutableList().also { it.add(index - 1, it.removeAt(index)) } }
            TripIcon(
                Ph.caretDown,
                stringResource(R.string.trip_createLater, number),
                !busy.value &&
                    index <
                    points.value.lastIndex
            ) {
                // Removing first shifts later items left, so reinserting at index + 1 swaps with
                // the next stop: [A,B,C] at index 0 becomes [B,A,C].
                points.value = points.value.toMutableList().also { it.add(index + 1, it.removeAt(index)) }
            }
            // Removal filters by position, so an equal stop elsewhere in the list is kept.
            TripIcon(
                Ink.close,
                stringResource(R.string.trip_createRemove, number),
                !busy.value
            ) { points.value = points.value.filterIndexed { stopIndex, _ -> stopIndex != index } }
        }
    }
}
