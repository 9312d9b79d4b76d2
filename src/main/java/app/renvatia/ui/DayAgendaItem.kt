/*
 * Wraps one day's checklist as a lazy-list item. Invoking it draws ChecklistForDay for the stored
 * date inside a box with horizontal padding and top-start alignment, and passes the change
 * callback through.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate

private class DayAgendaItem(
    private val day: LocalDate,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            Modifier.padding(horizontal = S.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            ChecklistForDay(day, onChanged)
        }
    }
}
