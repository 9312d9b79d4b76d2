/*
 * Renders the list of stored long-acting contraception records from the given CycleApi state. Each
 * record becomes one ListRow with its kind label, its period and note, and a countdown to expiry
 * measured from the passed-in today. Clicking a row only writes the record into larcEdit; the
 * caller owns that state and opens the editor from it.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.ListRow
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import androidx.compose.ui.res.stringResource

/** Body of the LARC records Section: empty hint, or one list row per record
 *  (kind label + days-to-expiry aside + date/note subtitle). Opens the
 *  `larcEdit` editor sheet on click. */
@Composable
internal fun ColumnScope.CyclePillContent(s: CycleApi.State, today: LocalDate, larcEdit: MutableState<CycleApi.Larc?>) {
    // The hint shows only for an empty list; with records present the loop below draws the rows
    // instead.
    if (s.larc.isEmpty()) Text(stringResource(R.string.common_nothingYet), Modifier.padding(S.md), color = C.muted, style = Txt.sm)
    s.larc.forEach { l ->
        val d = day(l.expires)?.let { ChronoUnit.DAYS.between(today, it) }
        // LARC_KINDS holds pairs of kind id and label resource, matched on the id; an unknown kind
        // gives null.
        val kind = LARC_KINDS.firstOrNull { it.first == l.kind }
        // A null match falls back to the generic Other label, so unrecognised kinds still render.
        val label = stringResource(kind?.second ?: R.string.mobile_cycLarcOther)
        val period = "${plannerDate(l.started)} → ${plannerDate(l.expires)}"
        // listOfNotNull drops a null note, so the subtitle is the period alone, with no trailing
        // separator.
        ListRow(
            title = label,
            subtitle = listOfNotNull(period, l.note).joinToString(" · "),
            aside = {
                Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
                    // d counts whole days from today to expiry and is null when day() can't read
                    // the expiry, which hides the countdown. With expiry two days past, d = -2; on
                    // the expiry day itself d = 0; both show the due text in the danger colour.
                    if (d != null) Text(if (d <= 0) stringResource(R.string.cyc_due) else stringResource(R.string.cyc_larcDays, d), style = Txt.sm, color = if (d <= 0) C.danger else C.muted, maxLines = 1)
                    Text(stringResource(R.string.com_edit), style = Txt.base, color = C.sage)
                }
            },
            onClick = { larcEdit.value = l },
        )
    }
}
