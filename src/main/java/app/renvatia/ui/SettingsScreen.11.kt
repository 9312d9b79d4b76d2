/*
 * Builds the settings screen from composable sections. Most of the composables here forward their
 * arguments unchanged to same-named helper functions. The code written out here does three things:
 * it draws per-service storage usage bars, it formats byte counts for their captions, and it maps
 * each SetPage to its localized title. Callers pass state and callbacks in as parameters. None of
 * the code shown holds state of its own.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import java.util.Locale

/**
 * Public entry point. Every value and callback passes straight through to settingsScreenRestart in
 * the same order, so a new parameter must be added to both signatures.
 */
@Composable
fun SettingsScreen(lang: String, onLang: (String) -> Unit, plateLetters: Double, onPlateLetters: () -> Unit, onCheckUpdates: () -> Unit, onClose: () -> Unit, onUpgrade: () -> Unit, onExport: () -> Unit, onRequestPermissions: () -> Unit, onOpenOemGuide: () -> Unit, onShowLog: () -> Unit) = settingsScreenRestart(lang, onLang, plateLetters, onPlateLetters, onCheckUpdates, onClose, onUpgrade, onExport, onRequestPermissions, onOpenOemGuide, onShowLog)
@Composable
private fun SettingsTab(lang: String, onLang: (String) -> Unit, onCheckUpdates: () -> Unit, onSignedIn: () -> Unit, onSignedOut: () -> Unit) = settingsTabRestart(lang, onLang, onCheckUpdates, onSignedIn, onSignedOut)
@Composable
private fun UpdateRow() = updateRowRestart()

@Composable
private fun SettingsHeader(onClose: () -> Unit, onSignedIn: () -> Unit) = settingsHeaderRestart(onClose, onSignedIn)

/**
 * The odometer value arrives as a Double in kilometres, and resetting it is left to the caller
 * through onResetOdometer.
 */
@Composable
private fun ToolsTab(odometerKm: Double, onResetOdometer: () -> Unit, onRequestPermissions: () -> Unit, onOpenOemGuide: () -> Unit, onShowLog: () -> Unit) = toolsTabRestart(odometerKm, onResetOdometer, onRequestPermissions, onOpenOemGuide, onShowLog)

@Composable
private fun ToolRow(title: String, path: String, restart: String, onClick: () -> Unit) = toolRowRestart(title, path, restart, onClick)

@Composable
private fun MapBody() = mapBodyRestart()

@Composable
private fun PermRow(name: String, desc: String, done: Boolean, onClick: () -> Unit) = permRowRestart(name, desc, done, onClick)

@Composable
private fun NotificationsBody() = notificationsBodyRestart()

@Composable
private fun OfflineMusicBody() = offlineMusicBodyRestart()

@Composable
private fun Mark(n: Int) = markRestart(n)

@Composable
private fun AccountBody(onOpenSettings: () -> Unit, onSignOut: () -> Unit) = accountBodyRestart(onOpenSettings, onSignOut)

@Composable
private fun DevicesBody() = devicesBodyRestart()

/** Uppercase label, then a thin usage bar with a "used / total" caption beside it. */
@Composable
private fun UsageLines(label: String, used: Long, total: Long) {
    // Locale.ROOT keeps the uppercasing the same on every device, so locale rules such as the
    // Turkish dotted i cannot change the label.
    Text(label.uppercase(Locale.ROOT), color = C.muted, style = Txt.label, maxLines = 1)
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the track take whatever width the caption leaves, and the inner fill is
        // measured against that track.
        Box(Modifier.weight(1f).height(5.dp).background(C.border, RectangleShape)) {
            // Filled share of the bar; a sliver stays visible even when nothing is used.
            val fraction = if (total > 0L) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
            // Worked values: used 3 of total 4 fills 75% of the track. Used 0, or a total of zero
            // or less, gives 0, which is then raised to a 2% sliver. Used larger than total is
            // capped at 100%.
            Box(
                Modifier.fillMaxWidth(fraction.coerceAtLeast(0.02f)).height(5.dp).background(C.blue, RectangleShape),
            )
        }
        // Both sides of the caption go through humanSize, so both use the same binary units.
        Text("${humanSize(used)} / ${humanSize(total)}", color = C.ink, style = Txt.xs, maxLines = 1)
    }
}

