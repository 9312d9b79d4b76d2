/*
 * Renders one day as a card with a clickable date header, optional tallies, one row per non-image
 * entry, then a block of image entries. DayCard splits day.entries into two disjoint lists by
 * thumbUrl and songUrl. It draws its decoration behind the box according to indented, dimmed and
 * highlighted. Taps go to the onOpen, onDayClick, onTallyOpen and onEntryEdit callbacks, and image
 * entries are handed to DayCardEntryList together with minHeight.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth

@Composable fun DayCard(day: HomeApi.Day, onOpen: (HomeApi.Entry) -> Unit, onDayClick: () -> Unit = {}, onTallyOpen: (String) -> Unit = {}, highlighted: Boolean = false, dimmed: Boolean = false, onEntryEdit: (HomeApi.Entry) -> Unit = {}, minHeight: Dp = 56.dp, label: String? = null, indented: Boolean = true) {
    RenvaTiaAuth.timeZoneId(LocalContext.current)
    // The two filters are exact complements. An entry with a thumbnail and no song goes to gifs,
    // and every other entry goes to tests, including one that has both a thumbnail and a song.
    val gifs = day.entries.filter { it.thumbUrl != null && it.songUrl == null }
    val tests = day.entries.filter { it.thumbUrl == null || it.songUrl != null }
    val border = C.border
    val blue = C.blue
    val onSurface = C.blueText
    Box(
        Modifier.fillMaxWidth().drawBehind {
            // The indented look is an 8% blue tint, a 1px border line on the right edge and a 2px
            // blue stripe on the left. The Column adds its 16dp start padding only in this case,
            // so the text clears the stripe.
            if (indented) {
                drawRect(blue.copy(alpha = 0.08f))
                drawLine(border, Offset(size.width, 0f), Offset(size.width, size.height), 1f)
                drawLine(blue, Offset(0f, 0f), Offset(0f, size.height), 2f)
            }
            // Drawn after the tint, so a dimmed indented card gets its 5% black on top of the
            // blue.
            if (dimmed) drawRect(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.05f))
            if (highlighted) {
                // Draws 3dp bars along the top and bottom edges. For example, at density 2 and a
                // height of 200px, w is 6px and the bottom bar starts at y=194.
                val w = 3.dp.toPx()
                drawRect(blue, Offset.Zero, Size(size.width, w))
                drawRect(blue, Offset(0f, size.height - w), Size(size.width, w))
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .padding(start = if (indented) 16.dp else 0.dp, bottom = S.sm),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With label "Today" the header reads "Today · " followed by the pretty date. Without
            // a label it shows only the date.
            Text(
                if (label != null) "$label · ${prettyDate(day.date)}" else prettyDate(day.date),
                style = Txt.label, color = onSurface,
                modifier = Modifier.clickable(onClick = onDayClick),
            )
            // The FlowRow is emitted only when tallies exist, so an empty day adds no extra spaced
            // slot.
            if (day.tallies.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(S.sm),
                        verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    DayCardTallies(day, onTallyOpen)
                }
            }
            tests.forEach { e ->
                val tapOpen = e.songUrl != null || e.kind == "life"
                // tapOpen takes precedence, so a song entry of kind "expense" calls onOpen. Edit
                // kinds without a song call onDayClick, not onEntryEdit. Rows that match neither
                // get no click handler at all.
                val tapEdit = e.kind in setOf("expense", "checklist", "daynote", "debt")
                val tappable = tapOpen || tapEdit
                val ml = if (tappable) {
                    Modifier.clickable { if (tapOpen) onOpen(e) else onDayClick() }
                } else {
                    Modifier
                }
                Row(Modifier.fillMaxWidth().then(ml), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        // Within tests, a thumbnail can only appear together with a song, so the
                        // 28dp thumb shows only for song entries. All other entries get an 18dp
                        // icon chosen by sharedKind, falling back to kind.
                        e.thumbUrl != null -> {
                            Thumb(e.thumbUrl!!, Modifier.size(28.dp))
                            Spacer(Modifier.width(S.xs))
                        }
                        else -> Box(Modifier.width(18.dp), contentAlignment = Alignment.TopStart) {
                            MonoIcon(Mono.of(e.sharedKind ?: e.kind))
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        // The title falls back to body, then to kindLabel(kind), and is clamped to
                        // two lines with an ellipsis.
                        Text(e.title ?: e.body ?: kindLabel(e.kind), style = Txt.sm, color = C.ink,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        val sharedBy = e.sharedBy
                        if (sharedBy != null) {
                            Text(stringResource(R.string.shares_sharedBy, sharedBy),
                                style = Txt.xs, color = C.muted, maxLines = 1)
                        }
                    }
                    if (e.songUrl != null) {
                        SongButton(e)
                    }
                }
            }
            if (gifs.isNotEmpty()) {
                // Image entries go to DayCardEntryList inside a full-width BoxWithConstraints,
                // with a 2dp gap above, and minHeight and both callbacks are passed through.
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                    DayCardEntryList(gifs, minHeight, onOpen, onEntryEdit)
                }
            }
        }
    }
}
