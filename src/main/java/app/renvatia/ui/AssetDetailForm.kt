/*
 * Lays out an asset detail editor whose fields read and write state holders owned by the caller,
 * so typed values persist across recomposition. A Save button launches saveAssetDetail in the
 * caller's coroutine scope and hands over those same holders plus error and onChanged, so the save
 * sees whatever was typed when it runs.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension, it places its fields straight into the caller's Column instead of
 * wrapping them in a layout of its own.
 */
@Composable
fun ColumnScope.AssetDetailForm(
    scope: CoroutineScope,
    ctx: Context,
    asset: ThingsApi.Asset,
    onChanged: () -> Unit,
    type: MutableState<String>,
    on: MutableState<String>,
    cost: MutableState<String>,
    odo: MutableState<String>,
    next: MutableState<String>,
    desc: MutableState<String>,
    addService: MutableState<Boolean>,
    error: MutableState<String?>,
) {
                Field(type.value, { type.value = it }, stringResource(R.string.mobile_thType))
                DateField(on.value, { on.value = it }, stringResource(R.string.mobile_calDate))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // Cost and odometer split the row evenly, each with weight 1.
                    Field(
                        cost.value, { cost.value = it }, stringResource(R.string.mobile_thCost),
                        Modifier.weight(1f), true,
                    )
                    Field(
                        odo.value, { odo.value = it }, stringResource(R.string.mobile_thOdometer),
                        Modifier.weight(1f), true,
                    )
                }
                DateField(
                    next.value, { next.value = it }, stringResource(R.string.mobile_thNextDue),
                )
                Field(desc.value, { desc.value = it }, stringResource(R.string.mobile_thNotes), minLines = 2)

                // The remember keys are the plain arguments only, because the MutableState holders
                // are read inside saveAssetDetail when it runs, so their changing values need no
                // key.
                PrimaryButton(stringResource(R.string.common_save), onClick = remember(scope, ctx, asset, onChanged) { {
                    // Launched in the caller's scope, so cancelling that scope also cancels an
                    // unfinished save.
                    scope.launch {
                        saveAssetDetail(
                            ctx = ctx, asset = asset, addService = addService,
                            type = type, on = on, cost = cost, odo = odo, next = next, desc = desc,
                            error = error, onChanged = onChanged,
                        )
                    }
                } })
}
