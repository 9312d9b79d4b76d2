/*
 * The work behind the workout summary: per-kilometre splits from the recorded points, thumbnails
 * of the picked photos, and the story card (share it, or save it to the gallery).
 */
package app.renvatia.ui

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renvatia.LogBus
import app.renvatia.core.design.R
import app.renvatia.data.WorkoutPoint
import app.renvatia.data.WorkoutSession
import app.renvatia.share.StoryCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A section's heading, as given (callers choose the case). */
@Composable
fun SectionHeader(text: String) {
    Text(text, Modifier.padding(bottom = 8.dp), color = C.muted, style = Txt.label)
}

/**
 * Seconds taken for each full kilometre, in order; the unfinished last kilometre is left out. The
 * distance is summed point to point, so 2,450 m gives two splits.
 */
internal fun computeSplits(points: List<WorkoutPoint>): List<Long> {
    val splits = mutableListOf<Long>()
    val d = FloatArray(1)
    var metres = 0.0
    var splitStartMs = points.firstOrNull()?.timeMs ?: return splits
    for (i in 1 until points.size) {
        val a = points[i - 1]; val b = points[i]
        Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, d)
        metres += d[0]
        if (metres >= (splits.size + 1) * 1000.0) {
            splits += (b.timeMs - splitStartMs) / 1000
            splitStartMs = b.timeMs
        }
    }
    return splits
}

/** Loads a small thumbnail of each photo into [thumbs], one by one as they decode. */
internal suspend fun loadBitmaps(uris: List<Uri>, context: Context, thumbs: MutableState<Map<Uri, Bitmap>>) {
    for (uri in uris) {
        val bmp = withContext(Dispatchers.IO) { StoryCard.loadPhoto(context, uri, 256) } ?: continue
        thumbs.value = thumbs.value + (uri to bmp)
    }
}

/** Draws the story card of the workout (route, photos, figures). */
private suspend fun storyCard(context: Context, session: WorkoutSession, photoUris: List<Uri>, points: List<WorkoutPoint>): Bitmap {
    val photos = withContext(Dispatchers.IO) { photoUris.mapNotNull { StoryCard.loadPhoto(context, it) } }
    return withContext(Dispatchers.Default) { StoryCard.generate(context, session, points, photos) }
}

/** Makes the story card and hands it to the system share sheet. */
internal suspend fun computeAndStore(context: Context, session: WorkoutSession, photoUris: List<Uri>, points: List<WorkoutPoint>) {
    val bmp = storyCard(context, session, photoUris, points)
    runCatching { StoryCard.share(context, bmp) }
        .onFailure { LogBus.log("ERR", "story share failed: ${it.message}") }
}

/** Makes the story card and saves it to the gallery (Pictures/1ife), saying how it went. */
internal suspend fun exportPhotos(context: Context, session: WorkoutSession, photoUris: List<Uri>, points: List<WorkoutPoint>) {
    val bmp = storyCard(context, session, photoUris, points)
    val saved = withContext(Dispatchers.IO) { StoryCard.saveToGallery(context, bmp) }
    Toast.makeText(context, if (saved) R.string.mobile_woSaved else R.string.mobile_woSaveFailed, Toast.LENGTH_SHORT).show()
}
