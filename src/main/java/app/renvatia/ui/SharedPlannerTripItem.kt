/*
 * Shows one trip as a full-width card with an optional cover image, the title and the start–end
 * dates. Tapping anywhere on the card stores this trip in the shared detail holder, which sets the
 * planner detail to it.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renvatia.net.SharedPlannerApi
import coil.compose.AsyncImage

internal class SharedPlannerTripItem(
    private val trip: SharedPlannerApi.Trip,
    private val detail: MutableState<SharedPlannerApi.Trip?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The click lambda is remembered per trip, so a new one is created only when the trip
        // changes. Because clickable comes before padding, taps on the padded edge also count.
        Column(
            verticalArrangement = Arrangement.spacedBy(S.xs),
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(trip) { { detail.value = trip } }).padding(S.sm),
        ) {
        val item = trip
        // The image appears only when coverUrl is non-null. Crop fills the fixed 160dp height
        // without letterboxing.
        item.coverUrl?.let { src ->
            AsyncImage(model = src, contentDescription = null, modifier = Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop)
        }
        Text(item.title, style = Txt.body, color = C.ink)
        // Both dates go through plannerDate and are joined with a spaced em dash.
        Text(
            "${plannerDate(item.startsOn)} — ${plannerDate(item.endsOn)}",
            style = Txt.xs,
            color = C.muted,
        )
        }
    }
}
