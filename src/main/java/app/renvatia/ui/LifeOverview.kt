/*
 * Builds the Compose screens of a life timeline: a scrolling list of ages and a detail view for
 * one year. LifeYearsContent indexes chronicle posts by age and shows each age either as a
 * LifeChapterCard (the current age) or as a LifeYearCover, sending taps back through its
 * onOpenYear and onOpenChapter callbacks. LifeYearContent takes one LifeApi.Year and lays out
 * three panes: facts, memory shelves, and month rows that start writing. Its content is hosted
 * either by a workspace presentation from the composition or by its own scrolling column.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.chunky
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Card for one age, showing its cover, a heading, a title and an excerpt, with a write row below.
 * The title falls back from a non-blank post title to calendarYear and then to age, so with a null
 * calendarYear and no post, age 30 shows "30". onWrite defaults to onOpen, so both tap areas act
 * the same unless the caller passes onWrite.
 */
@Composable
fun LifeChapterCard(
    age: Int,
    post: LifeApi.Post?,
    calendarYear: Int?,
    current: Boolean,
    onOpen: () -> Unit,
    onWrite: () -> Unit = onOpen,
) {
    // The whole card is clickable through chunky(onClick = onOpen). The write row at the bottom
    // has its own pressable handler, so taps there go to onWrite instead.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("life-chapter")
            .chunky(surface = C.raise, onClick = onOpen)
            .padding(S.lg),
        verticalArrangement = Arrangement.spacedBy(S.md),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(80.dp).clip(Radii.md), contentAlignment = Alignment.Center) {
                // The chapter's cover when it has one, the age artwork otherwise.
                val coverUrl = post?.coverUrl?.takeIf { it.isNotBlank() }
                coverUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) }
                    ?: LifeAgeArt(age, Modifier.fillMaxSize())
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.xs)) {
                // The current year gets its own label. Any other year shows the year_title string
                // filled with the age.
                Text(
                    if (current) stringResource(R.string.mobile_lifeThisYear)
                    else stringResource(R.string.year_title, age.toString()),
                    color = C.blueText,
                    style = Txt.label,
                )
                Text(
                    post?.title?.takeIf { it.isNotBlank() } ?: (calendarYear ?: age).toString(),
                    color = C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Txt.h2,
                )
                // A missing post shows the nothing-written text. A post with a null or blank
                // excerpt falls back to the same year_title text used for the heading.
                Text(
                    if (post == null) stringResource(R.string.year_nothingWritten)
                    else post.excerpt?.takeIf { it.isNotBlank() } ?: stringResource(R.string.year_title, age.toString()),
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Txt.sm,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(Radii.md)
                .background(C.surface)
                .pressable(onClick = onWrite)
                .padding(S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and label switch together. No post shows the edit icon with start-chapter
            // text, and an existing post shows the book icon with continue-chapter text.
            Icon(
                if (post == null) Ink.edit else Ink.book,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = C.iconTone,
            )
            Text(
                stringResource(if (post == null) R.string.mobile_lifeStartChapter else R.string.mobile_lifeContinueChapter),
                Modifier.weight(1f),
                color = C.blueText,
                style = Txt.sm,
            )
            Icon(Ink.next, contentDescription = null, modifier = Modifier.size(20.dp), tint = C.iconTone)
        }
    }
}

/**
 * One fact line: the label takes the spare width on the left, the value sits on the right, and the
 * note goes underneath.
 */
@Composable
internal fun LifeFact(label: String, value: String, note: String) {
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.Top) {
            Text(label, Modifier.weight(1f), color = C.ink, style = Txt.sm)
            Text(value, color = C.blueText, style = Txt.h3)
        }
        Text(note, color = C.muted, style = Txt.xs)
    }
}

/**
 * Detail view for one year. The year number is read from the start of y.from and decides which
 * month rows are writable and which day each row passes to onWrite.
 */
