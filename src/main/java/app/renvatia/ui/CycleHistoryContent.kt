/*
 * Renders cycle periods as tappable rows, walking the list from its last entry to its first. Each
 * row shows the date range, the period length, the gap to the following period's start and up to
 * three of the most often logged symptoms, read from a per-day map keyed by ISO date strings.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.padding
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.ListRow
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable internal fun ColumnScope.CycleHistoryContent(
    ps: List<CycleApi.Period>,
    onLog: (LocalDate) -> Unit,
    byDay: Map<String, CycleApi.Day>,
) {
    if (ps.isEmpty()) Text(stringResource(R.string.common_nothingYet), color = C.muted, style = Txt.sm, modifier = Modifier.padding(S.md))
    // The last entry has no i + 1 neighbour, so its row shows no gap.
    for (i in ps.indices.reversed()) {
        val p = ps[i]; val nextStart = ps.getOrNull(i + 1)?.start
        // For example, starts 28 days apart yield a gap of 28.
        val gap = nextStart?.let { ChronoUnit.DAYS.between(LocalDate.parse(p.start), LocalDate.parse(it)) }
        val start = LocalDate.parse(p.start)
        // symptoms logged over the period; the three most frequent are shown
        val symps = mutableListOf<String>()
        for (d in 0 until p.days) byDay[start.plusDays(d.toLong()).toString()]?.symptoms?.let { symps.addAll(it) }
        // Because the sort is stable, equal counts keep the order in which the symptoms were first
        // collected.
        val top = symps.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
        // Keys missing from SYMPTOM_KEYS are dropped, so fewer than three labels may appear.
        val sig = top.mapNotNull { e -> SYMPTOM_KEYS.firstOrNull { it.first == e.key }?.second }
        var det = listOfNotNull(stringResource(R.string.mobile_cycDays, "${p.days}"), gap?.let { "↻ ${stringResource(R.string.mobile_cycDays, "$it")}" })
            .joinToString(" · ")
        if (sig.isNotEmpty()) det += " · " + sig.map { stringResource(it) }.joinToString(", ")
        ListRow(
            title = plannerDate(p.start) + " – " + plannerDate(p.end),
            leading = { Text("●", color = C.muted) },
            subtitle = det,
            onClick = { onLog(start) },
        )
    }
}
