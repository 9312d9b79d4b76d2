/*
 * Writes an entry row in a Glance row as two single-line texts. The first is the time word in bold
 * scaled by `k`, and the second is the title, plus a baht amount when the JSON has one.
 */
package app.renvatia.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.renvatia.ui.Txt
import org.json.JSONObject

/** Entry row: its time in bold, then its title and amount. */
private class TodayWidgetWhenAmount(
    private val whenWord: String,
    private val ink: ColorProvider,
    private val k: Float,
    private val title: String,
    private val n: JSONObject,
    private val small: TextStyle,
) {
    @Composable
    fun invoke(scope: RowScope) {
        scope.run {
            // The two trailing spaces separate the time from the title.
            Text("$whenWord  ", style = androidx.glance.text.TextStyle(
                color = ink, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Bold,
            ), maxLines = 1,)
            // The amount is left out when null or absent. Otherwise it is rounded with grouping,
            // e.g. 1234.6 gives " ฿1,235".
            Text(title + if (n.isNull("amount")) "" else " ฿${"%,.0f".format(n.optDouble("amount"))}", style = small, maxLines = 1)
        }
    }
}
