/*
 * Shows a hint, then one block per untagged entry. Each block has a label line with the amount on
 * the right and a scrolling row of chips. A vehicle chip launches assignVehicle for that entry,
 * and the last chip launches clearVehicleAssignment. Both calls get the caller's context, reload
 * counter and error state, so their results reach the screen only through that shared state.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row per untagged entry: day, note and store with the amount, then a
// chip per live vehicle to tag it and a "None" chip.
@Composable
internal fun ColumnScope.UntaggedSection(
    overview: VehicleApi.Overview,
    liveVehicles: List<VehicleApi.Vehicle>,
    scope: CoroutineScope,
    context: Context,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    Text(
        stringResource(R.string.mobile_trvUntaggedHint),
        color = C.muted,
        style = Txt.xs,
        modifier = Modifier.padding(horizontal = S.md),
    )
    // Only the first 40 entries in list order are drawn and the rest are not shown; an empty list
    // leaves just the hint.
    overview.untagged.take(40).forEach { u ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md, vertical = S.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank note becomes null and is dropped by listOfNotNull, so note "  " with
                // store "Shell" reads "day · Shell"; with both missing, the text ends in the
                // separator after the day.
                Text(
                    "${u.day} · " + listOfNotNull(u.note?.ifBlank { null }, u.store)
                        .joinToString(" · "),
                    color = C.ink,
                    style = Txt.sm,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The label takes weight 1f, so the amount keeps its natural width and a long
                // label is cut with an ellipsis instead.
                Text(baht(u.amount), color = C.ink, style = Txt.mono)
            }
            // rememberScrollState is called once per entry inside the loop, so each chip row keeps
            // its own scroll position.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(top = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                liveVehicles.forEach { v ->
                    Chip(v.name, false) {
                        // Chips are never shown as selected; the tap starts a coroutine in the
                        // passed scope rather than doing the work during composition.
                        scope.launch { assignVehicle(context, u, v, reload, error) }
                    }
                }
                Chip(stringResource(R.string.mobile_trvNone), false) {
                    // Same launch pattern as the vehicle chips, but without a vehicle.
                    scope.launch { clearVehicleAssignment(context, u, reload, error) }
                }
            }
        }
    }
}
