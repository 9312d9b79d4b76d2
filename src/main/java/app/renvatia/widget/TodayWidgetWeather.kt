/*
 * Lays out a weather cell as two single-line texts in a Glance column, both read from one JSON
 * object. The first line is the temperature with a condition word from `TodayWidget.weatherWord`,
 * and the second line is whichever air readings are present.
 */
package app.renvatia.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.core.design.R
import org.json.JSONObject

/** Weather cell: temperature and condition, then humidity and PM2.5. */
private class TodayWidgetWeather(
    private val data: JSONObject,
    private val widget: TodayWidget,
    private val ctx: Context,
    private val bold: TextStyle,
    private val small: TextStyle,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        scope.run {
            // A missing or JSON-null code is passed on as null rather than as optInt's default of
            // 0.
            val code = if (data.isNull("code")) null else data.optInt("code")
            // Temperature is rounded to whole degrees, e.g. 21.6 prints as "22°".
            Text("${"%.0f".format(data.optDouble("temp"))}°  ${widget.weatherWord(ctx, code)}", style = bold, maxLines = 1)
            // Each reading is dropped when its key is null or absent, and the rest are joined by "
            // · ". If both are missing the line is empty. A humidity of 64.4 prints as "64%" after
            // its label.
            val air = listOf(
                if (data.isNull("humidity")) null else ctx.getString(R.string.mobile_wxHumidity) + " %.0f%%".format(data.optDouble("humidity")),
                if (!data.isNull("pm25")) ctx.getString(R.string.mobile_widgetPm, "%.0f".format(data.optDouble("pm25"))) else null,
            ).filterNotNull().joinToString(" · ")
            Text(air, style = small, maxLines = 1)
        }
    }
}
