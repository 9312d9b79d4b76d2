/*
 * Draws a horizontally scrolling legend for the trip map, with one tappable chip for each entry in
 * dates, in list order. Each chip shows a small colored dot chosen from its date and the draft's
 * start date, followed by the formatted date label. Tapping a chip passes that date to
 * state.filter, and an empty list draws an empty row.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TripMapLegendLambda(
    private val dates: List<String>,
    private val state: NativeTripState,
    private val ctx: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // rememberScrollState keeps the scroll offset across recompositions, so the legend does
        // not jump back to the start when the state changes.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            for (date in dates) {
                // The 44dp minimum height gives each chip a tap target taller than its 8dp dot and
                // one-line label.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clickable(onClick = { state.filter(date ?: "unassigned") })
                        .padding(horizontal = S.sm),
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(color = TripDayAccents.forDate(date, state.draft.startsOn), shape = CircleShape),
                    )
                    Spacer(modifier = Modifier.width(S.xs))
                    Text(text = tripDate(ctx, date), style = Txt.xs, color = C.ink, maxLines = 1)
                }
            }
        }
    }
}
