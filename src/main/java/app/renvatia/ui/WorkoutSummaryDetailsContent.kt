/*
 * Renders the finished-workout summary as one column: three rows of paired stat tiles, an optional
 * per-kilometre splits bar chart, a photo picker with removable thumbnails, and two action
 * buttons. The class holds no state of its own; photo URIs and location points live in the
 * MutableState objects it is given, so the caller and this composable see the same lists. Removing
 * a thumbnail writes straight back into the shared photo list. The splits chart is derived from
 * the points, and both action buttons read the current photos and points when clicked.
 */
package app.renvatia.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.data.WorkoutPoint
import app.renvatia.data.WorkoutSession
import app.renvatia.share.StoryCard
import app.renvatia.ui.kit.StatTile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stats, splits and photos of a finished workout, followed by its action buttons. */
internal class WorkoutSummaryDetailsContent(
    private val paneVisible: MutableState<Boolean>,
    private val session: WorkoutSession,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoUrisState: MutableState<List<Uri>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pointsState: MutableState<List<WorkoutPoint>>,
) {
    /**
     * Each call composes the whole summary from the constructor's state holders, so recomposition
     * follows any change to the visibility flag, the photo list or the point list.
     */
    @Composable
    operator fun invoke() {
        // Delegated as a var so that assigning photoUris writes photoUrisState.value and updates
        // the shared list the caller owns.
        var photoUris by photoUrisState
        val points by pointsState
        // The scroll state is only remembered while the pane is visible, so hiding the pane drops
        // it and the position starts from the top when it shows again.
        val scroll = if (paneVisible.value) Modifier.verticalScroll(rememberScrollState()) else Modifier
        Column(
            modifier = Modifier.fillMaxWidth().then(scroll),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start) {
            // Converts metres to kilometres once for the distance tile and the pace tile, e.g.
            // 5230 m gives 5.23 and is shown as "5.23 km".
            val km = session.distanceMeters / 1000.0
            // Both tiles in each row take weight 1f, so they split the row width evenly whatever
            // their text length.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = "%.2f km".format(km),
                    label = stringResource(R.string.mobile_woDistance))
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = StoryCard.formatDuration(session.durationSec),
                    label = stringResource(R.string.mobile_woDuration))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pace is formatted from the same duration and km values as the tiles above, with
                // " /km" appended here rather than by the formatter.
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = StoryCard.formatPace(session.durationSec, km) + " /km",
                    label = stringResource(R.string.mobile_woAvgPace))
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = "%.1f km/h".format(session.maxSpeedKmh),
                    label = stringResource(R.string.mobile_woMaxSpeed))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Gain and loss are shown with explicit + and - signs and rounded to whole metres,
                // e.g. 42.6 becomes "+43 m".
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = "+%.0f m".format(session.elevationGainM),
                    label = "Elev Gain")
                StatTile(
                    modifier = Modifier.weight(1f),
                    value = "-%.0f m".format(session.elevationLossM),
                    label = "Elev Loss")
            }
            // Keyed on the point list, so splits are recomputed only when a different list is set,
            // not on every recomposition; when no splits come back the whole chart section is left
            // out.
            val splits = remember(points) { computeSplits(points) }
            if (splits.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                SectionHeader(
                    stringResource(R.string.mobile_woSplits).uppercase(),
                )
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clip(Radii.md)
                            .background(
                                color = surface1,
                                shape = RectangleShape,
                            )
                            .padding(14.dp),
                    contentAlignment = Alignment.TopStart) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start) {
                        // The longest split sets the full bar width; the floor of 1 keeps the
                        // division below defined when every split is 0 seconds.
                        val maxSec = splits.max().coerceAtLeast(1L)
                        // Labels are 1-based, so index 0 is shown as "km 1".
                        splits.forEachIndexed { i, sec ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "km ${i + 1}",
                                    modifier = Modifier.width(52.dp),
                                    color = muted,
                                    style = Txt.sm)
                                Box(
                                    modifier = Modifier.weight(1f).height(14.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The bar width is the split's share of the longest, e.g.
                                    // splits 300, 330 and 15 s give 0.91, 1.0 and 0.045, and the
                                    // last is raised to 0.08 so even a very short split keeps a
                                    // visible bar.
                                    Box(
                                        modifier =
                                            Modifier.fillMaxWidth(
                                                    fraction =
                                                        (sec.toFloat() / maxSec)
                                                            .coerceIn(0.08f, 1f)
                                                )
                                                .height(14.dp)
                                                .clip(Radii.sm)
                                                .background(
                                                    color =
                                                        yellow
                                                            .copy(alpha = 0.75f),
                                                    shape = RectangleShape,
                                                ))
                                }
                                Spacer(Modifier.width(10.dp))
                                // Integer division and remainder split seconds into minutes and
                                // seconds, e.g. 372 gives 6 and 12, shown as "6:12" with the
                                // seconds zero-padded.
                                val m = sec / 60
                                val s = sec % 60
                                Text(
                                    text = "%d:%02d".format(m, s),
                                    color = onSurface,
                                    style = Txt.sm,
                                    fontFamily = Fonts.mono)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            SectionLabel(stringResource(R.string.mobile_woPhotos))
            // Only asks the system picker for images; what happens to the chosen URI is decided by
            // whoever built the launcher passed in.
            OutlinedButton(
                onClick = {
                    photoPicker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = Radii.md,
                border =
                    BorderStroke(
                        width = 1.dp,
                        color = if (C.style.terminal) C.pressRule else divider,
                    ),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = onSurface)) {
                Text(stringResource(R.string.mobile_woPhotos))
            }
            if (photoUris.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // Keyed on the URI list, so any change to the photos starts from an empty map and
                // the thumbnails are loaded again.
                val thumbs =
                    remember(photoUris) { mutableStateOf<Map<Uri, Bitmap>>(emptyMap()) }
                // Keyed on the same list, so a change cancels the running load before a new one
                // starts for the new list.
                LaunchedEffect(photoUris) { loadBitmaps(photoUris, context, thumbs) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (uri in photoUris) {
                        Box(
                            modifier = Modifier.size(64.dp),
                            contentAlignment = Alignment.TopStart) {
                            // Until a URI's bitmap is in the map, a plain tile stands in its place
                            // so the row layout does not jump when images arrive.
                            val bmp = thumbs.value[uri]
                            if (bmp != null) {
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = null,
                                    modifier =
                                        Modifier.fillMaxSize()
                                            .clip(Radii.sm),
                                    contentScale = ContentScale.Crop)
                            } else {
                                Box(
                                    modifier =
                                        Modifier.fillMaxSize()
                                            .clip(Radii.sm)
                                            .background(
                                                color = surface1,
                                                shape = RectangleShape,
                                            ))
                            }
                            // Filtering removes every entry equal to this URI, duplicates
                            // included; the write goes to the shared state, which recomposes the
                            // row and, through the keys above, reloads the thumbnails.
                            IconButton(
                                onClick = { photoUris = photoUris.filter { it != uri } },
                                modifier =
                                    Modifier.align(Alignment.TopEnd)
                                        .offset(6.dp, -6.dp)
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(
                                            color = C.surface.copy(alpha = 0.8f),
                                            shape = RectangleShape,
                                        )) {
                                Text("×")
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // At least two location points are required before the first action button is enabled.
            val hasGps = points.size >= 2
            Button(
                onClick = {
                    scope.launch {
                        computeAndStore(context, session, photoUris, points)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = hasGps,
                shape = Radii.md,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = if (C.style.terminal) C.press else yellow,
                        contentColor = if (C.style.terminal) C.onPress else C.navy,
                    ),
                border =
                    if (C.style.terminal) BorderStroke(1.dp, C.pressRule) else null,
            ) {
                Text(stringResource(R.string.mobile_woShareStory))
            }
            Spacer(Modifier.height(8.dp))
            // Export needs the same two-point minimum plus a device on API level 29 (Android Q) or
            // higher; otherwise the button is shown disabled.
            val canExport = points.size >= 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            // Like the button above, export is launched in the caller's scope and reads the
            // current photo and point lists when clicked.
            OutlinedButton(
                onClick = { scope.launch { exportPhotos(context, session, photoUris, points) } },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = canExport,
                shape = Radii.md,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = onSurface),
                border =
                    BorderStroke(
                        width = 1.dp,
                        color = if (C.style.terminal) C.pressRule else divider,
                    ),
            ) {
                Text(stringResource(R.string.wo_export_photos))
            }
        }
    }
}
