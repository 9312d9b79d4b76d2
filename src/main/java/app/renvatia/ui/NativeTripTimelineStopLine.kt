/*
 * Draws the next-stop entry of the trip timeline. The first line is the stop's name, and clicking
 * it reports the stop's id through onSelect. The second line is either the planned time or a
 * no-plan message.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import app.renvatia.net.TripSchedule

/** Timeline line for the next stop, with its planned time if there is one. */
@Composable
internal fun ColumnScope.NativeTripTimelineStopLine(
    places: List<TripApi.Stop>,
    i: Int,
    onSelect: (String) -> Unit,
    planned: TripSchedule.Clock?,
) {
    // i must be a valid index into places, or this throws IndexOutOfBoundsException. The click
    // handler reads places[i] again when it is tapped.
    Text(
        "${stringResource(R.string.trip_tlNext)} \u00b7 ${places[i].name}",
        color = C.ink,
        fontWeight = FontWeight.SemiBold,
        style = Txt.sm,
        modifier = Modifier.clickable { onSelect(places[i].id) },
    )
    // A null planned clock picks the no-plan string. Otherwise its time fills the planned-time
    // template.
    Text(
        planned?.let { stringResource(R.string.trip_tlPlanned, it.time) }
            ?: stringResource(R.string.trip_tlNoPlan),
        color = C.muted,
        style = Txt.xs,
    )
}
