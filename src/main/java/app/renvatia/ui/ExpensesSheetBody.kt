/*
 * Builds a Compose content lambda for a column-scoped container that shows spending by category: a
 * ring of colored slices with the overall total in its center, then one row per category. Rows
 * follow the order of byCatSum, and each id is looked up in byCat. An id with no entry there gets
 * a placeholder icon and name, and its row can't be clicked. Tapping a known row writes that
 * category into catManager and sets catManagerOpen, two states the caller owns and reads.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi

/** Expenses by category: a donut with the total, then one bar per category. */
internal fun ExpensesSheetBody(
    byCatSum: List<Map.Entry<String, Double>>,
    byCat: Map<String, CalendarApi.Category>,
    total: Double,
    catManager: MutableState<CalendarApi.Category?>,
    catManagerOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(horizontal = S.md).padding(bottom = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every entry yields a slice in byCatSum order, including ids missing from byCat, whose
        // color comes from catColor(null).
        val slices = byCatSum.map { (k, v) -> catColor(byCat[k]) to v }
        // donut with the total in the middle
        Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
            // Box draws its children in order, so the ring is drawn first and the label column
            // sits centered on top of it.
            Ring(slices, Modifier.size(150.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.mobile_moneyTotal),
                    color = C.muted, style = Txt.xs,
                )
                Text(
                    baht(total),
                    color = C.ink, fontWeight = FontWeight.Bold, style = Txt.body,
                )
            }
        }
        byCatSum.forEach { (id, amt) ->
            val c = byCat[id]
            val col = catColor(c)
            // The total > 0 check avoids dividing by zero; for example, amt 250 of total 1000
            // gives 25.0, while a zero total gives 0.0 for every row.
            val pct = if (total > 0) amt / total * 100 else 0.0
            Row(
                // Each line also opens the category manager for that category.
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = c != null) {
                        // The click is disabled when c is null, so this handler only ever stores a
                        // real category before raising the open flag.
                        catManager.value = c
                        catManagerOpen.value = true
                    },
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A category's own icon text is used when present; a missing category or a null
                // icon falls back to the mono expense icon.
                c?.icon?.let { Text(it, style = Txt.body) }
                    ?: MonoIcon(Mono.expense, size = 18.dp)
                // The fixed width plus single-line ellipsis keeps every bar starting at the same x
                // across rows, and "—" marks ids with no category.
                Text(
                    c?.name ?: "—",
                    modifier = Modifier.width(84.dp),
                    color = C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = Txt.sm,
                )
                Box(
                    Modifier.weight(1f).height(8.dp).clip(Radii.pill).background(C.hover),
                ) {
                    // The fill fraction is pct / 100, clamped to 0.02..1, so 25% fills 0.25 while
                    // 0.5% or 0% still shows a 0.02 sliver.
                    Box(
                        Modifier.fillMaxWidth(fraction = ((pct / 100).toFloat()).coerceIn(0.02f, 1f))
                            .fillMaxHeight()
                            .background(col, Radii.pill),
                    )
                }
                // The zero-decimal format rounds to a whole percent, so 24.6 shows as "25%", in a
                // fixed-width right-aligned column.
                Text(
                    "%.0f%%".format(pct), modifier = Modifier.width(36.dp),
                    color = C.muted, textAlign = TextAlign.End, style = Txt.xs,
                )
                // The amount uses the same category color as its bar and slice, which ties the row
                // to its part of the ring.
                Text(
                    baht(amt), modifier = Modifier.width(76.dp),
                    color = col, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End, style = Txt.sm,
                )
            }
        }
    }
}
