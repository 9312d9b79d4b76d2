/*
 * Emits its children straight into the caller's column, so spacing comes from that column, and
 * each vehicle row hands its cost cell to VehicleCostLine.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.ListRow

/** The trips section body: today's total driven + cost, then each vehicle's km → cost line. */
internal class TripSectionContent(val trip: VehicleApi.TodayTravel) {
    @Composable
    fun ColumnScope.invoke() {
        // A null total cost shows a dash, matching VehicleCostLine.
        Text(
            "${stringResource(R.string.common_today)} · ${dec(trip.km)} km · ${trip.cost?.let { "≈${baht(it.toDouble())}" } ?: "—"}",
            style = Txt.md,
            color = C.ink,
            modifier = Modifier.padding(horizontal = S.md),
        )
        // The meta line spells out the sum: km divided by km per litre, times price per litre,
        // with the price formatted to two decimals.
        trip.vehicles.forEach { v ->
            ListRow(
                title = v.name,
                subtitle = "${dec(v.km)} km ÷ ${dec(v.kmPerL)} ${stringResource(R.string.mobile_trvKmPerL)} × ${dec(v.pricePerL, 2)} ฿/L",
                trailing = {
                    VehicleCostLine(v)()
                },
            )
        }
    }
}
