/*
 * Shows one line: the route-today label followed by the snapshot's route distance to one decimal
 * place.
 */
package app.renvatia.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.layout.RowScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.core.design.R
import org.json.JSONObject

/** Today's route label, with the distance in km when the snapshot has one. */
internal class MapPaneRoute(
    private val ctx: Context,
    private val data: JSONObject,
    private val small: TextStyle,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only the key's presence decides; 3.46 gives " · 3.5 km", formatted under the default
        // locale.
        Text(
            ctx.getString(R.string.mobile_widgetRouteToday) +
                if (!data.has("routeKm")) "" else String.format(" · %.1f km", data.optDouble("routeKm")),
            style = small, maxLines = 1,
        )
    }
}
