/*
 * Renders a one-row header for the trip panel while s.moving holds a stop, pairing a hint with a
 * cancel icon.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

// Header shown while a stop is being moved: a tap-a-place hint and a cancel button that ends the move.
@Composable
internal fun PanelHeader(s: NativeTripState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.plans_tapPlace),
            color = C.ink,
            style = Txt.sm,
            modifier = Modifier.padding(S.sm),
        )
        // Cancel only clears s.moving; it touches no other trip state, so no stop is changed by
        // this header.
        TripIcon(Ink.close, stringResource(R.string.common_cancel)) { s.moving = null }
    }
}
