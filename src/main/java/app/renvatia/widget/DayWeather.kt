/*
 * Fills a column with two single-line texts from a snapshot object: the weather text from the
 * supplied lookup, then the humidity and PM2.5 parts joined by a middle dot.
 */
package app.renvatia.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.core.design.R
import org.json.JSONObject

/** Weather line, then a line with humidity and PM2.5 where known. */
internal class DayWeather(
    private val weather: (Int?) -> String,
    private val data: JSONObject,
    private val body: TextStyle,
    private val ctx: Context,
    private val small: TextStyle,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A missing or JSON-null "code" reaches the lookup as null rather than 0.
        Text(
            weather(if (data.isNull("code")) null else data.optInt("code")),
            style = body, maxLines = 1,
        )
        // Each part is dropped when its key is missing or null; humidity 64.6 gives the label plus
        // " 65%", and when both are absent the second line is empty.
        Text(
            listOfNotNull(
                if (data.isNull("humidity")) null
                else ctx.getString(R.string.mobile_wxHumidity) +
                    String.format(" %.0f%%", data.optDouble("humidity")),
                if (!data.isNull("pm25"))
                    ctx.getString(R.string.mobile_widgetPm, "%.0f".format(data.optDouble("pm25")))
                else null,
            ).joinToString(" · "),
            style = small, maxLines = 1,
        )
    }
}
