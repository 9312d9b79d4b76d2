/*
 * Shows one year of life data as a daily calendar and a monthly bar chart, plus a round icon
 * button. Each chart keeps the user's choice in saveable state keyed by the year's age and start,
 * so showing another year resets it. On every recomposition it checks that choice against the data
 * and falls back to a default based on today. It then passes the results, localized labels and
 * colors to a content composable inside a SectionCard.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.chunky

import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

@Composable
fun LifeDailyCalendar(y: LifeApi.Year, today: LocalDate, locale: Locale) {
    // Months whose first day comes after today are dropped, so the user cannot pick a month that
    // has not started; the list is rebuilt only when the days or today change.
    val availableMonths = remember(y.days, today) { lifeMonths(y.days).filter { !it.atDay(1).isAfter(today) } }
    val defaultDay = lifeDefaultDay(y.days, today)
    // Day ids are read as ISO dates, so the first seven characters give the year-month;
    // "2024-03-15" becomes "2024-03", the same form YearMonth.parse below expects. With no default
    // day the id is empty.
    val monthId = rememberSaveable(y.age, y.from) { mutableStateOf<String?>(defaultDay?.day?.take(7).orEmpty()) }
    val dayId = rememberSaveable(y.age, y.from) { mutableStateOf<String?>(defaultDay?.day.orEmpty()) }
    // An id that matches no available month, such as an empty one, falls back to the default day's
    // month. The result is null when there is no default day at all.
    val activeMonth = availableMonths.firstOrNull { it.toString() == monthId.value } ?: defaultDay?.let { YearMonth.parse(it.day.take(7)) }
    // Days are looked up by their id string; if two days share an id, the later one wins.
    val forecastByDay = remember(y.days) { y.days.associateBy { it.day } }
    // The chosen day only counts while it lies in the active month; otherwise fall back to that month's default day.
    val tappedDay = forecastByDay[dayId.value]?.takeIf { it.day.startsWith(activeMonth.toString()) }
        ?: activeMonth?.let { lifeDefaultDay(y.days.filter { day -> day.day.startsWith(it.toString()) }, today) }
    // The photo maximum is at least 1 and is 1 when there are no days, so a year whose days all
    // have 0 photos still yields 1.
    val maximumPhotos = y.days.maxOfOrNull { it.photos }?.coerceAtLeast(1) ?: 1
    val photosLabel = stringResource(R.string.year_photos)
    val placesLabel = stringResource(R.string.year_km)
    val ticksLabel = stringResource(R.string.year_ticksShort)
    val noteLabel = stringResource(R.string.mobile_lifeNoteRecorded)
    SectionCard(Modifier.testTag("life-calendar"), stringResource(R.string.mobile_lifeEveryDay), {}) {
        LifeDailyCalendarContent(
            month = activeMonth,
            months = availableMonths,
            year = y,
            selectedMonth = monthId,
            selectedDay = dayId,
            locale = locale,
            today = today,
            currentDay = tappedDay,
            maximum = maximumPhotos,
            records = forecastByDay,
            localePhotos = photosLabel,
            localeTicks = ticksLabel,
            noteLabel = noteLabel,
            localeKm = placesLabel,
        )
    }
}

@Composable
fun LifeIconButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // The semantics block is remembered per label and enabled state, so a new lambda is built only
    // when one of them changes.
    val semanticsProperties = remember(label, enabled) {
        { properties: SemanticsPropertyReceiver ->
            properties.contentDescription = label
            properties.role = Role.Button
            // A disabled button is still announced with its label but is also marked disabled for
            // accessibility services.
            if (!enabled) {
                properties.disabled()
            }
        }
    }
    Box(
        modifier = Modifier.size(48.dp)
            .semantics(mergeDescendants = false, properties = semanticsProperties)
            .chunky(radius = 24.dp, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = C.blue, strokeWidth = 2.dp)
        } else {
            // The icon has no description of its own because the surrounding box already supplies
            // the label.
            Icon(
                icon,
                null,
                Modifier.size(20.dp),
                tint = if (enabled) C.iconTone else C.muted.copy(alpha = 0.4f),
            )
        }
    }
}

@Composable
fun LifeMonthlyChart(y: LifeApi.Year, today: LocalDate, locale: Locale) {
    // Month ids are compared as strings, and for yyyy-MM values that order matches calendar order.
    val months = y.months.sortedBy(LifeApi.Month::month)
    // With no months, nothing is drawn.
    if (months.isEmpty()) return
    val currentMonth = YearMonth.from(today).toString()
    // This picks the latest month not after the current one; with months "2024-01" to "2024-12"
    // and today 2024-05-10, it is "2024-05". If every month is in the future, the first month is
    // used.
    val initialMonth = months.lastOrNull { it.month <= currentMonth } ?: months.first()
    val selectedMonthId = rememberSaveable(y.age, y.from) { mutableStateOf<String?>(initialMonth.month) }
    val month = months.firstOrNull { it.month == selectedMonthId.value } ?: initialMonth
    // The list first opens scrolled to the initial month; the index is kept from going below 0.
    val monthListState = rememberLazyListState(months.indexOf(initialMonth).coerceAtLeast(0))
    LaunchedEffect(month.month) {
        val index = months.indexOf(month)
        // The list scrolls only when the selected month is off screen, so tapping a visible bar
        // does not make the list jump.
        if (monthListState.layoutInfo.visibleItemsInfo.none { it.index == index }) monthListState.scrollToItem(index)
    }
    val values = lifeBarValues(months)
    val scale = lifeBarScale(values)
    val spentLabel = stringResource(R.string.year_spentShort)
    val unknownAmount = stringResource(R.string.mobile_lifeNoAmount)
    val chartFrame = C.border
    val spending = C.blue
    val pastSpending = C.blue.copy(alpha = 0.28f)
    val income = C.green
    val selectedLabel = C.borderStrong
    // The terminal style draws bars with square corners.
    val barRadius = if (C.style.terminal) 0f else 4f
    SectionCard(Modifier.testTag("life-monthly"), stringResource(R.string.year_byMonth), {}) {
        LifeMonthlyChartContent(
            values = values,
            missing = unknownAmount,
            monthList = monthListState,
            months = months,
            selectedMonth = month,
            locale = locale,
            amount = spentLabel,
            selectedKey = selectedMonthId,
            year = y,
            scale = scale,
            zeroColor = selectedLabel,
            borderColor = chartFrame,
            negativeColor = income,
            barColor = spending,
            otherColor = pastSpending,
            shapeRadius = barRadius.dp,
        )(this)
    }
}
