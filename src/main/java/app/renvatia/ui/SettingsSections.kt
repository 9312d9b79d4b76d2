/*
 * The pages of Settings: SetPage names them (pageTitle gives each its title), SetRow is one row
 * of the index that opens a page, and SettingsSections draws the sections of one page from the
 * bodies the settings files hold. PlanCard is the storage plan card of the Plan page.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import app.renvatia.net.SettingsApi

/** The pages of Settings, in the order the workspace lists them. */
enum class SetPage {
    Profile, Account, Advanced, Tools, Permissions, Map, Devices, OfflineMusic, Uploads,
    Notifications, Pro, Appearance, Plan, Links, Sessions, Security,
}

/** An index row: [title], the [value] text when not blank, and a chevron; a tap runs [onClick]. */
@Composable
internal fun SetRow(value: String, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = S.lg, vertical = S.md),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = C.ink, style = Txt.body, maxLines = 1)
        if (value.isNotBlank()) Text(value, color = C.muted, style = Txt.sm, maxLines = 1)
        Text("\u203a", color = C.muted, style = Txt.lg)
    }
}

/** The sections of [infoPage], each in its flat section. */
@Composable
internal fun ColumnScope.SettingsSections(
    infoPage: SetPage,
    onRequestPermissions: () -> Unit,
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onShowLog: () -> Unit,
    ctx: Context,
    onLocaleChanged: () -> Unit,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
) {
    when (infoPage) {
        SetPage.Account -> FlatSection {
            CardTitle(R.drawable.settings_ic_profile, stringResource(R.string.mobile_setAccount))
            AccountBody(onSignedIn, onSignedOut)
        }
        SetPage.Appearance -> FlatSection { SettingsDetailsContent(ctx, onLocaleChanged) }
        SetPage.Notifications -> FlatSection { NotificationsBody() }
        SetPage.Permissions -> PermissionsTab(onRequestPermissions)
        SetPage.Map -> FlatSection { MapBody() }
        SetPage.Devices -> FlatSection { DevicesBody() }
        SetPage.OfflineMusic -> FlatSection { OfflineMusicBody() }
        SetPage.Tools -> ToolsTab(odometerKm, onResetOdometer, onRequestPermissions, onOpenOemGuide, onShowLog)
        SetPage.Advanced -> FlatSection { SettingsSectionFourContent(ctx, serverUrl, onServerUrlChange) }
        SetPage.Pro -> ProSettings()
        SetPage.Plan -> FlatSection {
            CardTitle(R.drawable.settings_ic_storage, stringResource(R.string.mobile_stStorage))
            PlanCard(RenvaTiaAuth.account(ctx)?.handle)
        }
        // Pages whose bodies are not in the build yet show nothing.
        SetPage.Profile, SetPage.Security, SetPage.Uploads, SetPage.Links, SetPage.Sessions -> Unit
    }
}

/** The account's plan and its storage and transfer meters (GET /api/settings/usage). */
@Composable
internal fun PlanCard(handle: String?) {
    val ctx = LocalContext.current
    var usage by remember { mutableStateOf<SettingsApi.Usage?>(null) }
    // Fetched again when the signed-in account changes; a failure leaves the meters out.
    LaunchedEffect(handle) { usage = runCatching { SettingsApi.usage(ctx) }.getOrNull() }
    Column(Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        RenvaTiaAuth.account(ctx)?.let { acct ->
            Text("@${handle.orEmpty()} · ${acct.plan}", style = Txt.sm, color = C.ink, maxLines = 1)
            Spacer(Modifier.height(S.xs))
        }
        usage?.let { u ->
            UsageLines(stringResource(R.string.home_yourStorage), u.used, u.quota)
            Spacer(Modifier.height(S.xs))
            UsageLines(stringResource(R.string.home_transferThisMonth), u.transferred, u.transferQuota)
        }
    }
}
