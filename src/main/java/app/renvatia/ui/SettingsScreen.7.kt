/*
 * Renders the permissions tab of the settings screen, with one row per group of runtime
 * permissions showing whether it is held and offering a button to request it. PermissionsTab
 * builds each row from a title, note and permission-array triple and checks every permission in
 * the group with ContextCompat. Allow sends the whole group to one multiple-permission launcher.
 * When the launcher returns, a counter state changes, so the tab recomposes and reads the grant
 * states and the battery-optimisation exemption again.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.renvatia.core.design.R
import app.renvatia.media.MediaOriginal

/**
 * Draws one row: a status dot, then the title and note filling the remaining width, then either a
 * granted label or a pressable allow button that calls onAllow.
 */
@Composable
private fun PermRow(title: String, note: String, granted: Boolean, onAllow: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        // dot via Box
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (granted) C.green else C.red))
        Column(Modifier.weight(1f)) {
            Text(title, style = Txt.body, color = C.ink); Text(note, style = Txt.xs, color = C.muted)
        }
        if (granted) Text(stringResource(R.string.mobile_setGranted), style = Txt.xs, color = C.green)
        else Text(stringResource(R.string.mobile_setAllow), style = Txt.sm, color = C.onBlue,
            modifier = Modifier.background(C.blue).pressable { onAllow() }.padding(horizontal = S.md, vertical = S.xs))
    }
}

@Composable
private fun PermissionsTab(onRequest: () -> Unit) {
    val ctx = LocalContext.current
    // Bumped after each permission request so the states are read again.
    var refreshKey by remember { mutableStateOf(0) }
    // The result map is ignored, because finishing the request is enough. Bumping the counter
    // makes every row recheck its permissions on the next composition.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { refreshKey++ }
    fun has(p: String) = p.isEmpty() || ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    // Keyed on refreshKey, so the exemption is queried once per refresh instead of on every
    // recomposition.
    val battery = remember(refreshKey) {
        val pm = ctx.getSystemService(PowerManager::class.java)
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
    val fine = Triple(stringResource(R.string.mobile_setPermFine), stringResource(R.string.mobile_setPermFineNote),
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    // Below Android Q the array is empty, and all() on an empty array is true, so the
    // background-location and activity rows show as granted on those versions.
    val bg = Triple(stringResource(R.string.mobile_setPermBackground), stringResource(R.string.mobile_setPermBackgroundNote),
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray<String>()))
    val act = Triple(stringResource(R.string.mobile_setPermActivity), stringResource(R.string.mobile_setPermActivityNote),
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyArray<String>()))
    // POST_NOTIFICATIONS is requested only from API level 33. On older levels the empty array
    // again makes the row count as granted.
    val notif = Triple(stringResource(R.string.mobile_setPermNotif), stringResource(R.string.mobile_setPermNotifNote),
        (if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray<String>()))
    val media = Triple(stringResource(R.string.mobile_setPermMedia), stringResource(R.string.mobile_setPermMediaNote),
        MediaOriginal.permissions())
    val phase2Rows = listOf(fine, bg, act, notif, media)
    FlatSection {
        phase2Rows.forEach { (title, note, perms) ->
            PermRow(title, note, perms.all { has(it) }) { launcher.launch(perms) }
        }
        // Battery exemption is not a runtime permission, so this row hands its request to the
        // caller's onRequest instead of the launcher.
        PermRow(stringResource(R.string.mobile_setPermBattery), stringResource(R.string.mobile_setPermBatteryNote),
            battery, onRequest)
    }
    val openSettings = stringResource(R.string.mobile_filesOpenSettings)
    Text(openSettings, style = Txt.sm, color = C.blueText,
        modifier = Modifier.clickable {
            // Opens the system app-details screen for this package, where the user can change
            // permissions by hand.
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.packageName)))
        }.padding(S.sm))
}
