/*
 * Draws a 30-day strip of equal-width bars, oldest day on the left and today on the right, each
 * coloured by the share of that day's checklist items marked done. Each bar looks up its day in
 * the shared history state by date string, so the strip redraws whenever that state is replaced.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import app.renvatia.net.CalendarApi
import java.time.LocalDate

/** One bar per day for the last 30 days, shaded by the share of checklist items done that day. */
@Composable
internal fun ColumnScope.ChecklistHistoryBars(
  todayDate: LocalDate,
  history: MutableState<List<CalendarApi.HistoryDay>>,
) {
  Row(
    modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
    horizontalArrangement = Arrangement.spacedBy(3.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Counts down from 29 so the loop emits the oldest day first and today last, giving 30 bars in
    // total.
    for (i in 29 downTo 0) {
      // LocalDate.toString gives an ISO yyyy-MM-dd string, so history dates must use that same
      // form to match.
      val key = todayDate.minusDays(i.toLong()).toString()
      val histDay = history.value.firstOrNull { it.date == key }
      // A missing day or a zero total yields 0 and avoids a division by zero; otherwise, 3 done of
      // 4 gives 0.75.
      val ratio =
        if (histDay == null || histDay.total == 0) 0f
        else histDay.done.toFloat() / histDay.total
      // Zero shows the neutral hover colour, and any progress maps alpha from 0.3 up to 1.0, so
      // 0.75 gives 0.3 + 0.525 = 0.825.
      Box(
        modifier =
          Modifier.weight(1f)
            .height(18.dp)
            .clip(Radii.sm)
            .background(
              if (ratio == 0f) C.hover else C.green.copy(alpha = 0.3f + ratio * 0.7f),
              shape = RectangleShape,
            )
      )
    }
  }
}
