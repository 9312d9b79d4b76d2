/*
 * Renders the calendar month panel. It shows an error banner when there is an error, and a centred
 * loading indicator only while neither month data, month spend nor an error exists. Otherwise it
 * shows a MonthCompact grid. The callbacks passed to the grid write straight back into the
 * caller's MutableState holders. Tapping a day selects it and opens a day popup only when the side
 * day view is hidden. Prev and next shift the month and reselect a day through pickIn. A long
 * press selects the day and records it with its screen offset in radialState.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading

import java.time.LocalDate
import java.time.YearMonth

/**
 * Only the holders that the callbacks change get setters; error, month spend, side-day visibility
 * and budget are read-only here.
 */
internal class CalendarDayPanelContent(
    private val calendarMonth: CalendarApi.Month?,
    private val todayDate: LocalDate,
    private val byDay: Map<String, List<CalendarApi.Activity>>,
    private val kinds: Map<String, CalendarApi.Kind>,
    private val errorState: MutableState<String?>,
    private val monthSpendState: MutableState<Double?>,
    private val monthState: MutableState<YearMonth>,
    private val selectedState: MutableState<LocalDate>,
    private val sideDayVisibleState: MutableState<Boolean>,
    private val dayPopupState: MutableState<LocalDate?>,
    private val radialState: MutableState<Pair<LocalDate, Offset>?>,
    private val budgetState: MutableState<Int>
) {
    private inline val error: String?
        get() = errorState.value
    private inline val monthSpend: Double?
        get() = monthSpendState.value
    private inline var month: YearMonth
        get() = monthState.value
        set(value) {
            monthState.value = value
        }
    private inline var selected: LocalDate
        get() = selectedState.value
        set(value) {
            selectedState.value = value
        }
    private inline val sideDayVisible: Boolean
        get() = sideDayVisibleState.value
    private inline var dayPopup: LocalDate?
        get() = dayPopupState.value
        set(value) {
            dayPopupState.value = value
        }
    private inline var radial: Pair<LocalDate, Offset>?
        get() = radialState.value
        set(value) {
            radialState.value = value
        }
    private inline val budget: Int
        get() = budgetState.value

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The banner is not exclusive. When an error exists the loading branch is skipped, so the
        // grid still renders below the banner.
        if (error != null) {
            val message = error!!
            Banner(message, BannerTone.Danger)
        }
        // Nothing loaded yet and no error: show the loading indicator.
        if (calendarMonth == null && monthSpend == null && error == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = 1.0f)
                    .padding(S.xxl),
                contentAlignment = Alignment.Center
            ) {
                GameLoading()
            }
            // Returning here keeps MonthCompact from drawing before any data arrives.
            return
        }
        val shownMonth = month
        val selectedDay = selected
        // Falls back to no holidays when the month payload is absent, for example when only the
        // spend or an error has loaded.
        val holidays = calendarMonth?.holidays ?: emptyMap()
        val onSelected = remember {
            { day: LocalDate ->
                selected = day
                // sideDayVisible is read when the tap happens, not when the lambda is created, so
                // the popup follows the current layout.
                if (!sideDayVisible) {
                    dayPopup = day
                }
            }
        }
        // Keyed on todayDate so a new date produces a fresh lambda; otherwise pickIn would keep
        // receiving the old day.
        val onPrev = remember(todayDate) {
            {
                // Reads month from state at click time rather than using shownMonth, so two quick
                // taps step back two months.
                month = month.minusMonths(1L)
                // Uses the month just written. For example, stepping from March to February calls
                // pickIn(February, todayDate).
                selected = pickIn(month, todayDate)
            }
        }
        val onNext = remember(todayDate) {
            {
                month = month.plusMonths(1L)
                selected = pickIn(month, todayDate)
            }
        }
        val onDayLongPress = remember {
            { day: LocalDate, center: Offset ->
                selected = day
                // The day and the offset are stored as one pair, so both fields change in a single
                // state write.
                radial = Pair(day, center)
            }
        }
        MonthCompact(
            shownMonth,
            todayDate,
            selectedDay,
            byDay,
            kinds,
            holidays,
            onSelected,
            onPrev,
            onNext,
            onDayLongPress,
            budget
        )
    }
}
