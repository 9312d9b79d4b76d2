/*
 * Shows a dialog of battery and background-activity settings steps chosen by the device
 * manufacturer. A `when` on the lowercased manufacturer yields a title, a list of steps and a
 * settings package name. The dialog renders the title and the numbered steps. Its confirm button
 * may launch a system settings screen and then dismisses. Colour aliases at the top read their
 * values from C on every access.
 */
package app.renvatia.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R

/**
 * Each alias is a getter, so it is looked up in C on every read rather than captured once.
 */
internal val muted: Color get() = C.textMid
internal val onSurface: Color get() = C.textBright
private val surface2: Color get() = C.card
internal val yellow: Color get() = C.accent

// --- / OEM BACKGROUND GUIDE ----------------------------------------------

@Composable
/**
 * Per-OEM guide for exempting the app from battery optimization,
 * with the settings steps for the detected manufacturer.
 */
fun OemGuideDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Lowercasing makes the substring checks case-insensitive, so "Xiaomi" becomes "xiaomi" and
    // matches the first branch.
    val manufacturer = Build.MANUFACTURER.lowercase()
    // The first matching branch wins, so "OnePlus" lands in the OPPO group. Unmatched makers get a
    // title from resources and an empty package, which later stops the button from launching
    // anything.
    val (title, steps, settingsPackage) = when {
        "xiaomi" in manufacturer || "redmi" in manufacturer || "poco" in manufacturer -> Triple(
            "Xiaomi / Redmi / POCO", listOf(
                "Settings → Apps → 1ife",
                "Battery Saver → No restrictions",
                "Settings → Apps → Manage apps → 1ife → Autostart → Enable",
            ), "com.miui.securitycenter")
        "huawei" in manufacturer || "honor" in manufacturer -> Triple(
            "Huawei / Honor", listOf(
                "Settings → Battery → App launch → 1ife",
                "Turn off 'Manage automatically'",
                "Enable Auto-launch, Secondary launch, Run in background",
            ), "com.huawei.systemmanager")
        "samsung" in manufacturer -> Triple(
            "Samsung", listOf(
                "Settings → Battery → Background usage limits",
                "Tap 'Never sleeping apps' → Add 1ife",
                "Settings → Apps → 1ife → Battery → Unrestricted",
            ), "com.samsung.android.lool")
        "oppo" in manufacturer || "realme" in manufacturer ||
            "oneplus" in manufacturer -> Triple(
            "OPPO / Realme / OnePlus", listOf(
                "Settings → Battery → App energy management → 1ife",
                "Select 'Allow background activity'",
                "Settings → Apps → 1ife → Battery → Allow background usage",
            ), "com.coloros.safecenter")
        else -> Triple(ctx.getString(R.string.mobile_oemTitle),
            listOf(
                "Settings → Apps → 1ife → Battery → Unrestricted",
                "Make sure Background activity is allowed",
            ), "")
    }
    // Tapping outside or pressing back calls onDismiss, so the caller owns the dialog's visibility
    // state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (settingsPackage.isNotEmpty()) {
                    // settingsPackage only decides whether a launch happens; the details screen
                    // opened is always this app's own.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = android.net.Uri.fromParts("package", ctx.packageName, null)
                        // NEW_TASK lets startActivity work even when LocalContext is not an
                        // Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // runCatching swallows any launch failure, such as a missing activity, so
                    // onDismiss still runs afterwards.
                    runCatching { ctx.startActivity(intent) }
                }
                onDismiss()
            }) { Text("Open Settings", color = yellow) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(R.string.mobile_oemIntro), style = Txt.sm)
                // Steps are numbered from one, so index 0 shows as "1. …".
                steps.forEachIndexed { i, s ->
                    Text("${i + 1}. $s", style = Txt.sm, color = onSurface)
                }
            }
        },
        containerColor = surface2,
        titleContentColor = onSurface,
        textContentColor = muted,
    )
}
