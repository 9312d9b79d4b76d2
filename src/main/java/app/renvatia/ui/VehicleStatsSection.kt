/*
 * Builds list rows for the last 30 segments of the stats, with the fuel economy shown on the
 * trailing side.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.ListRow

// Latest 30 segments, newest first: route, distance, litres and source,
// with km/L on the trailing side.
@Composable
internal fun ColumnScope.VehicleStatsSection(stats: VehicleApi.Stats) {
    // reversed() returns a new list, so stats.segments keeps its order; "%,.0f" rounds and groups
    // digits, so 1234.6 km shows as "1,235 km" in a comma-grouping locale.
    stats.segments.reversed().take(30).forEach { s ->
        val sub = "%,.0f km · %.1f L".format(s.km, s.litres) +
            sourceName(s.source)?.let { " · $it" }.orEmpty()
        ListRow(
            "${s.from} → ${s.to}",
            subtitle = sub,
            trailing = {
                Text(
                    s.kmPerL?.let { "${dec(it.toDouble())} km/L" } ?: "—",
                    color = C.ink,
                    style = Txt.mono,
                )
            },
        )
    }
}
