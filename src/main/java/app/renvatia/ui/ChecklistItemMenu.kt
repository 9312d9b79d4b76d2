/*
 * Draws a circular tap target whose local menuOpen flag drives a dropdown with edit and delete
 * entries. Neither entry acts by itself: each stores the row's item in the caller's renaming or
 * deleting state and closes the menu, and the caller reacts to that state.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Round kebab button of a checklist row that opens the item's action menu. */
@Composable
internal fun ChecklistItemMenu(
  i: Int,
  scope: CoroutineScope,
  ctx: Context,
  item: CalendarApi.ChecklistItem,
  todayDate: LocalDate,
  items: MutableState<List<CalendarApi.ChecklistItem>>,
  reload: MutableState<Int>,
  error: MutableState<String?>,
  renaming: MutableState<CalendarApi.ChecklistItem?>,
  deleting: MutableState<CalendarApi.ChecklistItem?>,
) {
  // remember keeps this flag per row across recompositions, and each menu starts closed.
  var menuOpen by remember { mutableStateOf(false) }
  // The outer Box is the anchor the DropdownMenu positions its popup against, so the menu opens
  // next to the button.
  Box {
    Box(
      modifier =
        Modifier.size(36.dp).clip(CircleShape).clickable { menuOpen = true },
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        Ink.more,
        stringResource(R.string.common_edit),
        tint = C.iconTone,
        modifier = Modifier.size(18.dp),
      )
    }
    DropdownMenu(
      expanded = menuOpen,
      onDismissRequest = { menuOpen = false },
      modifier = Modifier.background(C.surface, RectangleShape),
    ) {
      DropdownMenuItem(
        text = { Text(Strings.common_edit, style = Txt.body) },
        onClick = { renaming.value = item; menuOpen = false },
      )
      DropdownMenuItem(
        text = { Text(Strings.common_delete, style = Txt.body, color = C.danger) },
        onClick = {
          menuOpen = false
          deleting.value = item
        },
      )
    }
  }
}