@Composable
fun LifeYearContent(
    y: LifeApi.Year,
    onOpenShelf: (LifeApi.Shelf) -> Unit,
    onWrite: (Int) -> Unit,
    nav: FeatureNav? = null,
    today: LocalDate,
) {
    // Takes the first configured locale and falls back to the JVM default if there is none.
    val locale = LocalContext.current.resources.configuration.locales.get(0) ?: Locale.getDefault()
    // The same ordering feeds the shelf list and the open-age action, which opens its first entry.
    val order = lifeShelves(y.shelves)
    // Parses the first four characters of y.from. A non-numeric prefix gives null, and then no
    // month row calls onWrite.
    val yearNumber = y.from.take(4).toIntOrNull()
    // Month labels are remembered per locale. They come from formatting day 1 of each month of a
    // fixed year with the standalone "LLL" pattern, and only the month part matters.
    val yearContent: @Composable ColumnScope.() -> Unit = {
        val monthLabels = remember(locale) {
            (1..12).map { month -> LocalDate.of(2000, month, 1).format(DateTimeFormatter.ofPattern("LLL", locale)) }
        }
        // The year itself: its chapter, figures, shelves, memories, calendar, months and facts.
        YearContentLambda(y, { id -> order.firstOrNull { it.id == id }?.let(onOpenShelf) },
            { cat -> order.firstOrNull { it.category == cat }?.let(onOpenShelf) }, locale, nav, order, today, yearNumber)(this)
        SectionCard(
            title = stringResource(R.string.mobile_lifeWriteYear),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
                monthLabels.forEachIndexed { index, month ->
                    val tomorrow = today.plusDays(1)
                    // Row index 0..11 maps to month index + 1. The month start exists only when
                    // the year number parsed.
                    val monthStart = yearNumber?.let { LocalDate.of(it, index + 1, 1) }
                    // A month counts as future when it starts after the first day of today's
                    // month. In today's year, months after the current one are future; earlier
                    // years have none, and later years make every month future. Non-future rows
                    // are drawn as selected.
                    val future = monthStart != null && monthStart.isAfter(today.withDayOfMonth(1))
                    ListRow(
                        title = month,
                        done = !future,
                        modifier = Modifier.testTag("life-write-${index + 1}"),
                        onClick = {
                            if (!future && yearNumber != null) {
                                // Day encoded as yyyyMMdd.
                                var day = yearNumber * 10000 + (index + 1) * 100 + 1
                                // The default day is the 1st of the row's month. For year 2000,
                                // index 2 gives 2000*10000 + 3*100 + 1 = 20000301. When the row is
                                // today's month in today's year, the day becomes
                                // tomorrow's date instead, which can roll into the next month or
                                // year.
                                if ((index + 1) == today.monthValue && yearNumber == today.year) {
                                    day = tomorrow.year * 10000 + tomorrow.monthValue * 100 + tomorrow.dayOfMonth
                                }
                                // Only non-future rows with a parsed year reach this call.
                                onWrite(day)
                            }
                        }
                    )
                }
                // Opens the first shelf in the lifeShelves order.
                SecondaryButton(
                    stringResource(R.string.mobile_lifeOpenAge),
                    onClick = { onOpenShelf(order.first()) },
                    modifier = Modifier.testTag("life-write-age"),
                )
            }
        }
    }
    // With a workspace presentation present, the same content lambda flows into its Flow.
    // Otherwise it gets its own scrollable padded column. The test tag is the same either way.
    val presentation = LocalWorkspacePresentation.current
    if (presentation != null) {
        presentation.RenderFlow(Modifier.testTag("life-year-content"), scroll = true, content = yearContent)
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("life-year-content")
                .padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.lg),
        ) {
            yearContent()
        }
    }
}

/**
 * Cover tile for an age that isn't the current one. It shows a 1.5:1 banner with the cover or age
 * art, and a badge in the lower-left corner with the calendar year or, if that is null, the age.
 */
@Composable
internal fun LifeYearCover(age: Int, post: LifeApi.Post?, calendarYear: Int?, onOpen: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("life-year-$age")
            .chunky(onClick = onOpen)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.5f)
                .background(C.raise),
            contentAlignment = Alignment.Center,
        ) {
            val coverUrl = post?.coverUrl?.takeIf { it.isNotBlank() }
            coverUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) }
                ?: LifeAgeArt(age, Modifier.fillMaxSize())
            Text(
                (calendarYear ?: age).toString(),
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(S.sm)
                    .clip(Radii.sm)
                    .background(C.surface.copy(alpha = 0.94f))
                    .padding(horizontal = S.sm, vertical = S.xs),
                color = C.ink,
                style = Txt.label,
            )
        }
        Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Text(stringResource(R.string.year_title, age.toString()), color = C.ink, style = Txt.h3)
            // Shows the post title when it is non-blank and the nothing-written text otherwise.
            Text(
                post?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.year_nothingWritten),
                color = C.muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = Txt.xs,
            )
        }
    }
}

@Composable
fun LifeYearsContent(
    currentAge: Int?,
    birthYear: Int?,
    posts: List<LifeApi.Post>,
    onOpenYear: (Int) -> Unit,
    onOpenChapter: (Int, LifeApi.Post?) -> Unit,
) {
    // Keeps only chronicle posts that have an age. associateBy keeps the last post for each age,
    // so duplicates for the same age are replaced by later ones.
    val chapters = posts
        .filter { it.category == "chronicle" && it.age != null }
        .associateBy { it.age!! }
    // Ages counted down from the current age, or else the ages that have a chronicle.
    val ages = currentAge?.let { (it downTo 1).toList() } ?: chapters.keys.sorted()
    // Current age as a chapter card, then every other age as a cover, in a grid.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        LifeYearsContentLambda(currentAge, chapters, birthYear, onOpenYear, onOpenChapter, ages)
    }
}
