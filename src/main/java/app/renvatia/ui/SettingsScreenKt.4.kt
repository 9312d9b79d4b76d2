/*
 * Renders the settings tab as either an index of grouped rows or one chosen sub-page, switched by
 * a saveable page state. A one-shot request from TabRequests can pick a sub-page by name and is
 * then cleared. When a workspace presentation is present, the sub-page sits inside Panels with one
 * destination per SetPage entry, and Appearance is the fallback. Otherwise the sub-page fills the
 * screen by itself. The index reads the app version once, offers sign-in or sign-out depending on
 * auth state, and asks for confirmation before signing out.
 */
@file:JvmName("SettingsScreenKt")

package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth

@Composable
private fun SettingsBody(
    value: String, onValueChange: (String) -> Unit, taskProgress: Double,
    onProfile: () -> Unit, onClearCache: () -> Unit, onSync: () -> Unit,
    onBackup: () -> Unit, onLocationSharing: () -> Unit, onDevices: () -> Unit,
    onOpenUrl: () -> Unit, onOpenSubPage: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the chosen page across configuration changes; null stands for the
    // index.
    var page by rememberSaveable { mutableStateOf<SetPage?>(null) }
    // Another screen can ask, once, that a specific sub-page open. Read
    // and clear regardless of layout so it can never dangle past a
    // compact<->Panels change.
    val requestedPage by TabRequests.settingsPage
    LaunchedEffect(requestedPage) {
        // Clearing the request below re-runs this effect with null, which returns here at once.
        val target = requestedPage ?: return@LaunchedEffect
        // Names are matched ignoring case, so "backup" selects SetPage.Backup. A name that matches
        // no entry sets page to null, which shows the index, or Appearance in a workspace.
        page = SetPage.entries.firstOrNull { it.name.equals(target, ignoreCase = true) }
        TabRequests.settingsPage.value = null
    }
    // Hardware/gesture Back returns from a sub-page to the index
    // instead of leaving the tab (only armed while a sub-page is
    // open, so the index defers to the activity).
    BackHandler(enabled = page != null) { page = null }
    // In a workspace the Appearance page is shown when no page is chosen.
    val workspace = LocalWorkspacePresentation.current
    // In a workspace current is never null, so the index below is only reached in the compact
    // layout.
    val current = page ?: if (workspace != null) SetPage.Appearance else null
    if (current != null) {
        // Built as a lambda so the same content can fill the screen or be placed inside Panels.
        // Every page's back callback resets page to null.
        val details: @Composable () -> Unit = {
            when (current) {
            SetPage.Profile -> SetProfile(
                value = value,
                onValueChange = onValueChange,
                taskProgress = taskProgress,
                onBack = { page = null },
                onAccount = onProfile,
                onClearCache = onClearCache,
                onDevices = onDevices,
                onLocationSharing = onLocationSharing,
                onPresentation = { page = SetPage.Appearance },
                onBackup = onBackup,
            )
            SetPage.Appearance -> SetAppearance(value, taskProgress, { page = null }, onValueChange)
            SetPage.Security -> SetSecurity(value, taskProgress, { page = null }, onOpenUrl)
            SetPage.Backup -> SetBackup(value, taskProgress, { page = null }, onBackup, onSync)
            SetPage.LocationDevices -> SetLocationDevices(value, taskProgress, { page = null }, onDevices, onLocationSharing)
            SetPage.Todo -> SetTodo(value, taskProgress, { page = null })
            SetPage.Subscription -> SetSubscription(value, taskProgress, { page = null }, onOpenUrl)
            SetPage.AiVoice -> SetAiVoice(value, taskProgress, { page = null })
            }
        }
        if (workspace != null) {
            // Makes one destination per SetPage entry, in declaration order. Selection compares
            // against current, so Appearance is highlighted when nothing has been picked.
            val items = SetPage.entries.map { p ->
                WorkspaceDestination(
                    id = p.name,
                    title = pageTitle(p),
                    icon = Ink.settings,
                    selected = p == current,
                    onSelected = { page = p },
                )
            }
            // Only Appearance gets a preview pane, which shows the workspace theme preview; other
            // pages pass null.
            val previewContent: (@Composable () -> Unit)? =
                if (current == SetPage.Appearance) ({ workspace.ThemePreview() }) else null
            Panels(
                presentation = workspace,
                workspaceId = "settings",
                destinations = items,
                preview = previewContent,
            ) { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { details() } }
        } else {
            details()
        }
        // This return keeps the index and the dialog out of composition while a sub-page shows.
        // State remembered after this point, such as showDisclaimer, starts fresh each time the
        // index comes back.
        return
    }
    // A failed package lookup and a null versionName both become "?".
    val appVersion = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Throwable) {
            null
        } ?: "?"
    }
    var showDisclaimer by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's second callback opens the Profile page.
        SettingsHeader(onOpenSubPage, { page = SetPage.Profile })
        Column(verticalArrangement = Arrangement.spacedBy(S.xxl), horizontalAlignment = Alignment.Start) {
            Group(stringResource(R.string.mobile_setAccount)) { SetRow("", stringResource(R.string.mobile_setAccount)) { page = SetPage.Profile } }
            Group(stringResource(R.string.mobile_setGroupApp)) {
                SetRow("", stringResource(R.string.mobile_setAppearance)) { page = SetPage.Appearance }
            }
            Group(stringResource(R.string.mobile_setTracking)) {
                SetRow("", stringResource(R.string.mobile_setTracking)) { page = SetPage.Subscription }
            }
            // The version string appears as the row's value, and tapping the row calls
            // onOpenSubPage rather than changing page.
            Group(stringResource(R.string.mobile_setGroupMore)) { SetRow(appVersion, stringResource(R.string.mobile_setPrivacyPolicy)) { onOpenSubPage() } }

            // Signed in: sign-out row asking for confirmation; otherwise a sign-in row.
            if (RenvaTiaAuth.isSignedIn(context)) {
                FlatSection { SetRow("", stringResource(R.string.setting_logout)) { showDisclaimer = true } }
            } else {
                FlatSection { SetRow("", stringResource(R.string.setting_login)) { page = SetPage.Profile } }
            }
            Spacer(modifier = Modifier.height(S.xxl))
        }
    }
    if (showDisclaimer) {
        // Confirming closes the dialog, logs out, then calls onDevices. Cancel or an outside tap
        // only closes the dialog.
        AlertDialog(
            onDismissRequest = { showDisclaimer = false },
            confirmButton = {
                TextButton(onClick = {
                    showDisclaimer = false
                    RenvaTiaAuth.logout(context)
                    onDevices()
                }) { Text(stringResource(R.string.setting_logout)) }
            },
            dismissButton = {
                TextButton(onClick = { showDisclaimer = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.setting_logout)) },
            text = { Text(stringResource(R.string.mobile_setAccount)) },
        )
    }
}
