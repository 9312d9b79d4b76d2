/*
 * Lays out the trip sheet body as one full-width, scrolling column: an optional day strip above
 * the trip timeline. The run, stops, schedule, photos, fuel and moves, along with the select and
 * move callbacks, pass straight through to NativeTripTimeline. Only the day switch is built here:
 * it writes the chosen index into the caller-owned viewing state.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.net.TripApi
import app.renvatia.net.TripSchedule

@Composable
fun ColumnScope.NativeTripTimelineSheetContent(
    days: List<TripApi.Day>,
    run: TripApi.Run,
    places: List<TripApi.Stop>,
    schedule: Map<String, TripSchedule.Stop>,
    onSelect: (TripApi.Stop) -> Unit,
    photos: List<TripApi.Photo>,
    fuel: List<TripApi.Fuel>,
    moves: List<TripApi.Move>,
    onMove: (TripApi.Move, Int) -> Unit,
    viewing: MutableState<Int>,
) {
    val modifier: Modifier = Modifier.fillMaxWidth()
    // Scroll comes before the two paddings, so the side and bottom gaps sit inside the scrolled
    // content and move with it rather than framing a fixed viewport.
    val modifier2: Modifier = modifier.verticalScroll(rememberScrollState())
    val modifier3: Modifier = modifier2.padding(horizontal = S.md)
    val modifier4: Modifier = modifier3.padding(bottom = S.xl)
    val arrangement: Arrangement.Vertical = Arrangement.Top
    val horizontalAlignment: Alignment.Horizontal = Alignment.Start
    Column(
        modifier4,
        arrangement,
        horizontalAlignment,
    ) {
        // With no days the strip is left out and the timeline starts at the top of the column.
        if (!days.isEmpty()) {
            NativeTripDays(days)
        }
        // Remembered once; switches the day shown by the sheet.
        val onView: (Int) -> Unit = remember { { index: Int -> viewing.value = index } }
        // Because onView is remembered with no key, viewing must stay the same state object across
        // recompositions, or later taps would write to the first one.
        NativeTripTimeline(
            run,
            places,
            schedule,
            onSelect,
            photos,
            fuel,
            moves,
            onMove,
            onView,
        )
    }
}
