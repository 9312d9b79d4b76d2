/*
 * Shows one workout's stats as a scrollable column: two rows of equal-width tiles, a replay bar
 * and, when the track allows it, a chart. The values come from detail.stats and are formatted by
 * StoryCard helpers or format strings. The class is itself a composable lambda, so callers invoke
 * it like any content slot. Input leaves only through two state holders: the replay bar writes
 * playhead and chart hover writes highlight, the same two kinds of index that MapContent reads.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.GpsWebApi
import app.renvatia.share.StoryCard
import app.renvatia.ui.kit.StatTile

internal class DetailsContent(
    private val detail: GpsWebApi.WorkoutDetail,
    private val playhead: MutableState<Int?>,
    private val highlight: MutableState<Int?>,
) : @Composable () -> Unit {
  @Composable override fun invoke() {
    Column(
        Modifier.padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Dividing by 1000 turns metres into kilometres. The same km value feeds both the distance
      // tile and the pace calculation.
      val km = detail.stats.distance / 1000
      Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        StatTile(
            label = stringResource(R.string.gps_uxDistance),
            value = "%.2f km".format(km),
            modifier = Modifier.weight(1f),
        )
        StatTile(
            label = stringResource(R.string.gps_uxMoving),
            value = StoryCard.formatDuration(detail.stats.moving.toLong()),
            modifier = Modifier.weight(1f),
        )
      }
      Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Only one of pace or top speed is shown, so this row always holds two tiles of equal
        // weight.
        if (onFoot(detail.activity)) {
          StatTile(
              label = stringResource(R.string.mobile_gpPace, "").trim(),
              value = StoryCard.formatPace(detail.stats.moving.toLong(), km),
              modifier = Modifier.weight(1f),
          )
        } else {
          // The factor 3.6 turns metres per second into km/h, so a top speed of 10 shows as "10 ×
          // 3.6 = 36 km/h".
          StatTile(
              label = stringResource(R.string.gps_topSpeed),
              value = "%.0f km/h".format(detail.stats.topSpeed * 3.6),
              modifier = Modifier.weight(1f),
          )
        }
        StatTile(
            label = stringResource(R.string.gps_climb),
            value = "%.0f m".format(detail.stats.elevationGain),
            modifier = Modifier.weight(1f),
        )
      }
      // The replay bar is drawn even for an empty track, and every index it reports replaces
      // playhead.
      ReplayBar(
          points = detail.points,
          index = playhead.value,
          onIndex = { playhead.value = it },
      )
      // With fewer than two points there is no line to plot, so both the chart and its hover
      // updates to highlight are skipped.
      if (detail.points.size >= 2) {
        TrackChart(
            points = detail.points,
            modifier = Modifier.fillMaxWidth(1f),
            onHover = { highlight.value = it },
        )
      }
    }
  }
}

/** Whether [activity] is done on foot (a pace, not a top speed, describes it). */
internal fun onFoot(activity: String): Boolean = activity in setOf("walking", "running", "on_foot")
