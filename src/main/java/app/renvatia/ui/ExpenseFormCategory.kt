/*
 * Renders a category's icon and name as one line of body text, separated by a single space.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renvatia.net.CalendarApi

// Label of one category entry: its icon followed by its name.
private class ExpenseFormCategory(private val category: CalendarApi.Category) {
    @Composable
    operator fun invoke() {
                          Text("${category.icon} ${category.name}", style = Txt.body, color = C.ink)
    }
}
