/*
 * Renders a vehicle's odometer summary followed by up to twenty recent readings, directly inside
 * the caller's column. Current odometer and GPS factor appear only when the stats supply them. The
 * update button only sets the caller-owned reading flag, so the caller must watch it to react.
 * Deleting a reading runs on the caller's scope; success increments reload so the caller can
 * refetch, and failure stores the exception message in error.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.IconAction
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reading row's subtitle keeps the first 16 characters of its timestamp and replaces 'T' with
 * a space, so an ISO value becomes "yyyy-MM-dd HH:mm". The source label is the asset string only
 * for an exact "asset" match, and manual for anything else.
 */
@Composable
internal fun ColumnScope.VehicleDetailSectionContent(
    detail: VehicleApi.Detail,
    stats: VehicleApi.Stats,
    reading: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    id: String,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // The grouped zero-decimal format uses the default locale, so 12345.6 shows as "12,346"
        // where commas group digits.
        stats.odometerNow?.let { km ->
            Text(
                stringResource(R.string.mobile_trvOdoNow, "%,.0f".format(km.toDouble())),
                style = Txt.md,
                color = C.ink,
            )
        }
        // Two decimals, so a factor of 1.034 shows as "1.03".
        stats.gpsFactor?.let { f ->
            Text(
                stringResource(R.string.mobile_trvGpsFactor, "%.2f".format(f.toDouble())),
                style = Txt.xs,
                color = C.muted,
            )
        }
        Text(
            stringResource(R.string.mobile_trvOdoHint),
            style = Txt.xs,
            color = C.muted,
        )
        // This button sets reading to true and does nothing else.
        PrimaryButton(
            text = stringResource(R.string.mobile_trvOdoUpdate),
            onClick = { reading.value = true },
            modifier = Modifier.testTag("odo-update"),
        )
    }
    // Latest readings are listed below the summary column, directly in the card.
    detail.readings.take(20).forEach { r ->
        ListRow(
            title = "%,.0f km".format(r.km),
            subtitle = listOf(
                r.at.take(16).replace('T', ' '),
                stringResource(
                    if (r.source == "asset") R.string.mobile_trvOdoSrcAsset
                    else R.string.mobile_trvOdoSrcManual,
                ),
            ).joinToString(" · "),
            modifier = Modifier.testTag("odo-reading-${r.id}"),
            trailing = {
                IconAction(Ink.trash, stringResource(R.string.app_delete)) {
                    scope.launch {
                        // Any exception, including a failed request, is caught, and error receives
                        // its message, which may be null. Reload is not incremented on failure.
                        runCatching { VehicleApi.deleteReading(ctx, id, r.id) }
                            .onSuccess { reload.intValue++ }
                            .onFailure { error.value = it.message }
                    }
                }
            },
        )
    }
}
