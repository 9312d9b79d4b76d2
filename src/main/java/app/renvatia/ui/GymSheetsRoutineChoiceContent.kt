/*
 * Lists the choices for a gym day as a scrollable column: one row per routine, then a rest row,
 * then an optional extra row. All rows report through the single onPick callback, so the caller
 * tells them apart only by the pair of arguments.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.GymApi

/**
 * onPick receives (routine id, false) from a routine row, (null, false) from the rest row and
 * (null, true) from the extra row; true comes only from the extra row.
 */
@Composable
internal fun GymRoutineChoicePage(
    routines: List<GymApi.Routine>,
    restLabel: String?,
    extra: String?,
    onPick: (String?, Boolean) -> Unit,
) {
    // A null restLabel falls back to the localized default string, so the rest row always has
    // text.
    val rest = restLabel ?: stringResource(R.string.mobile_gymRest)
    Column(
        verticalArrangement = Arrangement.spacedBy(S.xs),
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // Rows keep the order of routines; an empty list leaves only the rest row and, if given,
        // the extra row.
        routines.forEach { rt ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(rt.id, false) }
                    .padding(vertical = S.sm),
            ) {
                // Colour dot for the routine; when gymColor returns null the dot is drawn in
                // C.blue.
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(gymColor(rt.color) ?: C.blue)
                )
                Text(rt.name, style = Txt.body, color = C.ink)
            }
        }
        Text(
            rest, style = Txt.body, color = C.muted,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(null, false) }
                .padding(vertical = S.sm),
        )
        // With a null extra this row is absent, so the caller can never receive (null, true).
        if (extra != null) {
            Text(
                extra, style = Txt.body, color = C.blueText,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(null, true) }
                    .padding(vertical = S.sm),
            )
        }
    }
}
