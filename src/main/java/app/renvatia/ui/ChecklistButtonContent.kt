/*
 * Shows one day as a full-width column with that day's localized date above its checklist. Every
 * checklist change increments the shared reload counter passed in, so any code that reads that
 * MutableState can redraw after edits.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Content of the checklist bottom sheet: the day's full date, muted, above
// that day's checklist.
class ChecklistButtonContent(
    private val day: LocalDate,
    private val reload: MutableState<Int>,
) {
    /**
     * As a ColumnScope operator, an instance is called like a composable inside a column. The
     * change callback is remembered without keys, so it keeps the reload state captured on first
     * composition.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The bottom padding of S.xl is added after the horizontal padding, leaving space below
        // the checklist at the sheet's bottom edge.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = S.sm).padding(bottom = S.xl),
        ) {
            // The day in the device locale's full date form.
            Text(
                text = day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
                color = C.muted,
                style = Txt.xs,
                modifier = Modifier.padding(horizontal = S.sm),
            )
            // Any change to the checklist bumps the reload counter.
            ChecklistForDay(day, remember { { reload.value++ } })
        }
    }
}
