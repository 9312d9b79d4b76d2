/*
 * Draws one grid cell: a 16:9 thumbnail with a play icon and an optional duration badge, then a
 * title line and a date line. The cell writes into the parent's shared state holders rather than
 * acting itself. A tap stores the vlog in `playing` and a long press stores it in `editing`, and
 * the parent shows the matching layer.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.net.LocalDay
import app.renvatia.net.StoriesApi
import coil.compose.AsyncImage

/**
 * `combinedClickable` needs this opt-in because it is marked experimental in this foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VlogsGridItem(
    vlog: StoriesApi.Vlog,
    playing: MutableState<StoriesApi.Vlog?>,
    editing: MutableState<StoriesApi.Vlog?>,
    context: Context,
) {
    // Both gestures only assign state; nothing opens until the parent recomposes and sees the new
    // value.
    Column(
        Modifier.combinedClickable(
            onLongClick = { editing.value = vlog },
            onClick = { playing.value = vlog },
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The background colour fills the frame when there is no thumbnail or while it loads. The
        // clip rounds both the image and the overlays.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(Radii.md).background(C.stage),
            contentAlignment = Alignment.Center,
        ) {
            // Crop scales the image to fill the whole 16:9 frame, trimming whatever overflows.
            vlog.thumbUrl?.let { thumb ->
                AsyncImage(
                    model = thumb,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Drawn after the image so it sits on top of it, centred by the Box's content
            // alignment.
            Icon(Ink.play, contentDescription = null, tint = C.onBlue, modifier = Modifier.size(28.dp))
            // Omitted when the duration is unknown. The value is widened to Long before formatting
            // with `vlogClock`.
            vlog.durationMs?.let { ms ->
                Text(
                    vlogClock(ms.toLong()),
                    color = C.onBlue,
                    style = Txt.xs,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .clip(Radii.sm)
                        .background(C.navy.copy(alpha = 0.6f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        // An untitled vlog falls back to its local day, so that date appears both here and on the
        // line below.
        Text(
            vlog.title ?: LocalDay.of(context, vlog.takenAt),
            color = C.ink,
            style = Txt.sm,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Always shows the capture day, whether or not a title is set.
        Text(LocalDay.of(context, vlog.takenAt), color = C.muted, style = Txt.xs, maxLines = 1)
    }
}
