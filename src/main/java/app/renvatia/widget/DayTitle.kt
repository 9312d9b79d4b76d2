/*
 * Writes two texts in a row: a bold accent word whose font size is scaled by k, then a title with
 * an optional amount.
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

/** When-word in bold accent, then the title with the amount in baht if there is one. */
internal class DayTitle(
    private val whenWord: String,
    private val accent: ColorProvider,
    private val k: Float,
    private val title: String,
    private val n: JSONObject,
    private val small: TextStyle,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Two trailing spaces separate the word from the title.
        Text(
            "$whenWord  ",
            style = TextStyle(
                color = accent, fontSize = Txt.xs.fontSize.scaled(k),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        // A missing or null "amount" leaves the title bare; 12345.6 becomes " ฿12,346", grouped
        // and rounded under the default locale.
        Text(
            title + if (n.isNull("amount")) ""
                else " ฿" + "%,.0f".format(n.optDouble("amount")),
            style = small, maxLines = 1,
        )
    }
}
