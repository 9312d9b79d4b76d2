/*
 * Shows the choices for a place waiting in s.pending, handing the chosen kind to s.add or dropping
 * the place by clearing s.pending.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.SmallButton

// Actions for a pending place: add it as a visit or a stay, or cancel.
// Adding is off while busy or once the draft holds 50 places.
@Composable
internal fun DraftActions(s: NativeTripState) {
    // Both add buttons share this flag: not busy with 49 places gives true, 50 gives false, so
    // these buttons never add past 50.
    val enabled = !s.busy && s.draft.places.size < 50
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(S.sm),
        modifier = Modifier.padding(S.sm),
    ) {
        Text(
            stringResource(R.string.plans_places),
            color = C.ink,
            style = Txt.label,
        )
        SmallButton(
            stringResource(R.string.plans_addPlace),
            onClick = { s.add("visit") },
            selected = true,
            enabled = enabled,
        )
        SmallButton(
            stringResource(R.string.plans_addStay),
            onClick = { s.add("stay") },
            enabled = enabled,
        )
        // Cancel takes no enabled flag, so a pending place can be dropped even while busy or at
        // the cap.
        SmallButton(stringResource(R.string.common_cancel), onClick = { s.pending = null })
    }
}
