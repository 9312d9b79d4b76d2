/*
 * What the Life screens share: number, date and month labels in the user's locale, the month and
 * day picks of the year calendar, the bar scale of the monthly chart, the shelf order and art, the
 * items of the years grid, and the sections of one year (stats, shelves, memories, kept).
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** A failure as the user reads it. */
internal fun errUser(t: Throwable): String = t.message ?: t.javaClass.simpleName

/** A count in the locale's digits and grouping. */
fun lifeNumber(n: Int, locale: Locale): String = NumberFormat.getIntegerInstance(locale).format(n)

/** An amount in the locale, with at most [decimals] decimals. */
fun lifeNumber(v: Double, locale: Locale, decimals: Int = 0): String =
    NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = decimals }.format(v)

/** A "yyyy-MM-dd" day as the locale writes a medium date; the text itself when unreadable. */
fun lifeDate(iso: String, locale: Locale): String = runCatching {
    LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
}.getOrDefault(iso)

/** A "yyyy-MM" month as "MMM yyyy" in the locale; the text itself when unreadable. */
fun lifeMonth(ym: String, locale: Locale): String = runCatching {
    YearMonth.parse(ym.take(7)).format(DateTimeFormatter.ofPattern("LLL yyyy", locale))
}.getOrDefault(ym)

/** The months the year's days fall in, oldest first. */
fun lifeMonths(days: List<LifeApi.YearDay>): List<YearMonth> =
    days.mapNotNull { runCatching { YearMonth.parse(it.day.take(7)) }.getOrNull() }.distinct().sorted()

/** The day a calendar opens on: today when it has a record, else the latest day not after today. */
fun lifeDefaultDay(days: List<LifeApi.YearDay>, today: LocalDate): LifeApi.YearDay? {
    val iso = today.toString()
    return days.firstOrNull { it.day == iso } ?: days.filter { it.day <= iso }.maxByOrNull { it.day }
}

/** The month's cells, Monday first: null pads the first week and the last one. */
fun lifeCalendar(month: YearMonth): List<LocalDate?> {
    val lead = month.atDay(1).dayOfWeek.value - 1
    val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
    val cells = List(lead) { null } + days
    return cells + List((7 - cells.size % 7) % 7) { null }
}

/** How strongly a day with [photos] of the year's [maximum] is tinted: 0.16 to 0.64. */
fun lifeHeatLevel(photos: Int, maximum: Int): Float =
    0.16f + 0.48f * (photos.coerceIn(0, maximum).toFloat() / maximum.coerceAtLeast(1))

/** The bars of the monthly chart: each month's spending, null when it has none. */
fun lifeBarValues(months: List<LifeApi.Month>): List<Double?> = months.map { m -> m.spent?.takeIf { it.isFinite() } }

/** The chart's top and bottom, always taking in zero. */
data class LifeBarScale(val high: Double, val low: Double) {
    val range: Double get() = (high - low).takeIf { it > 0 } ?: 1.0
}

fun lifeBarScale(values: List<Double?>): LifeBarScale {
    val known = values.filterNotNull()
    val high = maxOf(0.0, known.maxOrNull() ?: 0.0)
    val low = minOf(0.0, known.minOrNull() ?: 0.0)
    return if (high == low) LifeBarScale(1.0, 0.0) else LifeBarScale(high, low)
}

/** A tap on the chart picks the month whose slot it falls in. */
suspend fun PointerInputScope.selectMonthOnTap(months: List<LifeApi.Month>, selected: MutableState<String?>) {
    detectTapGestures { tap ->
        if (months.isEmpty()) return@detectTapGestures
        val i = (tap.x / (size.width.toFloat() / months.size)).toInt().coerceIn(0, months.lastIndex)
        selected.value = months[i].month
    }
}

/** Shelves written first, then the empty ones, each group in the categories' order. */
fun lifeShelves(shelves: List<LifeApi.Shelf>): List<LifeApi.Shelf> =
    shelves.sortedWith(compareBy({ it.id == null }, { LifeApi.CATEGORIES.indexOf(it.category) }))

/** The categories a post can have, in the editor's order. */
val LIFE_CATEGORIES: List<String> get() = LifeApi.CATEGORIES

@Composable
fun lifeCategoryLabel(category: String): String = when (category) {
    "chronicle" -> stringResource(R.string.chronicles_title)
    else -> category.replaceFirstChar { it.uppercase() }
}

