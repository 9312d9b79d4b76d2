/*
 * Renders one person from a list as a fixed-width cell for a lazy list row: a round 64 dp avatar,
 * then the name and an optional role beneath it. The list is held once, and each call picks its
 * entry by index.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.net.MusicApi

internal data class PeopleItem(private val items: List<MusicApi.Person>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because the list is read directly and an out-of-range
        // index throws instead of drawing an empty cell.
        val p = items[index]
        Column(
            Modifier.width(76.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(64.dp).clip(Radii.round).background(C.hover),
                contentAlignment = Alignment.Center,
            ) {
                // Without a photo, the circle shows the name's first character in uppercase, so
                // "river" becomes "R". An empty name leaves the circle with no letter.
                if (p.photoUrl != null) RemoteThumb(p.photoUrl, Modifier.fillMaxSize())
                else Text(p.name.take(1).uppercase(), color = C.muted, style = Txt.h3)
            }
            // The name and the role are each capped at two lines with an ellipsis, so long credits
            // stay inside the 76 dp column.
            Text(p.name, style = Txt.xs, color = C.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The role line is skipped entirely when the role is null.
            p.role?.let { Text(it, style = Txt.xs, color = C.muted, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}
