/*
 * Returns a lambda that a lazy list can add as an item, which centers a Material 3 TimePicker
 * across the full width. The picker reads and writes the caller's TimePickerState directly, so the
 * chosen hour and minute stay in that state and are read back from it after editing.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** List item of the alarm editor that shows the time picker in the app's colors. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun AlarmEditorTimePickerItem(time: TimePickerState): @Composable LazyItemScope.() -> Unit = {
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    // Selected parts of the dial and of the hour and minute fields share C.press with C.onPress
    // content, and unselected ones share C.raise with C.ink, so both selectors highlight the same
    // way.
    TimePicker(
      state = time,
      colors = TimePickerDefaults.colors(
        clockDialColor = C.raise,
        selectorColor = C.press,
        containerColor = C.bg,
        clockDialSelectedContentColor = C.onPress,
        clockDialUnselectedContentColor = C.ink,
        timeSelectorSelectedContainerColor = C.press,
        timeSelectorUnselectedContainerColor = C.raise,
        timeSelectorSelectedContentColor = C.onPress,
        timeSelectorUnselectedContentColor = C.ink
      )
    )
  }
}
