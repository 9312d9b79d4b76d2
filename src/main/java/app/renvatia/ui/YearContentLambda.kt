/*
 * Renders one year of a life overview as the body of a Compose column. It shows a chapter card,
 * six stat tiles, the year's shelves with a progress line, then optional memories, a daily
 * calendar, a monthly chart and a kept-up card. The class is itself a function over ColumnScope,
 * so an instance can go wherever a ColumnScope content lambda is expected. All data comes in
 * through the constructor, and the class keeps no state between compositions. Taps go out through
 * the two String callbacks or through the nullable nav.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.SectionCard
import java.time.LocalDate
import java.util.Locale

internal class YearContentLambda(
    private val year: LifeApi.Year,
    private val onOpenShelf: (String) -> Unit,
    private val onWrite: (String) -> Unit,
    private val locale: Locale,
    private val nav: FeatureNav?,
    private val shelves: List<LifeApi.Shelf>,
    private val today: LocalDate,
    private val photoYear: Int?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // The start year is the first four characters of `from` parsed as an Int, or null if
            // they are not numeric; for example, "2019-05-01" gives 2019. The card is marked
            // current when `age` equals `currentAge`.
            LifeChapterCard(year.age, year.chapter, year.from.take(4).toIntOrNull(), year.age == year.currentAge, { openChapter(year, onOpenShelf, onWrite) })
            Text(stringResource(R.string.mobile_lifeOverview), style = Txt.h3, color = C.ink)
            // Each tile's tap action exists only when nav is non-null; otherwise it is null.
            // Missing gps or money data shows "—", and its label falls back to the plain km or
            // money string. The shelves tile counts only shelves with a non-null id and never gets
            // a tap action.
            val lifeStats = listOf(LifeStat(lifeNumber(year.photos, locale), stringResource(R.string.year_photos), Ink.image, nav?.let { { openPhotoStories(it, photoYear) } }), LifeStat(lifeNumber(year.clips, locale), stringResource(R.string.year_clips), Ink.movie, nav?.let { { openClipStories(it, photoYear) } }), LifeStat(lifeNumber(year.places, locale), stringResource(R.string.year_places), Ink.place, nav?.let { { openPlaceStories(it, photoYear) } }), LifeStat(year.gps?.let { "${lifeNumber(it.km, locale)} ${stringResource(R.string.year_km)}" } ?: "—", year.gps?.let { stringResource(R.string.year_tracked, lifeNumber(it.days, locale)) } ?: stringResource(R.string.year_km), Ink.route, nav?.let { { openGps(it, year) } }), LifeStat(year.money?.let { lifeNumber(it.total, locale) } ?: "—", year.money?.let { stringResource(R.string.year_spent, lifeNumber(it.count, locale)) } ?: stringResource(R.string.year_money), Ink.payments, nav?.let { { openExpenses(it) } }), LifeStat(shelves.count { it.id != null }.toString(), stringResource(R.string.year_shelves), Ink.book))
            BoxWithConstraints { yearStats(lifeStats) }
            Column(verticalArrangement = Arrangement.spacedBy(S.md)) {
                Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
                    Text(stringResource(R.string.year_shelvesOf, year.age.toString()), style = Txt.h3, color = C.ink)
                    // Progress is filled shelves (non-null id) over the list size; for example, 3
                    // of 5 entries with ids reads 3 and 5.
                    Text(stringResource(R.string.mobile_lifeShelfProgress, shelves.count { it.id != null }.toString(), shelves.size.toString()), color = C.muted, style = Txt.xs)
                }
                BoxWithConstraints { shelvesSection(shelves, onOpenShelf, onWrite) }
            }
            // The memories card is skipped entirely when the strip is empty.
            if (!year.strip.isEmpty()) SectionCard(title = stringResource(R.string.mobile_lifeRecentMemories)) { memoriesSection(year, locale, nav, photoYear) }
            LifeDailyCalendar(year, today, locale)
            if (!year.months.isEmpty()) LifeMonthlyChart(year, today, locale)
            // The kept-up card appears if any one of kept, checklist or the GPS longest day is
            // present.
            if (year.kept != null || year.checklist != null || year.gps?.longestDay != null) SectionCard(title = stringResource(R.string.mobile_lifeKeptUp), trailing = { keptLegend() }) { keptSection(year, locale) }
            Spacer(Modifier.height(S.xl))
        }
    }

    private companion object {
        /**
         * Opens the chapter's shelf when both the chapter and its id exist; otherwise it starts
         * writing under the "chronicle" key.
         */
        private fun openChapter(year: LifeApi.Year, onOpenShelf: (String) -> Unit, onWrite: (String) -> Unit) = year.chapter?.id?.let { onOpenShelf(it) } ?: onWrite("chronicle")

        /**
         * The photo, clip and place openers all make the same call with photoYear, so the target
         * does not depend on which tile was tapped.
         */
        private fun openPhotoStories(nav: FeatureNav, photoYear: Int?) = nav.openStories(photoYear)

        private fun openClipStories(nav: FeatureNav, photoYear: Int?) = nav.openStories(photoYear)

        private fun openPlaceStories(nav: FeatureNav, photoYear: Int?) = nav.openStories(photoYear)

        /**
         * Passes the year-month prefix of `from`; for example, "2019-05-01" becomes "2019-05".
         */
        private fun openGps(nav: FeatureNav, year: LifeApi.Year) = nav.openGps(year.from.take(7))

        private fun openExpenses(nav: FeatureNav) = nav.openCalendarTool("expenses")
    }
}
