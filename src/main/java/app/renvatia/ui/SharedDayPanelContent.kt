/*
 * Draws the header, tool tabs, notice, error line and compact month grid of a shared calendar's
 * day panel, as the body of a Column. All screen state comes in as caller-owned MutableState
 * objects. The private handlers only write to those states, and Compose redraws from the new
 * values. Each month change writes monthState first and then sets dayState from the new month with
 * pickIn, so the grid and the selected day move together. Data for the grid comes from dataState
 * and byDay and is only read here, never loaded.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.SharedCalendarApi
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/**
 * 共享日历的日面板内容：空间标题与月份导航、计划器工具 tab、notice、
 * 错误提示以及紧凑月历网格。
 */
class SharedDayPanelContent(
  private val toolState: MutableState<String>,
  private val financeItemState: MutableState<String?>,
  private val financeModeState: MutableState<String?>,
  private val notice: @Composable ColumnScope.() -> Unit,
  private val today: LocalDate,
  private val byDay: Map<String, List<CalendarApi.Activity>>,
  private val dayState: MutableState<LocalDate>,
  private val allNotesState: MutableState<Boolean>,
  private val onOccurrence: (String) -> Unit,
  private val monthState: MutableState<YearMonth>,
  private val onChoose: () -> Unit,
  private val onMembers: () -> Unit,
  private val searchingState: MutableState<Boolean>,
  private val space: SharedCalendarApi.Space,
  private val members: List<SharedCalendarApi.Member>,
  private val errorState: MutableState<Boolean>,
  private val dataState: MutableState<CalendarApi.Month?>,
  private val sourceLabels: Map<String, String>,
) {
  /**
   * Only callable inside a ColumnScope, because the header Row, tabs and grid are stacked by the
   * caller's Column and the space column uses weight.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    // 紧凑的月份导航区块：
    // ‹ 更改空间  空间(成员)  ‹ 月份 ›  搜索  成员
    Row(
      Modifier.fillMaxWidth().padding(start = S.xs, top = S.xs, end = S.xs),
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      HeaderIconBtn(Ink.chevronLeft, onClick = onChoose)
      // 权重 Column：空间名称，下面一行是成员头像与角色。
      Column(
        Modifier.weight(1f).clickable(onClick = onMembers).padding(start = S.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          space.name,
          style = Txt.sm,
          color = C.ink,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.xs),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Only members whose status is exactly "active" appear in the stack. Any other status
          // string hides that member.
          MemberStack(members.filter { it.status == "active" }, 18.dp)
          // An archived space shows the archived label whatever its role. Otherwise "owner" and
          // "editor" get their own labels, and any other role string falls back to the viewer
          // label.
          Text(
            stringResource(
              if (space.archived) R.string.mobile_csArchived
              else if (space.role == "owner") R.string.mobile_csOwner
              else if (space.role == "editor") R.string.mobile_csEditor
              else R.string.mobile_csViewer
            ),
            style = Txt.xs,
            color = C.muted,
            maxLines = 1,
          )
        }
      }
      HeaderIconBtn(Ink.chevronLeft, onClick = { shiftBackMonth(today, monthState, dayState) })
      // The month name uses the device's default locale in SHORT form, followed by the year.
      // Tapping it returns both month and selected day to today.
      Text(
        "${monthState.value.month.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault())} ${monthState.value.year}",
        style = Txt.sm,
        color = C.ink,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.clickable { jumpToMonthOf(today, monthState, dayState) }.padding(horizontal = 2.dp),
      )
      HeaderIconBtn(Ink.chevronRight, onClick = { shiftForwardMonth(today, monthState, dayState) })
      HeaderIconBtn(Ph.magnifyingGlass, onClick = { openSearch(searchingState) }, contentDescription = stringResource(R.string.mobile_phSearch))
      HeaderIconBtn(Ink.group, onClick = onMembers)
    }
    val tool = toolState.value
    // Every tab choice goes through selectTool, so the finance item and mode are cleared even when
    // the same tool is tapped again.
    SharedPlannerToolTabs(tool, onChoose = { selectTool(toolState, financeItemState, financeModeState, it) })
    notice()
    // The error line sits above the grid rather than replacing it, so the calendar stays usable
    // while errorState is true.
    if (errorState.value) {
      Text(
        stringResource(R.string.mobile_csUnavailable),
        Modifier.padding(S.sm),
        style = Txt.sm,
        color = C.redText,
      )
    }
    // When dataState holds null, kinds and holidays fall back to empty collections, and the grid
    // still draws with only byDay.
    val md = dataState.value
    // 类型标签优先使用来源标签
    val kinds =
      (md?.kinds ?: emptyList()).map { k ->
        k.copy(label = sourceLabels[k.type] ?: k.label)
      }
    // If two kinds share a type, associateBy keeps the last one in the list.
    val kindByType = kinds.associateBy { it.type }
    // The header arrows and the grid's own month callbacks call handlers with the same body, so
    // both paths move month and day the same way.
    MonthCompact(
      monthState.value,
      today,
      dayState.value,
      byDay,
      kindByType,
      md?.holidays ?: emptyMap(),
      onSelect = { selectDay(onOccurrence, dayState, allNotesState, it) },
      onPrev = { stepBackMonth(today, monthState, dayState) },
      onNext = { stepForwardMonth(today, monthState, dayState) },
      height = 1.12f,
    )
  }

  private fun openSearch(searching: MutableState<Boolean>) {
    searching.value = true
  }

  /**
   * The month moves back by one through YearMonth, so January rolls over to December of the
   * previous year. The day is then chosen by pickIn from the new month and today.
   */
  private fun shiftBackMonth(
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    dayState: MutableState<LocalDate>,
  ) {
    monthState.value = monthState.value.minusMonths(1)
    val m = monthState.value
    // This runs after monthState is written, so pickIn gets the month that was just set.
    dayState.value = pickIn(m, today)
  }

  private fun jumpToMonthOf(
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    dayState: MutableState<LocalDate>,
  ) {
    // Month and day are both taken from today, so the grid and the selected day always agree after
    // the jump.
    monthState.value = YearMonth.from(today)
    dayState.value = today
  }

  private fun shiftForwardMonth(
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    dayState: MutableState<LocalDate>,
  ) {
    // plusMonths(1) rolls December over to January of the next year.
    monthState.value = monthState.value.plusMonths(1)
    val m = monthState.value
    dayState.value = pickIn(m, today)
  }

  /**
   * The finance item and mode are nulled after the tool is set, so no finance selection survives a
   * tool change.
   */
  private fun selectTool(
    toolState: MutableState<String>,
    financeItemState: MutableState<String?>,
    financeModeState: MutableState<String?>,
    it: String,
  ) {
    toolState.value = it
    financeItemState.value = null
    financeModeState.value = null
  }

  /**
   * dayState is written before onOccurrence runs, so the callback already sees the picked day. The
   * day reaches it as an ISO yyyy-MM-dd string from LocalDate.toString.
   */
  private fun selectDay(
    onOccurrence: (String) -> Unit,
    dayState: MutableState<LocalDate>,
    allNotesState: MutableState<Boolean>,
    it: LocalDate,
  ) {
    dayState.value = it
    // Picking a day switches the all-notes view off.
    allNotesState.value = false
    onOccurrence(it.toString())
  }

  /**
   * Reached from the grid's previous-month callback. It writes month then day in the same order as
   * shiftBackMonth.
   */
  private fun stepBackMonth(
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    dayState: MutableState<LocalDate>,
  ) {
    monthState.value = monthState.value.minusMonths(1)
    val m = monthState.value
    dayState.value = pickIn(m, today)
  }

  /**
   * Reached from the grid's next-month callback. It writes month then day in the same order as
   * shiftForwardMonth.
   */
  private fun stepForwardMonth(
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    dayState: MutableState<LocalDate>,
  ) {
    monthState.value = monthState.value.plusMonths(1)
    val m = monthState.value
    dayState.value = pickIn(m, today)
  }
}
