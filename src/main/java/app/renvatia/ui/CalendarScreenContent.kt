/*
 * Lays out the calendar screen body from state the caller owns: a two-level tab bar picks a group
 * and a tool, and the chosen group decides what fills the rest of the column. The class only holds
 * references, and every click writes back into the MutableState fields it was given, so the
 * caller's recomposition decides what appears next. The calendar group adds a shared-view toggle
 * and then shows either the shared calendar or the month grid with its day list. Every other group
 * renders the current tool inline.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import androidx.compose.ui.geometry.Offset
import app.renvatia.net.CalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.TwoLevelTabs
import java.time.LocalDate
import java.time.YearMonth

/**
 * Fields split into read-only values (month, byDay, kinds, todayDate, current, subTools) and
 * MutableState holders. The holders are handed to several child composables, so the same
 * selectedState and reloadState objects are seen by the shared view, the month view, the day list
 * and the tool body.
 */
internal class CalendarScreenContent(
    private val subTools: List<Tool>,
    private val current: Tool?,
    private val groupState: MutableState<String>,
    private val toolState: MutableState<Tool?>,
    private val toolLabel: Map<Tool, String>,
    private val sharedModeState: MutableState<Boolean>,
    private val dayPopupState: MutableState<LocalDate?>,
    private val radialState: MutableState<Pair<LocalDate, Offset>?>,
    private val todayDate: LocalDate,
    private val monthState: MutableState<YearMonth>,
    private val selectedState: MutableState<LocalDate>,
    private val nav: FeatureNav,
    private val reloadState: MutableState<Int>,
    private val month: CalendarApi.Month?,
    private val byDay: Map<String, List<CalendarApi.Activity>>,
    private val kinds: Map<String, CalendarApi.Kind>,
    private val errorState: MutableState<String?>,
    private val monthSpendState: MutableState<Double?>,
    private val sideDayVisibleState: MutableState<Boolean>,
    private val budgetState: MutableState<Int>,
    private val catsState: MutableState<List<CalendarApi.Category>>,
    private val billsState: MutableState<List<CalendarApi.Debt>>,
    private val assetsState: MutableState<List<ThingsApi.Asset>>,
) {
    /**
     * Declared on ColumnScope because the body Box below needs weight, which only a Column scope
     * provides.
     */
    @Composable
    fun ColumnScope.Content() {
            // 一级：分类
            val groups = listOf(
                TabItem("calendar", stringResource(R.string.nav_calendar), Ink.calendar),
                TabItem("money",   stringResource(R.string.mobile_calCatMoney), Ink.payments),
                TabItem("daily",   stringResource(R.string.mobile_calCatDaily), Ink.taskAlt),
                TabItem("records", stringResource(R.string.mobile_calCatRecords), Ph.packageIcon),
            )
            // Choosing a group also clears toolState, so no tool from the previous group stays
            // selected. A sub tab id turns back into a Tool with valueOf, which works because each
            // item id is built from Tool.name. A tool missing from toolLabel still gets a tab,
            // with an empty label.
            TwoLevelTabs(
                main = groups,
                selected = groupState.value,
                onSelect = { groupState.value = it; toolState.value = null },
                sub = subTools.map { t ->
                    TabItem(key = t.name, label = toolLabel[t] ?: "")
                },
                subSelected = current?.name,
                onSubSelect = { k -> toolState.value = Tool.valueOf(k) },
            )

            // 只在「日历」组显示共享视图开关；非共享视角下附带额外的分段内容。
            if (groupState.value == "calendar") {
                // Toggling shared mode also clears dayPopupState and radialState, so a popup or
                // radial selection opened for an activity in one view does not carry over into the
                // other view. The extra segment content is passed only outside shared mode; in
                // shared mode the slot is null.
                CalendarScopeTabs(
                    sharedMode = sharedModeState.value,
                    onSharedModeChange = {
                        sharedModeState.value = it
                        dayPopupState.value = null
                        radialState.value = null
                    },
                    contentSlot = if (sharedModeState.value) null else {
                        {
                            // The monthState and selectedState objects given here are the same
                            // ones passed to the month view and day list below.
                            CalendarScopeTabsContent(
                                todayDate = todayDate,
                                monthState = monthState,
                                selectedState = selectedState,
                            )
                        }
                    },
                )
            }

            // weight(1f) gives this Box all the height the tabs leave in the column, and its
            // children are anchored at the top start.
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The shared check comes first, so the month view is skipped whenever the calendar
                // group is in shared mode. A true sharedMode outside the calendar group is
                // ignored, and control falls through to the tool body.
                if (groupState.value == "calendar" && sharedModeState.value) {
                    // 共享视图：以内嵌方式渲染共享日历。
                    CompositionLocalProvider(LocalToolInline provides true) {
                        // LocalToolInline is set to true only for this subtree. The shared
                        // calendar receives nav, the selection and the reload counter, but not the
                        // month state.
                        SharedCalendarContent(nav, selectedState, reloadState)
                    }
                } else if (groupState.value == "calendar") {
                    // 月历 + 所选日期的侧边面板。
                    CalendarDayPanel(
                        content = {
                            CalendarDayContent(
                                month = month,
                                todayDate = todayDate,
                                byDay = byDay,
                                kinds = kinds,
                                errorState = errorState,
                                monthSpendState = monthSpendState,
                                monthState = monthState,
                                selectedState = selectedState,
                                sideDayVisibleState = sideDayVisibleState,
                                dayPopupState = dayPopupState,
                                radialState = radialState,
                                budgetState = budgetState,
                            )
                        },
                        dayLabel = prettyDay(selectedState.value),
                        onToggleDay = { sideDayVisibleState.value = it },
                        dayList = {
                            CalendarDayListContent(
                                byDay = byDay,
                                month = month,
                                kinds = kinds,
                                selectedState = selectedState,
                                monthState = monthState,
                                reloadState = reloadState,
                                monthSpendState = monthSpendState,
                                catsState = catsState,
                                billsState = billsState,
                                assetsState = assetsState,
                                budgetState = budgetState,
                                toolState = toolState,
                            )
                        },
                    )
                } else {
                    // 非「日历」组：以内嵌方式渲染当前工具
                    CompositionLocalProvider(LocalToolInline provides true) {
                        // current may be null and is passed on unchanged. The money, daily and
                        // records groups all reach this branch, and they share monthState,
                        // budgetState and reloadState with the calendar views.
                        ToolBodyContent(
                            tool = current,
                            today = todayDate,
                            nav = nav,
                            monthState = monthState,
                            budgetState = budgetState,
                            reloadState = reloadState,
                            selectedState = selectedState,
                        )
                    }
                }
            }
    }
}
