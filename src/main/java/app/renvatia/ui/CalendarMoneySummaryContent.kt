/*
 * Lays out one day's spending: an add button, a header row with the date and summed amount, then
 * one clickable row per expense. It changes no data itself. It only writes to the two MutableState
 * holders the caller passes, setting adding to true from the button and editing to the tapped
 * expense. Categories are looked up by id in byCat, and an expense whose category is missing still
 * renders through fallbacks. When today is empty, only the button is shown.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.PrimaryButton

import java.time.LocalDate

/** A day's money: an add-expense button, the day's total and the list of its expenses. */
@Composable
internal fun ColumnScope.CalendarMoneySummaryContent(
    today: List<CalendarApi.Expense>,
    adding: MutableState<Boolean>,
    day: LocalDate,
    budget: Int,
    byCat: Map<String, CalendarApi.Category>,
    editing: MutableState<CalendarApi.Expense?>,
) {
    Column(
        Modifier.padding(horizontal = S.md).padding(bottom = S.md),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        PrimaryButton(
            "+ " + stringResource(R.string.calendar_addExpense),
            onClick = { adding.value = true },
            modifier = Modifier.fillMaxWidth(),
        )
        // The header and rows are skipped entirely for an empty list, so no zero total ever
        // appears.
        if (today.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(top = S.xs),
            ) {
                Text(
                    stringResource(R.string.mobile_moneyThatDay) + " · " + day.shortDay(),
                    color = C.muted,
                    style = Txt.xs,
                    modifier = Modifier.weight(1f),
                )
                // Sums the amounts in list order. With budget 500, a total of 500.0 stays muted
                // but 500.5 turns red. A budget of 0 or less never triggers red.
                var dayIn = 0.0
                for (e in today) dayIn += e.amount
                // Red once the day's total goes over a set budget.
                Text(
                    dayIn.baht(),
                    color = if (budget > 0 && dayIn > budget) C.redText else C.muted,
                    style = Txt.xs,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            for (e in today) {
                // c is null when categoryId has no entry in byCat. It is passed as-is to CatBadge
                // and falls back in the texts below.
                val c = byCat[e.categoryId]
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { editing.value = e }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(S.md),
                ) {
                    CatBadge(c, size = 30.dp)
                    Column(Modifier.weight(1f)) {
                        // Title uses a non-blank note, else the category name, else a dash. For
                        // example, a note of spaces with no category shows "—".
                        Text(
                            e.note?.takeIf { it.isNotBlank() } ?: c?.name ?: "—",
                            style = Txt.sm,
                            color = C.ink,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // listOfNotNull drops each absent piece. The pending label joins only when
                        // CalendarApi.waitingToSend(e) is true, and a blank store is dropped. With
                        // nothing left, the subtitle is an empty string.
                        val parts = listOfNotNull(
                            stringResource(R.string.mobile_outboxPending).takeIf { CalendarApi.waitingToSend(e) },
                            c?.name,
                            e.store?.takeIf { it.isNotBlank() },
                        )
                        Text(
                            parts.joinToString(" · "),
                            style = Txt.xs,
                            color = C.muted,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The shared row appears only when sharedWith has at least one entry.
                        if (e.sharedWith.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SharedFaces(e.sharedWith, size = 18.dp)
                                // A null sharedLabel result shows as empty text beside the faces.
                                Text(sharedLabel(e) ?: "", style = Txt.xs, color = C.muted, maxLines = 1)
                            }
                        }
                    }
                    ExpensePhotoMark(e, size = 24.dp)
                    Text(e.amount.baht(), style = Txt.sm, fontWeight = FontWeight.Bold, color = C.redText)
                }
            }
        }
    }
}
