/*
 * Shows one vehicle's cost as an approximate baht amount, or a dash when its cost is null.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renvatia.net.VehicleApi

internal class VehicleCostLine(val vehicle: VehicleApi.TodayVehicle) {
    @Composable
    operator fun invoke() {
        Text(
            vehicle.cost?.let { "≈${baht(it.toDouble())}" } ?: "—",
            style = Txt.mono,
            color = C.ink,
        )
    }
}
