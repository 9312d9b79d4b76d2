/*
 * Renders the life years as a lazy grid. The composable picks the column count from the width it
 * is given and hands the grid scope to composer. Composer then adds a full-width item for the
 * current year, a full-width header, one cell per other year, and an empty-state item. The
 * callbacks are passed through unchanged to the item builders.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi

// Grid of life years; three columns on wide screens, two otherwise.
@Composable
internal fun BoxWithConstraintsScope.LifeYearsContentLambda(
    age: Int?,
    chapters: Map<Int, LifeApi.Post>,
    birthYear: Int?,
    onOpenYear: (Int) -> Unit,
    onOpenChapter: (Int, LifeApi.Post?) -> Unit,
    ages: List<Int>,
) {
    // maxWidth comes from the BoxWithConstraintsScope receiver, so this must be called inside
    // BoxWithConstraints; a width of exactly 600.dp already counts as wide.
    val wide = maxWidth >= 600.dp
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (wide) 3 else 2),
        modifier = Modifier.fillMaxSize().testTag("life-years"),
        contentPadding = PaddingValues(S.md),
        verticalArrangement = Arrangement.spacedBy(S.md),
        horizontalArrangement = Arrangement.spacedBy(S.md),
        content = { composer(age, ages, chapters, birthYear, onOpenYear, onOpenChapter, this) },
    )
}

// Current year first, then a header and the other years, or the empty state when there are none.
private fun composer(
    age: Int?,
    ages: List<Int>,
    chapters: Map<Int, LifeApi.Post>,
    birthYear: Int?,
    onOpenYear: (Int) -> Unit,
    onOpenChapter: (Int, LifeApi.Post?) -> Unit,
    scope: LazyGridScope,
) {
    // A negative age skips the current-year item, but the filter below still removes that value
    // from past.
    if (age != null && age >= 0) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) { lifeChapterItem(age, chapters, birthYear, onOpenYear, onOpenChapter) }
    }
    // For example, ages [30, 31, 32] with age 31 gives past [30, 32], and a null age keeps every
    // entry.
    val past = ages.filter { it != age }
    if (past.isNotEmpty()) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) {
            Column(
                modifier = Modifier.padding(top = S.sm),
                verticalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                Text(stringResource(R.string.mobile_lifePastYears), style = Txt.h3, color = C.ink)
                // The count is taken from chapters, not from past, so it includes the current
                // year's chapter.
                Text(stringResource(R.string.chronicles_chaptersMany, chapters.size.toString()), style = Txt.xs, color = C.muted)
            }
        }
    }
    // Each year is its own key, so cells keep their identity when the list changes; Compose
    // requires these keys to be unique.
    scope.items(past, key = { it }) { year ->
        lifeYearItem(year, chapters, birthYear, onOpenYear)
    }
    // Any non-null age suppresses the empty state, even when past is empty.
    if (past.isEmpty() && age == null) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) {
            lifeYearsEmptyItem()
        }
    }
}
