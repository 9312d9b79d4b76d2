/*
 * Renders one block per active debt: a header with name, metadata and amount, then a strip of
 * month cells whose fill, border, label and clickability come from the paidBy lookup, from runsIn
 * and from comparing each month with todayM. paidBy is keyed first by debt id, then by month
 * string. Interactions leave only through state holders and one call: tapping a header writes
 * editing, tapping a running month calls toggle, and tapping a summary cell writes summary. Both
 * strips iterate months, so summary cells line up under the debt cells.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import kotlinx.coroutines.CoroutineScope
import java.time.YearMonth

/**
 * askAmount, reload and error are only forwarded to toggle. months must hold strings
 * YearMonth.parse accepts, because summary taps parse them and cell labels read their last two
 * characters.
 */
@Composable
internal fun ColumnScope.DebtsSheetContent(
    activeAll: List<CalendarApi.Debt>,
    editing: MutableState<CalendarApi.Debt?>,
    months: List<String>,
    paidBy: Map<String, Map<String, CalendarApi.Payment>>,
    todayM: String,
    scope: CoroutineScope,
    ctx: Context,
    askAmount: MutableState<Pair<CalendarApi.Debt, String>?>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    summary: MutableState<YearMonth?>,
) {
    activeAll.forEach { d ->
        Column(
            Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm)
        ) {
            // Only this header row opens the editor, and month cells handle their own clicks, so
            // tapping a month never sets editing.
            Row(
                Modifier
                    .clickable { editing.value = d },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The badge shows only for the exact lowercase category utilities.
                    if (d.category == "utilities") {
                        Text(
                            stringResource(
                                R.string.mobile_calUtilities
                            ),
                            color = C.yellowText,
                            style = Txt.xs,
                            modifier = Modifier.background(
                                C.warning.copy(alpha = 0.12f),
                                androidx.compose.ui.graphics.RectangleShape
                            )
                                .border(
                                    1.dp, C.warning.copy(alpha = 0.35f),
                                    androidx.compose.ui.graphics.RectangleShape
                                )
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                    Text(d.name, style = Txt.body, color = C.ink,
                        fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops absent parts: a blank creditor turns null through takeIf
                    // and missing start or end months are skipped, while the due-date part is
                    // always kept. For example, a blank creditor with only a start month yields
                    // the due text, a middle dot, then the start month and an arrow.
                    val subMeta = listOfNotNull(
                        d.creditor?.takeIf { it.isNotBlank() },
                        stringResource(R.string.mobile_calDueOn, d.dueDate.toString()),
                        d.startMonth?.let { "$it →" },
                        d.endMonth?.let { "→ $it" }
                    ).joinToString(" · ")
                    Text(subMeta, style = Txt.xs, color = C.muted)
                }
                Text(
                    if (d.isFlexible) stringResource(R.string.mobile_moneyFlexible)
                    else stringResource(
                        R.string.mobile_moneyPerMonth,
                        money(d.amount)
                    ),
                    style = Txt.xs,
                    color = if (d.isFlexible) C.yellowText
                    else C.blueText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // One cell per month; tapping a month the debt runs in toggles its payment.
            Row(
                Modifier.padding(top = S.xs),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                months.forEach { m ->
                    val payment = paidBy[d.id]?.get(m)
                    val run = d.runsIn(m)
                    val paidTint =
                        if (d.isFlexible) C.warning else C.green
                    // A payment wins over every other case, so a paid month stays tinted even
                    // where runsIn is false. Flexible payments get a faint 0.22 alpha tint, and
                    // fixed ones get the solid colour.
                    val bg = when {
                        payment != null ->
                            paidTint.copy(
                                alpha = if (d.isFlexible) 0.22f else 1f
                            )

                        !run -> C.hover
                        m == todayM -> C.blue.copy(alpha = 0.12f)
                        else -> C.surface
                    }
                    val borderc = when {
                        payment == null ->
                            if (m == todayM) C.blue
                            else C.border

                        else -> paidTint
                    }
                    Box(
                        Modifier
                            .weight(1f).height(30.dp)
                            .clip(Radii.sm)
                            .background(bg)
                            .border(1.dp, borderc, Radii.sm)
                            .clickable(enabled = run) {
                                // Reached only for months where runsIn is true, since the
                                // clickable is disabled otherwise.
                                toggle(
                                    scope,
                                    askAmount,
                                    ctx,
                                    reload,
                                    error,
                                    d,
                                    m
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Flexible payments show the amount: 2400 is divided by 1000 and printed
                        // as 2.4k, while 850 prints as 850. Fixed payments show a check mark.
                        // Unpaid cells show the month from the last two characters minus a leading
                        // zero, so 03 shows 3 and 12 stays 12.
                        val label = when {
                            payment != null && d.isFlexible -> {
                                val amount = payment.amount
                                if (amount >= 1000)
                                    "%.1fk".format(amount / 1000)
                                else "%.0f".format(amount)
                            }

                            payment != null -> "✓"
                            else -> m.takeLast(2).trimStart('0')
                        }
                        // Follows the same order as the fill: a distinct colour on the solid
                        // fixed-paid fill, yellow on the faint flexible fill, muted for open
                        // running months, and the border colour for months outside the run.
                        val fg = when {
                            payment != null && !d.isFlexible ->
                                C.onBlue

                            payment != null -> C.yellowText
                            run -> C.muted
                            else -> C.border
                        }
                        Text(
                            label, color = fg,
                            style = Txt.xs,
                            fontWeight =
                                if (payment != null) FontWeight.Bold
                                else FontWeight.Normal,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
    // Exactly one of this placeholder and the summary block renders, so an empty list shows no
    // summary strip.
    if (activeAll.isEmpty())
        Text(
            stringResource(R.string.common_nothingYet),
            modifier = Modifier.padding(S.md),
            color = C.muted,
            style = Txt.sm,
        )
    if (activeAll.isNotEmpty()) {
        Column(
            Modifier.padding(horizontal = S.md).padding(bottom = S.md)
        ) {
            Text(
                stringResource(R.string.mobile_calSummary),
                style = Txt.xs, color = C.muted
            )
            // Uses the same weight, 3dp spacing and months list as each debt strip, so every
            // summary cell sits under its month column.
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                months.forEach { m ->
                    Box(
                        Modifier
                            .weight(1f).height(30.dp)
                            .clip(Radii.sm)
                            .background(C.surface)
                            .border(1.dp, C.border, Radii.sm)
                            .clickable {
                                // YearMonth.parse expects ISO year-month text and throws
                                // DateTimeParseException otherwise.
                                summary.value = YearMonth.parse(m)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Ink.pie,
                            null,
                            Modifier.size(16.dp),
                            tint = C.muted
                        )
                    }
                }
            }
        }
    }
}