/** The category's art (the chronicle's for one that has none). */
@Composable
fun LifeArt(category: String, modifier: Modifier = Modifier) {
    val res = when (category) {
        "health" -> R.drawable.game_life_health
        "learning" -> R.drawable.game_life_learning
        "love" -> R.drawable.game_life_love
        "work" -> R.drawable.game_life_work
        "journal" -> R.drawable.game_life_calendar
        else -> R.drawable.game_life_chronicle
    }
    ThemeArt(res, modifier)
}

/** An age's cover: the chronicle art with the age over it. */
@Composable
fun LifeAgeArt(age: Int, modifier: Modifier = Modifier) {
    Box(modifier.background(C.raise), contentAlignment = Alignment.Center) {
        LifeArt("chronicle", Modifier.fillMaxSize())
        Text(age.toString(), color = C.ink, style = Txt.h2, fontWeight = FontWeight.Black)
    }
}

/** The years grid's current-age card. */
@Composable
fun LazyGridItemScope.lifeChapterItem(
    age: Int,
    chapters: Map<Int, LifeApi.Post>,
    birthYear: Int?,
    onOpenYear: (Int) -> Unit,
    onOpenChapter: (Int, LifeApi.Post?) -> Unit,
) {
    val post = chapters[age]
    LifeChapterCard(age, post, birthYear?.let { it + age }, true, { onOpenYear(age) }, { onOpenChapter(age, post) })
}

/** One past year in the years grid. */
@Composable
fun LazyGridItemScope.lifeYearItem(age: Int, chapters: Map<Int, LifeApi.Post>, birthYear: Int?, onOpenYear: (Int) -> Unit) {
    LifeYearCover(age, chapters[age], birthYear?.let { it + age }) { onOpenYear(age) }
}

@Composable
fun LazyGridItemScope.lifeYearsEmptyItem() = LifeOverviewChroniclesEmpty()

/** A thumbnail of the year's strip; a tap opens Stories on that year. */
@Composable
fun LifeStripItem(entry: Pair<String, String>, nav: FeatureNav, photoYear: Int?, locale: Locale?) {
    Column(Modifier.size(84.dp, 104.dp).clip(Radii.md).chunky(12.dp, onClick = { nav.openStories(photoYear) })) {
        RemoteThumb(entry.first, Modifier.fillMaxWidth().size(84.dp))
        Text(lifeDate(entry.second, locale ?: Locale.getDefault()), Modifier.padding(horizontal = 4.dp), color = C.muted, style = Txt.xs, maxLines = 1)
    }
}

@Composable
internal fun BoxWithConstraintsScope.yearStats(stats: List<LifeStat>) = LifeStatsGrid(stats)

/** The year's shelves as tiles: a written one opens its post, an empty one starts writing it. */
@Composable
fun BoxWithConstraintsScope.shelvesSection(shelves: List<LifeApi.Shelf>, onOpenShelf: (String) -> Unit, onWrite: (String) -> Unit) {
    val cols = if (maxWidth >= 540.dp) 3 else 2
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        lifeShelves(shelves).chunked(cols).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                row.forEach { shelf ->
                    val id = shelf.id
                    Column(
                        Modifier.weight(1f).testTag("life-shelf-${shelf.category}")
                            .chunky(16.dp, onClick = { if (id != null) onOpenShelf(id) else onWrite(shelf.category) })
                            .padding(S.md),
                        verticalArrangement = Arrangement.spacedBy(S.xs),
                    ) {
                        LifeArt(shelf.category, Modifier.size(40.dp))
                        Text(lifeCategoryLabel(shelf.category), color = C.muted, style = Txt.xs)
                        Text(shelf.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.year_nothingWritten),
                            color = if (id != null) C.ink else C.muted, style = Txt.sm, maxLines = 2)
                    }
                }
                repeat(cols - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun memoriesSection(year: LifeApi.Year, locale: Locale, nav: FeatureNav?, photoYear: Int?) {
    if (nav != null) LifeYearStripSection(year, locale, nav, photoYear).run { Column { invoke() } }
}

@Composable
fun keptSection(year: LifeApi.Year, locale: Locale) {
    LifeYearFactsSection(year, locale).run { Column { invoke() } }
}

/** The kept-up card's note: counts are the year's. */
@Composable
fun keptLegend() {
    Text("✓", color = C.green, style = Txt.xs)
}
