/*
 * Draws each menu entry as a tappable row holding an icon and a label of up to two lines, with a
 * 1dp divider between neighbours. Every tap first sets the shared open state to false, which
 * closes the menu, and then runs the entry's own action.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Dropdown menu entries: one row per item, separated by thin dividers. */
private class HeaderMenuItems(private val items: List<MenuItem>, private val open: MutableState<Boolean>) {
  @Composable
  operator fun ColumnScope.invoke() {
    // The divider is drawn only before entries after the first, so three entries get two dividers
    // and none sits above the top entry or below the last.
    items.forEachIndexed { index, item ->
      if (index > 0) {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(C.border, RectangleShape)
        )
      }
      // Keyed on the item, so the handler is rebuilt only when that entry changes.
      val onClick =
        remember(item) {
          {
            open.value = false
            item.action()
          }
        }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 46.dp)
          .pressable(onClick = onClick)
          .padding(horizontal = S.md, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        val mark = item.mark
        // remember with no keys keeps one function reference for the icon across recompositions.
        MarkIcon(
          mark = mark,
          size = 22.dp,
          drawable = remember { GpsIcons::menuIconReference }
        )
        // weight(1f) gives the label the width left over after the icon.
        Text(
          text = item.label,
          modifier = Modifier.weight(1f),
          color = C.ink,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
          style = Txt.sm
        )
      }
    }
  }
}

/** A header button showing [icon] and [title]; a tap opens [items] in a dropdown under it. */
@Composable
fun HeaderMenu(title: String, icon: ImageVector, modifier: Modifier, items: List<MenuItem>) {
  val open = remember { mutableStateOf(false) }
  Box(modifier) {
    Row(
      Modifier.fillMaxWidth().background(C.surface, Radii.md).border(1.dp, C.border, Radii.md)
        .pressable { open.value = true }.padding(horizontal = S.sm, vertical = S.xs),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(S.xs),
    ) {
      Icon(icon, null, Modifier.size(18.dp), tint = C.iconTone)
      Text(title, color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    DropdownMenu(open.value, { open.value = false }, containerColor = C.surface) {
      HeaderMenuItems(items, open).run { invoke() }
    }
  }
}
