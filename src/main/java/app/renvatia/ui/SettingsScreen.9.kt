/*
 * Builds the settings UI in Jetpack Compose. SettingsScreen narrows the Material shape set and
 * passes its values and callbacks unchanged to SettingsBody, so the server URL, odometer value and
 * sign-in state stay with the caller and changes come back through lambdas. SettingsTab stacks its
 * sections in a fixed order and keeps only one local flag, which says whether the server field is
 * being edited. ToggleRow is a reusable row with a label and a switch.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth

/** Settings screen: keeps the display on and shows the settings body under the app's corner radii. */
@Composable
fun SettingsScreen(
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onLocaleChanged: () -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
    onShowLog: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    KeepScreenOn()
    // The small shapes take Radii.sm; large and extra-large stay as the theme has them.
    MaterialTheme(shapes = MaterialTheme.shapes.copy(
        extraSmall = Radii.sm, small = Radii.sm, medium = Radii.sm,
    )) {
        // The arguments are passed by position, so their order must match SettingsBody's
        // parameters. Several callbacks share the type () -> Unit, so swapping two of them would
        // still compile.
        SettingsBody(serverUrl, onServerUrlChange, odometerKm, onResetOdometer, onRequestPermissions,
            onOpenOemGuide, onLocaleChanged, onSignedIn, onSignedOut, onShowLog, onBack)
    }
}

/** The settings sections, one flat section each: account, storage plan, odometer, backup, server and more. */
@Composable
private fun SettingsTab(
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    onResetOdometer: () -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps this flag across recompositions but drops it when SettingsTab leaves the
    // composition. ServerSection reads the flag and changes it through the setter lambda below.
    var editingServer by remember { mutableStateOf(false) }
    FlatSection {
        CardTitle(R.drawable.settings_ic_profile, stringResource(R.string.mobile_setAccount))
        AccountBody(onSignedIn, onSignedOut)
    }
    FlatSection { TrackingSection() }
    FlatSection { PermissionsSection() }
    FlatSection { BatterySection() }
    FlatSection { LanguageSection() }
    FlatSection { VoiceSection() }
    FlatSection {
        CardTitle(R.drawable.settings_ic_storage, stringResource(R.string.mobile_stStorage))
        // The safe call makes the handle null when account(ctx) returns null, and PlanCard
        // receives that null.
        PlanCard(RenvaTiaAuth.account(ctx)?.handle)
    }
    FlatSection { OdometerSection(ctx, onResetOdometer) }
    FlatSection { UnitsSection() }
    FlatSection { ThemeSection() }
    FlatSection { MapSection() }
    FlatSection { ExportSection(ctx) }
    BackupCard()
    FlatSection { AboutSection() }
    FlatSection {
        // The trailing lambda writes the new editing state into editingServer, which recomposes
        // this tab with the updated flag.
        ServerSection(ctx, serverUrl, onServerUrlChange, editingServer) { editingServer = it }
    }
}

/** A full-width row with a label on the left and a switch on the right. */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch leaves free, so a long label wraps
        // instead of pushing the switch out of the row.
        Text(label, style = Txt.sm, color = C.ink, modifier = Modifier.weight(1f))
        // The switch is controlled, so it only moves when the caller passes a new checked value.
        // Only the checked colors are overridden, and the unchecked ones keep the SwitchDefaults
        // values.
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(
            checkedTrackColor = C.blue, checkedThumbColor = C.onBlue))
    }
}
