/*
 * Builds the item lambda for a lazy footage list: for each file it derives one status text from
 * the space's stripGps flag and the file's scan and clip states. It then lays out a thumbnail box,
 * a text column and a delete button in a single row. The removing state is passed in once and
 * shared by every row, because each row's delete action hands it to deleteFile.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.FootageApi
import app.renvatia.ui.kit.SmallButton
import coil.compose.AsyncImage

/** One row of the footage list: thumbnail with duration, name, size · dimensions, status line and a
 *  delete button. */
internal fun FootageItemContent(space: FootageApi.Space, removing: MutableState<Boolean>): @Composable LazyItemScope.(FootageApi.File) -> Unit =
    { f ->
        val blocked = space.stripGps && f.scan == "unsure"
        val status = when {
            // Checked first, so a GPS-stripping space with an unsure scan shows the blocked text
            // even while its clip is pending. The same flag turns the status line red below.
            blocked -> stringResource(R.string.footage_blocked)
            // Scan state counts only when the space strips GPS. For example, stripGps false, scan
            // pending and clip done falls through to the ready text.
            space.stripGps && f.scan == "pending" -> stringResource(R.string.footage_preparing)
            f.clip == "pending" -> stringResource(R.string.footage_makingClip)
            else -> stringResource(R.string.footage_ready)
        }
        Row(
            Modifier.fillMaxWidth().clip(Radii.lg).background(C.surface).padding(S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 96×54 dp frame (16:9) that holds the thumbnail with the duration badge over
            // it.
            Box(
                Modifier.size(96.dp, 54.dp).clip(Radii.sm).background(C.raise),
            ) {
                // With no thumbUrl only the box background shows. Crop fills the frame without
                // letterboxing.
                f.thumbUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // Drawn after the image, so the badge sits above it in the bottom-right corner.
                f.durationMs?.let { ms ->
                    Text(
                        clock(ms.toLong()),
                        modifier = Modifier.align(Alignment.BottomEnd)
                            .background(C.navy.copy(alpha = 0.7f))
                            .padding(horizontal = 3.dp),
                        color = C.onBlue,
                        style = Txt.xs,
                    )
                }
            }
            // Weight 1 gives the text column all the width the thumbnail and button leave over.
            Column(Modifier.weight(1f)) {
                Text(f.name, color = C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.sm)
                // Appended only when both sides are known; for example, 1920 and 1080 give " ·
                // 1920×1080", otherwise only the size text shows.
                val dims = if (f.width != null && f.height != null) " \u00b7 ${f.width}\u00d7${f.height}" else ""
                Text(
                    sizeWords(f.bytes) + dims, color = C.muted,
                    style = Txt.xs,
                )
                Text(status, color = if (blocked) C.redText else C.muted, style = Txt.xs)
            }
            val removeLabel = stringResource(R.string.footage_delete)
            // Keyed on f, so the click lambda is rebuilt only when the row shows a different file.
            val deleteThis = remember(f) { { deleteFile(f, removing) } }
            SmallButton(removeLabel, onClick = deleteThis)
        }
    }
