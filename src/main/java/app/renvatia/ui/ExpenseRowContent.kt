/*
 * Shows an expense as one row: the faces it is shared with if there are any, then its photo mark,
 * then the amount formatted by money.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.renvatia.net.CalendarApi

@Composable
internal fun ExpenseRowContent(expense: CalendarApi.Expense) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        // With an empty sharedWith list the faces are left out, so the row starts at the photo
        // mark.
        if (expense.sharedWith.isNotEmpty()) SharedFaces(expense.sharedWith, 20.dp)
        ExpensePhotoMark(expense, 24.dp)
        Text(money(expense.amount), color = C.ink, style = Txt.mono)
    }
}
