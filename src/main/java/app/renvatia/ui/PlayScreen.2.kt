/*
 * Renders a tappable, long-pressable playlist category card that falls back to a plain row when
 * there is no artwork and no shared marker. Otherwise it layers, back to front, a fanned stack of
 * cover thumbnails anchored to the right edge, a left-to-right fading scrim, an optional
 * shared-with label in the top-right corner, and the title, count and meta text on the left.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.CountBadge

/**
 * Both callbacks are wired to the whole card, and in the fallback case they are passed through to
 * PlaylistRow.
 */
@Composable
fun CategoryCard(
    title: String, meta: String, covers: List<String>, sharedBadge: String? = null,
    onLong: () -> Unit,
    count: Int = 0,
    onClick: () -> Unit,
) {
    // The card is drawn whenever covers or a shared badge exist, so a badge with no covers still
    // gets the card, with the scrim over an empty area.
    if (covers.isEmpty() && sharedBadge == null) {
        PlaylistRow(title, meta, false, Ink.folder, onClick = onClick, onLong = onLong)
        return
    }
    val r = RectangleShape
    Box(
        Modifier.fillMaxWidth().height(92.dp).background(C.surface, r).border(1.dp, C.border, r).clipToBounds()
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        contentAlignment = Alignment.TopStart,
    ) {
        // fanned cover stack from the right edge, clear of the text; back/front follows the
        // reversed order and each slot gets a fixed rotation from this list.
        val tilts = listOf(-7f, 5f, -3f, 0f)
        // Iterating reversed draws the highest index first, and later Box children paint on top,
        // so covers[0] ends up in front. With three covers, i=2 sits at -104dp at the back and i=0
        // at -12dp in front. Tilts repeat every four covers, so i=4 reuses -7f.
        covers.reversed().forEachIndexed { stackIndex, coverPath ->
            val i = covers.size - 1 - stackIndex
            // Rect (not rounded) frame around each cover.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = (-12 - i * 46).dp)
                    .size(76.dp)
                    .graphicsLayer { rotationZ = tilts[i % tilts.size] }
                    .background(C.surface, r).border(2.dp, C.surface, r).padding(2.dp),
            ) {
                // The 2dp padding leaves a 72dp area inside the 76dp frame, which the thumbnail
                // fills.
                RemoteThumb(coverPath, Modifier.fillMaxSize())
            }
        }
        // scrim fading to transparent as it nears the right so the fanned covers show
        // through there (right side keeps no scrim)
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to C.surface,
                    0.42f to C.surface.copy(alpha = 0.92f),
                    0.75f to C.surface.copy(alpha = 0.25f),
                    1f to Color.Transparent,
                ),
            ),
        )
        // shared-with marker
        if (sharedBadge != null) {
            // The badge value is formatted into the localized string resource.
            val sharedLabel = stringResource(R.string.mobile_playSharedBadge, sharedBadge)
            Text(
                sharedLabel,
                color = C.muted, style = Txt.xs,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.align(Alignment.TopEnd).padding(S.xs).widthIn(max = 220.dp).background(C.surface, r).border(1.dp, C.border, r).padding(horizontal = S.xs, vertical = 2.dp),
            )
        }
        // playlist name + count on the left, overlaying the left edge of the stack
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = S.md).fillMaxWidth(0.6f), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill=false lets a long title shrink and ellipsize so the badge
                // stays visible, without stretching a short title to push the badge away.
                Text(title, color = C.ink, style = Txt.h3, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                // The badge shows only for positive counts. Zero, the default, hides it.
                if (count > 0) { Spacer(Modifier.width(S.xs)); CountBadge(count) }
            }
            // Meta has no maxLines, so long text can wrap within the 92dp card height.
            Text(meta, color = C.muted, style = Txt.xs)
        }
    }
}
