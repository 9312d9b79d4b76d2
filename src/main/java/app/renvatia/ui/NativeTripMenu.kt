/*
 * Draws the trip toolbar. The places button writes straight into the shared NativeTripState, while
 * the layers dropdown keeps its own open flag and passes kind through to the menu items.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

/**
 * Trip toolbar: a places button and a layers button that opens a dropdown
 * menu for picking the kind.
 */
@Composable
internal fun NativeTripMenu(state: NativeTripState, kind: MutableState<NativeSearchKind>) {
  // Held only in this composition, so the menu starts closed again whenever the toolbar re-enters
  // composition.
  var open by remember { mutableStateOf(false) }
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Clears the selection and bumps fitKey.
    TripIcon(Ink.map, stringResource(R.string.plans_places)) {
      state.selected = null
      state.fitKey++
    }
    // The Box anchors the DropdownMenu to the layers icon's position.
    Box(contentAlignment = Alignment.TopStart) {
      TripIcon(Ink.grid, stringResource(R.string.maps_layers)) { open = true }
      DropdownMenu(
        open,
        { open = false },
        containerColor = C.surface,
      ) {
        // Picking an item calls the same close as a dismiss request.
        NativeTripMenuItems(kind, onDismiss = { open = false })
      }
    }
  }
}
