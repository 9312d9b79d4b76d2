/*
 * Renders one shared-calendar group as a tappable list row whose subtitle joins a status or role
 * label, a people count and an owed amount with " · ", and whose tap opens that group by writing
 * its id into the caller's selection state and into the shared calendar tab requests.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedCalendarDrafts
import app.renvatia.ui.kit.ListRow

@Composable
internal fun ColumnScope.SharedCalendarRowContent(
    entry: SharedCalendarApi.Space,
    selected: MutableState<String?>,
    draft: MutableState<SharedCalendarApi.Note?>,
    manage: MutableState<Boolean>,
) {
    // The owed segment is added only when owedMinor is above zero, so a zero or negative amount
    // leaves no dangling separator.
    val owed = if (entry.owedMinor > 0) " · ${stringResource(R.string.mobile_gOwe, sharedMoney(entry.owedMinor))}" else ""
    // A "pending" status replaces the role label, and the people segment is skipped at zero. For
    // example, a non-pending entry with peopleCount 3 and owedMinor 0 gives "<role> · <3 people>".
    val meta = stringResource(
        if (entry.status == "pending") R.string.mobile_csPending else roleRes(entry.role),
    ) + (if (entry.peopleCount > 0) {
        " · ${stringResource(R.string.mobile_gPeople, entry.peopleCount.toString())}"
    } else {
        ""
    }) + owed

    ListRow(
        title = entry.name,
        leading = { StrengthProgress(entry.strength) },
        subtitle = meta,
        trailing = { Text("›", color = C.muted) },
        onClick = {
            selected.value = entry.id
            draft.value = null
            manage.value = false
            // Point the calendar tab at the opened group and clear any finance request.
            TabRequests.calendarFinanceKind.value = null
            TabRequests.calendarFinanceItem.value = null
            TabRequests.calendarFinanceMode.value = null
            TabRequests.calendarSpace.value = entry.id
        },
    )
}
