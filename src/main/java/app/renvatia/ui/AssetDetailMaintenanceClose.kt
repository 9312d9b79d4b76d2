/*
 * Shows a maintenance record's cost beside a ✕ control in one row. Tapping ✕ builds a delete
 * action for that record from the context and asset, then passes it to act along with the
 * coroutine scope, change callback and error state.
 */
package app.renvatia.ui

import android.content.Context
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

internal class AssetDetailMaintenanceClose(
    private val maintenance: ThingsApi.Maintenance,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val asset: ThingsApi.Asset,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
            Text(baht(maintenance.cost), style = Txt.mono, color = C.ink)
            Text(
                "✕",
                style = Txt.sm,
                color = C.muted,
                modifier = Modifier
                    .clickable {
                        act(scope, onChanged, errorState, AssetDetailDeleteMaintenance(context, asset, maintenance))
                    }
                    .padding(S.xs),
            )
        }
    }
}
