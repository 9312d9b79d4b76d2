/*
 * Draws one accessory as a row with its cost text and a tappable ✕ that passes this accessory's
 * action to assetDetailAct, along with the scope, change callback and error state.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renvatia.net.ThingsApi

import kotlinx.coroutines.CoroutineScope

@Composable
fun AccessoryRow(
    accessory: ThingsApi.Accessory,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    context: Context,
    asset: ThingsApi.Asset,
    error: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(baht(accessory.cost), color = C.ink, style = Txt.mono)
        // Keyed remember keeps one click lambda across recompositions until one of these inputs
        // changes.
        val onDelete = remember(scope, onChanged, context, asset, accessory) {
            {
                assetDetailAct(
                    scope = scope,
                    onChanged = onChanged,
                    error = error,
                ) {
                    // The action is built and invoked only when the block runs, not during
                    // composition.
                    accessoryAction(context, asset, accessory).invoke()
                }
                // Makes the lambda return Unit, as clickable expects.
                Unit
            }
        }
        Text(
            text = "✕",
            modifier = Modifier
                .clickable(onClick = onDelete)
                .padding(S.xs),
            color = C.muted,
            style = Txt.sm,
        )
    }
}
