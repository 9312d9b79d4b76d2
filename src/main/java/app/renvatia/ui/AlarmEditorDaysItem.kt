/*
 * Returns a lazy-list item lambda that edits a set of weekdays held in the caller's MutableState.
 * A row of preset chips replaces the whole set, and a row of day toggles below adds or removes one
 * day. Both rows read and write the same state, so picking a preset updates the toggles at once,
 * and toggling a day can make a preset chip match or stop matching. The empty set is offered as
 * the once choice.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.alarm.Alarm
import app.renvatia.core.design.R
import app.renvatia.ui.kit.chunky
import java.time.DayOfWeek
import java.util.Locale

/** List item of the alarm editor for choosing the repeat days: preset chips and one toggle per weekday. */
internal fun AlarmEditorDaysItem(days: MutableState<Set<DayOfWeek>>): @Composable LazyItemScope.() -> Unit = {
  Text(stringResource(R.string.alarm_repeat), color = C.muted, style = Txt.label)
  Row(Modifier.fillMaxWidth().padding(top = S.xs), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
    // Selection uses set equality, so a chip lights only when the current days match its preset
    // exactly; adding one extra day to a preset leaves no chip selected. The click lambda is
    // remembered per preset so it stays the same object across recompositions.
    listOf(emptySet<DayOfWeek>() to R.string.alarm_once, Alarm.EVERYDAY to R.string.alarm_everyday, Alarm.WEEKDAYS to R.string.alarm_weekdays, Alarm.WEEKEND to R.string.alarm_weekend).forEach { (preset, labelRes) ->
      Chip(stringResource(labelRes), days.value == preset, remember(preset) { { days.value = preset } })
    }
  }
  Row(Modifier.fillMaxWidth().padding(top = S.sm), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
    // One 40dp toggle per entry of WEEK, in WEEK's order, spread across the row by SpaceBetween.
    WEEK.forEach { day ->
      val on = day in days.value
      // Clicking assigns a new set instead of changing the old one, so the state change is seen
      // and recomposes. The lambda is keyed on on and day because it captures on, and a stale
      // value would repeat the last action instead of toggling.
      Box(Modifier.size(40.dp).chunky(20.dp, if (on) C.blue else C.surface, if (on) C.blueHover else C.edge, 3.dp,
        pressed = on, onClick = remember(on, day) { { days.value = if (on) days.value - day else days.value + day } }), contentAlignment = Alignment.Center) {
        // NARROW names in the default locale are often a single letter, so different days can
        // share a label. Unselected Saturday and Sunday use C.redText, while any selected day uses
        // C.onAccent.
        Text(day.getDisplayName(java.time.format.TextStyle.NARROW, Locale.getDefault()), fontWeight = FontWeight.Bold, style = Txt.sm,
          color = if (on) C.onAccent else if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) C.redText else C.ink)
      }
    }
  }
}
