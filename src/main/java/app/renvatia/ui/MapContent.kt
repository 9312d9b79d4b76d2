/*
 * Draws the workout track on a padded, clipped vector map that fills the space it is given. The
 * map reads the highlight and playhead indices during composition, so it recomposes whenever
 * either one changes.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.map.TrackVectorMap
import app.renvatia.net.GpsWebApi

internal class MapContent(
    private val detail: GpsWebApi.WorkoutDetail,
    private val sessionId: String,
    private val highlight: MutableState<Int?>,
    private val playhead: MutableState<Int?>,
) : @Composable () -> Unit {
  @Composable override fun invoke() {
    Box(Modifier.fillMaxSize().padding(horizontal = 12.dp).clip(Radii.lg)) {
      // sessionId is the headings cache key, so each session keeps its own cached headings. Both
      // indices may be null and are passed on unchanged.
      TrackVectorMap(
          points = detail.points,
          markers = emptyList(),
          style = null,
          headingsCacheKey = sessionId,
          editable = true,
          highlightIndex = highlight.value,
          playheadIndex = playhead.value,
          modifier = Modifier.fillMaxSize(),
      )
    }
  }
}
