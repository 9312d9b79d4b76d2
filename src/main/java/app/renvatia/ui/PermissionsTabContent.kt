/*
 * Builds the permissions card. Each permission group gets a row whose granted flag is true only
 * when has passes for every permission in it. A battery-optimisation row opens a system settings
 * screen for this package, and a request-all button leaves the work to the caller.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.PrimaryButton

/** Permissions tab body: one row per permission group, the battery-optimisation row and a request-all button. */
@Composable
internal fun ColumnScope.PermissionsTabContent(
    rows: List<Triple<String, String, Array<String>>>,
    battery: Boolean,
    ctx: Context,
    ask: ManagedActivityResultLauncher<Array<String>, *>,
    onRequestAll: () -> Unit,
) {
    CardTitle(R.drawable.settings_ic_permissions, stringResource(R.string.mobile_setPermTitle), stringResource(R.string.mobile_setPermNote))
    // An empty permission array shows as granted, because all is true on an empty array, and
    // tapping it does nothing since launch is skipped. Otherwise the tap asks for the whole group
    // in one request through ask.
    rows.forEach { (title, note, perms) ->
        PermRow(title, note, perms.all { has(ctx, it) }) { if (perms.isNotEmpty()) ask.launch(perms) }
    }
    val batT = stringResource(R.string.mobile_setPermBattery); val batN = stringResource(R.string.mobile_setPermBatteryNote)
    // The battery flag comes from the caller rather than from has. The tap builds a package: URI
    // from the context's package name so the system request targets this app.
    PermRow(batT, batN, battery) { ctx.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))) }
    Box(Modifier.padding(S.md), contentAlignment = Alignment.TopStart) { PrimaryButton(stringResource(R.string.mobile_setRequestAll), onRequestAll) }
}
