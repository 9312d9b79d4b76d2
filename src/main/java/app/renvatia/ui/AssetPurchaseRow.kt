/*
 * Draws one purchase linked to an asset as a row holding its amount and a tappable unlink mark.
 * Tapping the mark passes an AssetDetailActionLambda, built with null as its fourth argument, to
 * act. The same call also receives the coroutine scope, the onChanged callback and the shared
 * error state.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renvatia.net.ThingsApi

import kotlinx.coroutines.CoroutineScope

class AssetPurchaseRow(
    private val purchase: ThingsApi.AssetPurchase,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val context: android.content.Context,
    private val asset: ThingsApi.Asset,
    private val error: MutableState<String?>
) {

        @Composable
        operator fun invoke() {

            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // covered is shown when present; a null covered falls back to the full expense
                // amount.
                Text(
                    baht(purchase.covered ?: purchase.expense.amount),
                    color = C.ink,
                    style = Txt.mono
                )
                // remember is keyed on scope, onChanged, context, asset and purchase, so the click
                // lambda is rebuilt only when one of these changes. Otherwise it is reused across
                // recompositions.
                val onUnlink =
                    androidx.compose.runtime.remember(
                        scope,
                        onChanged,
                        context,
                        asset,
                        purchase
                    ) {
                        {
                            act(
                                scope,
                                onChanged,
                                error,
                                AssetDetailActionLambda(
                                    context, asset, purchase, null
                                )
                            )
                        }
                    }
                // Padding is applied inside the clickable, so the tap area covers the padding
                // around the small glyph.
                Text(
                    "\u2715",
                    color = C.muted,
                    style = Txt.sm,
                    modifier = Modifier
                        .clickable(onClick = onUnlink)
                        .padding(S.xs)
                )
            }
        }
}
