/*
 * Renders gym screen pieces: a square exercise thumbnail and a workout history list that loads
 * page by page. The history keeps the loaded workouts and the next-page cursor in remembered
 * state. It fetches the first page again whenever the data version changes and appends a page each
 * time AutoLoadMore fires for the current cursor.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.GameLoading
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ExerciseThumb(exercise: GymApi.Exercise?, size: Dp) {
    // Prefer the dedicated art, then the first exercise image.
    val imageRef = exercise?.art ?: exercise?.images?.firstOrNull()
    // The box is tinted with C.stage when dedicated art exists and C.hover otherwise; art is
    // fitted whole, while an exercise photo is cropped to fill the square.
    Box(
        modifier = Modifier
            .size(size)
            .background(if (exercise?.art != null) C.stage else C.hover, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (imageRef != null) {
            AsyncImage(
                model = GymApi.media(imageRef),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (exercise?.art != null) ContentScale.Fit else ContentScale.Crop,
            )
        } else {
            // Shown when the exercise is null or has neither art nor images, at half the box size,
            // so a 48.dp thumb shows a 24.dp icon.
            Icon(Ink.fitness, null, Modifier.size(size / 2), tint = C.muted)
        }
    }
}

/** All-time feed of past workouts, loaded page by page as the list scrolls. */
@Composable
private fun GymHistory() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first page has not arrived, which shows GameLoading; an empty list shows the
    // no-workouts message instead.
    var workouts by remember { mutableStateOf<List<GymApi.Workout>?>(null) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    val version = dataVersion()
    // Keyed on the data version, so a new version refetches the first page. CancellationException
    // is rethrown so the effect stops when the key changes; other failures are dropped and leave
    // the current state as it was.
    LaunchedEffect(version) {
        val result = try {
            Result.success(GymApi.history(context))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onSuccess { (items, cursor) -> workouts = items; nextCursor = cursor }
    }
    val items = workouts
    if (items == null) { GameLoading(); return }
    if (items.isEmpty()) {
        Text(stringResource(R.string.mobile_gymNoWorkouts), color = C.muted, style = Txt.sm,
            modifier = Modifier.padding(S.md))
    }
    for (workout in items) {
        // Filters by id, so every entry with that id leaves the local list.
        val remove = remember(workout) { { workouts = workouts?.filter { it.id != workout.id } } }
        WorkoutRow(workout, remove)
    }
    // A null cursor means there are no further pages, so no loader is shown.
    nextCursor?.let { cursor ->
        AutoLoadMore(loadingMore, cursor) {
            loadingMore = true
            scope.launch {
                val result = try {
                    Result.success(GymApi.history(context, cursor))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // Appends the new page after the items shown at launch time, so 20 plus 20 gives
                // 40. On failure the cursor stays as it was and the same page can be asked for
                // again.
                result.onSuccess { (more, after) -> workouts = items + more; nextCursor = after }
                // Cleared on both success and failure, so AutoLoadMore can fire again.
                loadingMore = false
            }
        }
    }
}
