/*
 * Renders one row of the music queue and sends every action on it to Music. The row compares its
 * entry's timeline index with the current Now index to decide whether it is highlighted. Tapping
 * the text column selects that index. The trailing menu can move the entry after the current
 * track, remove it, or copy its title. All menu calls use the entry's key rather than its
 * position, and each action closes the menu after its call.
 */
package app.renvatia.tablet.ui.workspaces

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.player.Music
import app.renvatia.ui.AppContext
import app.renvatia.ui.C
import app.renvatia.ui.IconButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.chunky

// One queue row: title and artist; tapping the text jumps there, the trailing button opens the entry's menu.
@Composable
internal fun QueueItem(item: Music.QueueEntry, now: Music.Now, queue: List<Music.QueueEntry>) {
    val active = item.timelineIndex == now.index
    // The state is keyed on item.key, so a row that is recomposed for a different entry starts
    // with its menu closed. With neverEqualPolicy, every assignment invalidates readers, even when
    // it writes the value the state already holds.
    val menuState = remember(item.key) { mutableStateOf(false, neverEqualPolicy()) }
    var menuOpen by menuState
    Row(
        modifier = Modifier.fillMaxWidth()
            .chunky(radius = 12.dp, surface = if (active) C.raise else C.surface, border = null)
            .padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width the 48dp button leaves free. Because the
        // click handler sits only on this column, tapping the button never selects the track.
        Column(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                .clickable { Music.selectIndex(item.timelineIndex) }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.item.mediaMetadata.title?.toString().orEmpty(),
                color = C.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Txt.sm,
            )
            // The artist line is composed only when the metadata has an artist. heightIn(min =
            // 48.dp) keeps a title-only row the same tap height.
            item.item.mediaMetadata.artist?.toString()?.let {
                Text(
                    text = it,
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
        }
        // Overflow button with the entry's context menu.
        Box {
            IconButton(
                onClick = { menuOpen = true },
                modifier = Modifier.size(48.dp),
            ) {
                Icon(Icons.Outlined.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // A missing title becomes an empty string, so the copy item still copies text
                // instead of passing null.
                val title = item.item.mediaMetadata.title?.toString().orEmpty()
                DropdownMenuItem(
                    text = { Text("移到下一首") },
                    onClick = {
                        Music.moveQueueItemAfterCurrent(now.index, item.key)
                        menuOpen = false
                    },
                )
                DropdownMenuItem(
                    text = { Text("从队列移除") },
                    onClick = {
                        if (queue.size == 1 && now.shuffle) Music.setShuffle(false)
                        Music.remove(item.key)
                        menuOpen = false
                    },
                )
                DropdownMenuItem(
                    text = { Text("复制歌名") },
                    onClick = {
                        copyToClipboard(label = "song-title", text = title)
                        menuOpen = false
                    },
                )
            }
        }
    }
}

/** Puts [text] on the system clipboard under [label]. */
private fun copyToClipboard(label: String, text: String) {
    val clipboard = AppContext.value.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
