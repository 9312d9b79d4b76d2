/*
 * Draws one trip stop as a row of badge, name and icon, reading colours, start date and edit mode
 * from NativeTripState and writing the tapped stop's id to s.editing.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi

@Composable
internal fun StopRow(stop: TripApi.Stop, s: NativeTripState) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        modifier = Modifier.padding(horizontal = S.xs),
    ) {
        // The badge takes the draft's start date and both per-stop colours from s, not from the
        // stop alone.
        TripNumberBadge(
            stop,
            s.draft.startsOn,
            s.colorLeave(stop),
            36.dp,
            s.colorOn(stop),
        )
        // weight(1f) gives the name the width left after the badge and icon, and the single
        // ellipsized line keeps long names from crowding out the icon.
        Text(
            stop.name,
            color = C.ink,
            style = Txt.sm,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        val editable = s.editable
        // Editable trips show an edit button, others a details button; both select the stop for editing.
        if (editable) {
            TripIcon(Ink.edit, stringResource(R.string.trip_editStop)) { s.editing = stop.id }
        } else {
            TripIcon(Ink.info, stringResource(R.string.plans_details)) { s.editing = stop.id }
        }
    }
}
