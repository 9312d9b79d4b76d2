/*
 * Draws one year of a life as a run of sibling cards from a single LifeApi.Year value: a header
 * with progress through the year, a grid of six count tiles, a thumbnail strip, a day heat map, a
 * money card, a card of what was kept up and an open-year button. YearDashboard keeps no state of
 * its own. It emits its pieces straight into the caller's layout, so the caller decides how they
 * stack. Taps go out only through the callbacks. The progress figure is computed again from
 * today's date on every recomposition.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.KeyValue
import app.renvatia.ui.kit.MonthBars
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.YearHeat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max

/** Year dashboard: progress through the year, a tile grid of counts, and cards for days, money and what was kept up. */
@Composable
fun YearDashboard(
    year: LifeApi.Year,
    onOpenYear: () -> Unit,
    onOpenTab: (i: Int?) -> Unit,
    onOpenGps: (LifeApi.Year) -> Unit,
    onOpenMoney: () -> Unit,
) {
    // Takes the first four characters of year.from as the year number, for example "2023-04-12"
    // gives 2023. If those characters are not digits the value is null, and every tab tap then
    // passes null to onOpenTab.
    val yearInt = year.from.take(4).toIntOrNull()
    SectionCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().clickable(onClick = onOpenYear).padding(S.md),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Puts the age title and the date range on one row, aligned to their bottoms, so the
            // smaller range text sits on the title's baseline area.
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Bottom) {
                Text(stringResource(R.string.year_title, year.age.toString()),
                    style = Txt.h2, color = C.ink, fontWeight = FontWeight.Bold)
                Text("${year.from} – ${year.to}", style = Txt.sm, color = C.muted,
                    modifier = Modifier.padding(bottom = 3.dp))
            }
            // Divides the days elapsed since year.from by the days in the range and clamps the
            // result to 0..1. For example, from 2023-04-12 to 2024-04-12 is 366 days, and on
            // 2023-10-11 the elapsed count is 182, so the fraction is about 0.497. If either date
            // fails to parse, the fraction falls back to 0.
            val frac = runCatching {
                val a = LocalDate.parse(year.from); val b = LocalDate.parse(year.to)
                // Raising the span to at least one day stops equal from and to dates from dividing
                // by zero.
                val total = max(ChronoUnit.DAYS.between(a, b), 1L)
                (ChronoUnit.DAYS.between(a, LocalDate.now()).toFloat() / total).coerceIn(0f, 1f)
            }.getOrDefault(0f)
            // The outer box is the full-width track. The inner box fills only frac of that width,
            // so 0.497 colours just under half the bar.
            Box(
                Modifier.fillMaxWidth().height(8.dp).background(C.hover),
            ) {
                Box(Modifier.fillMaxWidth(frac).height(8.dp).background(C.blue))
            }
            // Multiplying by 100 and converting to an integer truncates rather than rounds, so
            // 0.497 is shown as 49.
            Text(stringResource(R.string.mobile_hmYearProgress, "${(frac * 100).toInt()}"),
                style = Txt.xs, color = C.muted)
            // Uses the placeholder text when the chapter is missing, has no title, or has a title
            // that is blank.
            Text(year.chapter?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.year_nothingWritten),
                style = Txt.body, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // 3x2 tile grid: count on top, category label underneath.
    val tabs = listOf(
        Triple("${year.photos}", stringResource(R.string.year_photos)) { onOpenTab(yearInt) },
        Triple("${year.clips}", stringResource(R.string.year_clips)) { onOpenTab(yearInt) },
        Triple("${year.places}", stringResource(R.string.year_places)) { onOpenTab(yearInt) },
        Triple(year.gps?.let { "%.0f".format(it.km) } ?: "—",
            year.gps?.let { stringResource(R.string.year_tracked, "${it.days}") }
                ?: stringResource(R.string.year_km)) { onOpenGps(year) },
        Triple(year.money?.let { yearMoney(it.total) } ?: "—",
            stringResource(R.string.year_money)) { onOpenMoney() },
        Triple("${year.shelves.count { it.id != null }}",
            stringResource(R.string.year_shelves)) { onOpenYear() },
    )
    // The tiles sit on the border colour with 1dp padding and 1dp gaps. The border colour shows
    // through those gaps as hairline grid lines between the tile surfaces.
    Column(
        Modifier.fillMaxWidth()
            .background(C.border).padding(1.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // chunked(3) splits the six tiles into two rows of three. If the list ever held seven
        // tiles, the last row would hold one tile, and its weight would stretch it across the
        // whole width.
        tabs.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                // Each triple is unpacked into count text, label and tap action. The GPS tile
                // shows kilometres with no decimals and a tracked-days label, or a dash when there
                // is no GPS data. The shelves tile counts only shelves whose id is not null.
                row.forEach { (n, label, onClick) ->
                    Column(
                        Modifier.weight(1f).background(C.surface)
                            .clickable(onClick = onClick)
                            .padding(horizontal = S.sm, vertical = S.sm),
                    ) {
                        Text(n, style = Txt.h3, color = C.ink, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(label, style = Txt.xs, color = C.muted, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }

    // Thumbnail strip
    if (year.strip.isNotEmpty()) {
        // LazyRow composes only the thumbnails that are on screen. The whole strip is left out
        // when year.strip is empty.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            items(year.strip) { t ->
                Box(
                    Modifier.width(58.dp).height(58.dp)
                        .clip(RectangleShape).clickable(onClick = { onOpenTab(yearInt) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Thumb(t.first, Modifier.fillMaxSize())
                }
            }
        }
    }

    // Every day of the year as a heat map.
    SectionCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.year_everyDay), style = Txt.label, color = C.ink,
            modifier = Modifier.padding(start = S.md, top = S.md, bottom = S.sm))
        // Passes two parallel lists taken from year.days in the same order. They have equal
        // length: one holds each day's photo count, the other each day's note.
        YearHeat(
            year.days.map { it.photos }, year.days.map { it.note },
            Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.md).height(86.dp))
    }

    // Money this year, monthly bars, the top three entries.
    year.money?.let { m ->
        SectionCard(Modifier.fillMaxWidth().clickable(onClick = onOpenMoney)) {
            Row(
                Modifier.padding(start = S.md, top = S.md, end = S.md),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(stringResource(R.string.year_money), style = Txt.label,
                    color = C.ink, modifier = Modifier.weight(1f))
                // The per-month figure is always the total divided by 12, however many months
                // actually have entries. For example, a total of 2400 shows 200 per month.
                Text("${yearMoney(m.total)} · ${stringResource(R.string.year_perMonth, yearMoney(m.total / 12))}",
                    style = Txt.sm, color = C.textMid)
            }
            // Passes only the second value of each month pair to the bars.
            MonthBars(
                m.months.map { it.second },
                Modifier.fillMaxWidth().padding(S.md).height(56.dp))
            // Shows at most three top entries, fewer if there are fewer. Each label puts the
            // currency before the operation.
            m.top.take(3).forEach { (op, cur, amt) ->
                KeyValue("$cur $op", yearMoney(amt),
                    Modifier.padding(horizontal = S.md))
            }
            Spacer(Modifier.height(S.sm))
        }
    }

    // Life kept up well: checklist, the things kept, the longest day tracked.
    year.kept?.let { k ->
        SectionCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.mobile_lifeKeptUp), style = Txt.label, color = C.ink,
                modifier = Modifier.padding(start = S.md, top = S.md, bottom = S.xs))
            // The checklist row appears only when year.checklist is present. The card as a whole
            // depends only on year.kept.
            year.checklist?.let { c ->
                KeyValue(stringResource(R.string.year_checklistTitle),
                    stringResource(R.string.year_checklistFact, "${c.days}", "${c.ticks}", "${c.streak}"),
                    Modifier.padding(horizontal = S.md))
            }
            KeyValue(stringResource(R.string.year_notesTitle),
                stringResource(R.string.year_notesFact, "${k.notes}"),
                Modifier.padding(horizontal = S.md))
            KeyValue(stringResource(R.string.year_billsTitle),
                stringResource(R.string.year_billsFact, "${k.billsPaid}"),
                Modifier.padding(horizontal = S.md))
            KeyValue(stringResource(R.string.year_plansTitle),
                stringResource(R.string.year_plansFact, "${k.plansDue}"),
                Modifier.padding(horizontal = S.md))
            // Appears only when both GPS data and a longest day exist. The kilometres are rounded
            // to whole numbers and placed before the day.
            year.gps?.longestDay?.let { (day, km) ->
                KeyValue(stringResource(R.string.year_longestTitle),
                    "%.0f km · %s".format(km, day),
                    Modifier.padding(horizontal = S.md))
            }
            Spacer(Modifier.height(S.sm))
        }
    }

    // This full-width button calls the same onOpenYear as the header card and the shelves tile.
    Text(
        stringResource(R.string.mobile_hmOpenYear),
        style = Txt.body, color = C.onBlue, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
            .background(C.blue).clickable(onClick = onOpenYear)
            .padding(vertical = 14.dp),
    )
}
