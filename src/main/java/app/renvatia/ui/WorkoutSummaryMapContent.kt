/*
 * Shows a workout's route on a map when there are enough points, and otherwise shows a short
 * placeholder with a no-map message. Both parameters are MutableState values read during
 * composition, so changing either one recomposes this content. When paneVisible is true, the
 * column fills the available space and the map stretches to the remaining height. When it is
 * false, the map has a fixed height of 320 dp.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.data.WorkoutPoint
import app.renvatia.map.WorkoutMapView

@Composable
internal fun WorkoutSummaryMapContent(
    paneVisible: MutableState<Boolean>,
    points: MutableState<List<WorkoutPoint>>
) {
    Column(
        modifier = if (paneVisible.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth()
    ) {
        // A route needs at least two points to be drawn
        if (points.value.size >= 2) {
            // weight(1f, true) fills the column's leftover height. It only has room to grow
            // because the column also fills max size whenever paneVisible is true.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .then(
                        if (paneVisible.value) Modifier.weight(
                            1f,
                            true
                        ) else Modifier.height(320.dp)
                    )
                    .clip(Radii.lg)
            ) {
                WorkoutMapView(
                    points.value,
                    Modifier.fillMaxSize()
                )
            }
        } else {
            // An empty list or a single point lands here and gets a fixed 120 dp placeholder.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(120.dp)
                    .clip(Radii.lg)
                    .background(surface1, RectangleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.mobile_woNoMap),
                    color = muted,
                    style = Txt.sm
                )
            }
        }
        // The spacer is added in both branches, so the gap below the map or placeholder is always
        // 14 dp.
        Spacer(Modifier.height(14.dp))
    }
}