/** Short byte formatter for the per-service usage lines (KB / MB / GB / TB). */
private fun humanSize(b: Long): String = when {
    // Thresholds are powers of two, checked from largest to smallest, so the first match wins. The
    // tiers are 1 shl 40 for TB, 1 shl 30 for GB and 1 shl 20 for MB, and anything smaller,
    // including zero and negative values, falls to KB.
    b >= 1L shl 40 -> String.format("%.1f TB", b.toDouble() / (1L shl 40))
    // Only the GB tier drops a trailing ".0". For example, exactly 2 shl 30 bytes shows as "2 GB",
    // while 1.5 GiB stays "1.5 GB".
    b >= 1L shl 30 -> (b.toDouble() / (1L shl 30)).let { String.format(if (Math.round(it * 10) % 10 == 0L) "%.0f GB" else "%.1f GB", it) }
    // Below 1 MiB the KB tier rounds to a whole number, so 1536 bytes shows as "2 KB" and 0 shows
    // as "0 KB".
    b >= 1L shl 20 -> String.format("%.1f MB", b.toDouble() / (1L shl 20))
    else -> String.format("%.0f KB", b.toDouble() / 1024.0)
}

/**
 * Unlike SettingsScreen, this body also takes onPullPlan, and it does not take onClose.
 */
@Composable
private fun SettingsBody(
    lang: String, onLang: (String) -> Unit, plateLetters: Double,
    onPlateLetters: () -> Unit, onCheckUpdates: () -> Unit, onPullPlan: () -> Unit,
    onUpgrade: () -> Unit, onExport: () -> Unit,
    onRequestPermissions: () -> Unit, onOpenOemGuide: () -> Unit, onShowLog: () -> Unit,
) = settingsBodyRestart(lang, onLang, plateLetters, onPlateLetters, onCheckUpdates, onPullPlan, onUpgrade, onExport, onRequestPermissions, onOpenOemGuide, onShowLog)

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = toggleRowRestart(label, checked, onCheckedChange)

/**
 * The when has no else branch, so adding a SetPage value means adding a branch here or the code
 * will not compile. Several pages share resource prefixes with other screens, so rename resources
 * with care.
 */
@Composable
private fun pageTitle(page: SetPage): String = stringResource(
    when (page) {
        SetPage.Profile -> R.string.mobile_stProfile
        SetPage.Account -> R.string.mobile_setAccount
        SetPage.Advanced -> R.string.mobile_setAdvanced
        SetPage.Tools -> R.string.gps_tabTools
        SetPage.Permissions -> R.string.gps_tabPermissions
        SetPage.Map -> R.string.mobile_setMapCard
        SetPage.Devices -> R.string.mobile_setDevices
        SetPage.OfflineMusic -> R.string.mobile_playOffline
        SetPage.Uploads -> R.string.mobile_setUploads
        SetPage.Notifications -> R.string.mobile_ntTitle
        SetPage.Pro -> R.string.mobile_proTitle
        SetPage.Appearance -> R.string.mobile_setAppearance
        SetPage.Plan -> R.string.mobile_stStorage
        SetPage.Links -> R.string.mobile_stLinks
        SetPage.Sessions -> R.string.mobile_stSessions
        SetPage.Security -> R.string.mobile_stSecurity
    },
)

@Composable
private fun PermissionsTab(onRequestPermissions: () -> Unit) = permissionsTabRestart(onRequestPermissions)

@Composable
private fun Group(heading: String, rows: @Composable ColumnScope.() -> Unit) = groupRestart(heading, rows)

/**
 * FlatSection is public, unlike Group. Both take a ColumnScope content lambda and a heading.
 */
@Composable
fun FlatSection(heading: String, content: @Composable ColumnScope.() -> Unit) = flatSectionRestart(heading, content)
