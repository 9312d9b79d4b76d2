/*
 * Draws one ListRow per countdown in the given list. Each row's title is built from the optional
 * icon and the name, and its subtitle from the anchor date, the optional end date and the note.
 * Tapping a row stores that countdown in the editing state. The two arrows pass the countdown's id
 * with a step of -1 or 1 to countdownSheetMove, which also receives the shared items and error
 * states.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.ListRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * A list of countdown rows with reorder arrows.
 */
@Composable
fun ColumnScope.CountdownSheetRows(
    list: List<CalendarApi.DateCalc>,
    scope: CoroutineScope,
    context: Context,
    todayDate: LocalDate,
    items: MutableState<List<CalendarApi.DateCalc>?>,
    error: MutableState<String?>,
    editing: MutableState<CalendarApi.DateCalc?>,
) {
    // Rows appear in the order of list, and an empty list draws nothing.
    list.forEach { c ->
        val endPart = c.endDate?.let { " → ${plannerDate(it)}" } ?: ""
        // A missing end date or note adds an empty string, so a countdown with only a note reads
        // as the date, then " · ", then the note.
        val notePart = c.note?.let { " · $it" } ?: ""
        // The icon and its trailing space appear only when the icon is not null.
        ListRow(
            title = "${c.icon?.let { "$it " } ?: ""}${c.name}",
            subtitle = "${plannerDate(c.anchorDate)}$endPart$notePart",
            trailing = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                    // Built from todayDate, so this text is recomputed whenever the caller passes
                    // a different day.
                    Text(
                        countdownSheetDescribe(context, todayDate, c),
                        style = Txt.mono,
                        color = C.blueText,
                    )
                    // The up arrow sends step -1 for this row's id.
                    Text(
                        "▲",
                        modifier = Modifier
                            .clickable { countdownSheetMove(scope, items, context, error, c.id, -1) }
                            .padding(S.xs),
                        style = Txt.xs,
                        color = C.muted,
                    )
                    // The down arrow sends step 1 for this row's id.
                    Text(
                        "▼",
                        modifier = Modifier
                            .clickable { countdownSheetMove(scope, items, context, error, c.id, 1) }
                            .padding(S.xs),
                        style = Txt.xs,
                        color = C.muted,
                    )
                }
            },
            onClick = remember(c) { { editing.value = c } },
        )
    }
}
