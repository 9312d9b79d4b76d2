/*
 * Renders a full-screen pager over the photo list, with a top bar above it and a caption strip
 * below it. The parent owns the pager state, and every part reads the page from it, so the
 * counter, download button, sheet action and caption all follow whichever page has settled. For
 * videos, the viewer hands playback to ReelVideoPlayer and shows no caption. A landscape video
 * also drops the top bar. Tapping a photo's caption opens its coordinates in a map app.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import app.renvatia.R
import app.renvatia.net.PhotosApi
import app.renvatia.net.VideosApi
import coil.compose.AsyncImage

/**
 * Full-area photo/video viewer content for the Photos panel.
 * [PagerState] is created by the parent composable.
 */
@Composable
fun PhotoViewerContent(
    photos: List<PhotosApi.Photo>,
    pager: androidx.compose.foundation.pager.PagerState,
    onClose: () -> Unit,
    onSheet: (PhotosApi.Photo) -> Unit,
    ctx: Context,
) {
    Column(Modifier.fillMaxSize().background(C.navy)) {
        // Indexing has no bounds check, so photos must be non-empty and cover every page the pager
        // can report.
        val photo = photos[pager.currentPage]
        // Landscape video: hide the top bar so only the video fills the screen.
        // Rotate back to portrait to restore.
        val isVideoLandscape = photo.kind == "video" &&
            LocalConfiguration.current.orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // The bar is hidden only when both conditions hold: the item is a video and the device is
        // landscape. Photos keep the bar in any orientation.
        if (!isVideoLandscape) {
            // Top bar: close, download of the current item's original file, page counter and sheet menu.
            Row(
                Modifier.fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = S.md, vertical = S.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = onClose) { Text("✕") }
                // The download targets the current page's id, so swiping re-targets it.
                OriginalDownloadButton(
                    fileId = photo.id,
                    compact = true,
                )
                // The counter is shown 1-based, so page index 0 of a 12-item list reads "1 / 12".
                Text(
                    "${pager.currentPage + 1} / ${photos.size}",
                    color = C.onBlue.copy(alpha = 0.8f),
                    style = Txt.sm,
                )
                // Passes the photo read for this composition, which is the page current when the
                // bar was last drawn.
                TextButton(onClick = { onSheet(photo) }) { Text("⋮") }
            }
        }

        // Full media area — weight(1f) so the video takes all available height on rotation.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) { page ->
            val p = photos[page]
            // Only the page equal to currentPage gets active = true, so neighbouring pages the
            // pager has composed stay inactive.
            if (p.kind == "video") ReelVideoPlayer(VideosApi.streamUrl(p.id), p.thumbUrl, fill = true, active = page == pager.currentPage)
            else { Image(
                painterResource(R.drawable.yeast_bg),
                null,
                Modifier.fillMaxSize().background(C.navy),
                contentScale = ContentScale.Crop,
                alignment = Alignment.Center,
            )
            // The image is fitted, so aspect ratio is kept. Until it loads, the slate placeholder
            // shows. Any gap around the fitted image shows whatever was emitted before it in this
            // page.
            AsyncImage(
                p.previewUrl,
                p.name,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                placeholder = ColorPainter(Color(0xFF1E293B)),
            ) }
        }

        // Caption strip below the pager — photos only (videos control themselves).
        val current = photos[pager.currentPage]
        // Videos get no caption strip, so the pager's weight(1f) area extends to the bottom.
        if (current.kind != "video") {
            Column(
                Modifier.fillMaxWidth()
                    .background(C.navy.copy(alpha = 0.55f))
                    .navigationBarsPadding()
                    .padding(S.md),
            ) {
                Text(
                    current.name,
                    color = C.onBlue,
                    style = Txt.sm,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Swapping 'T' for a space and keeping 16 characters turns an ISO-style
                // "YYYY-MM-DDTHH:MM:SS" value into "YYYY-MM-DD HH:MM", which drops the seconds.
                val whenStr = current.takenAt?.replace('T', ' ')?.take(16)
                val dims = if (current.width != null && current.height != null)
                    "${current.width}×${current.height}" else null
                val size = humanBytes(current.size)
                // Coordinates are rounded to four decimals, so a latitude of 12.345678 prints as
                // 12.3457.
                val locStr = if (current.lat != null && current.lng != null)
                    "%.4f, %.4f".format(current.lat, current.lng) else null
                // Missing parts drop out of the caption. A photo with only dimensions and size
                // reads "4000×3000 · <size>".
                val caption = listOfNotNull(whenStr, dims, size, locStr).joinToString(" · ")
                Text(
                    caption,
                    style = Txt.xs,
                    color = C.onBlue.copy(alpha = 0.7f),
                    modifier = if (current.lat != null && current.lng != null) {
                        // These locals hold the values read at composition, and the click lambda
                        // below uses them.
                        val lat = current.lat; val lng = current.lng
                        Modifier.clickable {
                            // The geo URI repeats the coordinates in q, so the map app is asked
                            // for that point as a query.
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("geo:${lat},${lng}?q=$lat,$lng"))
                            )
                        }
                    } else Modifier,
                )
            }
        }
    }
}
