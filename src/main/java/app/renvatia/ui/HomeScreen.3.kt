/*
 * Renders the upcoming items from a HomeApi.Upcoming value as one tappable row per date, under a
 * header row. Each date is compared with the response's own today value to choose its label:
 * today, tomorrow, or day of month plus short weekday name in the default locale. Tapping a row
 * passes that group's date string to onOpenDay. Items inside a row wrap onto new lines as needed,
 * and each may carry an amount.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Coming-soon strip: upcoming items grouped by day, each day row opens that day. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComingSoon(up: HomeApi.Upcoming, onOpenDay: (date: String) -> Unit) {
    // If today can't be parsed it stays null, so no row gets the today or tomorrow label or the
    // today colour.
    val today = runCatching { LocalDate.parse(up.today) }.getOrNull()
    val locale = Locale.getDefault()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.sm, vertical = S.xs),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoText(Mono.soon, stringResource(R.string.home_comingSoon),
                modifier = Modifier.weight(1f), style = Txt.label)
            Text(stringResource(R.string.home_nextDays), color = C.muted, style = Txt.xs)
        }
        // The loop below draws nothing for an empty list, so this text is the only content under
        // the header.
        if (up.items.isEmpty()) {
            Text(stringResource(R.string.home_nothingSoon), color = C.muted, style = Txt.xs)
        }
        // Kotlin's groupBy keeps keys in first-seen order, so rows follow the input order and are
        // not sorted by date.
        for ((date, items) in up.items.groupBy { it.date }) {
            val d = runCatching { LocalDate.parse(date) }.getOrNull()
            // A date two days after today gives 2 and falls through to the weekday label. A date
            // that fails to parse keeps its raw string as the label.
            val diff: Int? = if (today != null && d != null) ChronoUnit.DAYS.between(today, d).toInt() else null
            val label = when {
                diff == 0 -> stringResource(R.string.common_today)
                diff == 1 -> stringResource(R.string.home_tomorrow)
                else -> d?.let { "${it.dayOfMonth} ${it.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)}" } ?: date
            }
            // The click sends the original date string, not the parsed date.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDay(date) },
                verticalAlignment = Alignment.Top,
            ) {
                Text(label,
                    modifier = Modifier.width(56.dp),
                    color = if (diff == 0) C.redText else C.blueText,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, style = Txt.xs)
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    for (item in items) {
                        // Items of type "cycle" show a fixed resource string instead of their own
                        // title.
                        val t = if (item.type == "cycle") stringResource(R.string.mobile_cycForecast) else item.title
                        // "%,.0f" adds grouping separators and drops decimals, so 12500 gives "
                        // ฿12,500" in an English locale. A null amount adds nothing.
                        val amt = item.amount?.let { " ฿" + String.format("%,.0f", it.toDouble()) } ?: ""
                        MonoText(Mono.of(item.type), t + amt)
                    }
                }
            }
        }
    }
}
