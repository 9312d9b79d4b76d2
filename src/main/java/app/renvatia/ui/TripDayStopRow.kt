/*
 * Lays out one trip stop as two rows placed into the caller's FlowRow: a row that locates and
 * names the stop, then a row of actions. The skip button and visited flag appear only while the
 * trip is editable, and endpoint stops never get a skip button. Both controls pass the stop id and
 * a status string to state.mark, and both are disabled while state.busy is true. A trailing icon
 * hands the stop id to state.edit.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi

@Composable
internal fun FlowRowScope.TripDayStopRow(
  stop: TripApi.Stop,
  state: NativeTripState,
  skipped: Boolean,
  context: Context,
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
    if (stop.located) TripNavigation(stop, true)
    if (!stop.endpoint) TripPlaceInfo(stop.name)
  }
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // The skip button flips between "skipped" and "planned" based on the skipped argument rather
    // than stop.state.
    if (state.editable && !stop.endpoint) {
      TextButton(
        onClick = { state.mark(stop.id, if (skipped) "planned" else "skipped") },
        modifier = Modifier.heightIn(min = 44.dp).testTag("trip-skip-${stop.id}"),
        enabled = !state.busy,
      ) { TripSkipLabel(skipped) }
    }
    // A skipped stop never shows the visited flag.
    if (state.editable && !skipped) {
      // A planned stop counts as visited once it has been reached
      val visited = stop.state == "visited" || stop.state == "planned" && state.reached(stop.id)
      // The toggle reads only stop.state, so tapping a planned stop that shows as visited because
      // it was reached sends "visited", not "planned".
      val toggle = {
        state.mark(stop.id, if (stop.state == "visited") "planned" else "visited")
      }
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        modifier = Modifier
          .heightIn(min = 44.dp)
          .clickable(enabled = !state.busy, onClick = toggle)
          .padding(horizontal = S.xs)
          .testTag("trip-flag-${stop.id}")
          .semantics {
            selected = visited
            contentDescription = context.getString(
              if (visited) R.string.trip_unflagVisited else R.string.trip_flagVisited,
            ) + ": " + stop.name
          },
      ) {
        Icon(
          if (visited) Ph.flagCheckeredFill else Ph.flagCheckered,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = if (visited) C.ink else C.iconTone,
        )
        if (visited) Text(stringResource(R.string.trip_visited), color = C.ink, style = Txt.xs)
      }
    }
    // The same icon and handler serve both modes; only the glyph and label change between editing
    // a stop and viewing its details.
    TripIcon(
      if (state.editable) Ink.edit else Ink.info,
      stringResource(if (state.editable) R.string.trip_editStop else R.string.plans_details) +
        ": " + stop.name,
    ) { state.edit(stop.id) }
  }
}
