/*
 * Builds one header row of a day's agenda list: a single-line title that takes all spare width,
 * then an optional element on the right. That element depends only on whether a footer was given,
 * and the footer is never drawn here. onChanged passes straight through to the checklist button.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.time.LocalDate

// The day header row: the day's title, then either the checklist button
// (days with a footer) or the day's summary when it isn't blank.
class DayAgendaHeader(
    private val head: String?,
    private val footer: @Composable (() -> Unit)?,
    private val day: LocalDate,
    private val onChanged: () -> Unit,
    private val summary: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(
                    start = S.lg,
                    end = S.lg,
                    top = S.md,
                    bottom = S.xs,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // head must not be null, because the !! assertion throws during composition. Weight 1f
            // gives the title the width the trailing element leaves, and long titles end in an
            // ellipsis.
            Text(
                head!!,
                color = C.ink,
                style = Txt.sm,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A footer wins over the summary, so with both present only the button shows. With no
            // footer and a blank summary such as "  ", the row holds just the title.
            if (footer != null) {
                ChecklistButton(day, onChanged)
            } else if (summary.isNotBlank()) {
                Text(summary, color = C.muted, style = Txt.xs)
            }
        }
    }
}
