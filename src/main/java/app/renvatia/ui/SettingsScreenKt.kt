/*
 * The settings body and the pages of its second file (one file of what stood as
 * SettingsScreenKt.2 … .5): the account body, the notifications body, the index and page switch
 * of SettingsBody, and the update row.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.AppUpdate
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.notify.Notify
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException



/*
 * Renders the account part of settings as one composable that switches between a signed-in summary
 * and an email/password sign-in form. Local state (signedIn, email, password, busy, error) is kept
 * with remember and seeded once from RenvaTiaAuth. The button handlers change that state. Sign-in
 * runs in a coroutine scope tied to the composition, and onSignedIn and onSignedOut let the caller
 * react after the local state has changed.
 */
// ─── Account ────────────────────────────────────────────────────────────────

@Composable
fun AccountBody(onSignedIn: () -> Unit, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from RenvaTiaAuth only on first composition, so auth changes made elsewhere are not seen
    // here; the sign-in and sign-out handlers below update this flag themselves.
    var signedIn by remember { mutableStateOf(RenvaTiaAuth.isSignedIn(context)) }
    // Pre-fills the form with the stored email; orEmpty turns a null into an empty field, which
    // keeps the sign-in button disabled until something is typed.
    var email by remember { mutableStateOf(RenvaTiaAuth.signedInEmail(context).orEmpty()) }
    var password by remember { mutableStateOf("") }
    // While true, both fields and the sign-in button are disabled, so a second sign-in cannot
    // start while one is pending.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val askSignOut = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        if (signedIn) {
            // Unlike signedIn, this is read again on every recomposition of the signed-in branch;
            // when it is null, the label falls back to email and the handle to an empty string.
            val account = RenvaTiaAuth.account(context)
            // Prefer the account's own label; fall back to the stored email.
            val label = account?.label ?: email
            Text(
                text = stringResource(R.string.mobile_setSigned) + " " + label,
                style = Txt.body,
                color = C.ink,
            )
            // Show the signed-in email when the account has a non-blank one.
            account?.email?.takeIf { it.isNotBlank() }?.let { addr ->
                Text(
                    text = addr,
                    style = Txt.sm,
                    color = C.muted,
                )
            }
            Text(
                text = stringResource(R.string.mobile_setSignedNote),
                style = Txt.xs,
                color = C.muted,
            )
            // Each button sits in a Box with weight(1f), so the two split the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton(stringResource(R.string.mobile_setOpenWeb), onClick = {
                        // Opens the account's settings page in the system browser.
                        val handle = account?.handle.orEmpty()
                        val url = "https://service.example/$handle/settings"
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    })
                }
                Box(Modifier.weight(1f)) {
                    // Asks first; on confirmation storage is cleared, then the caller is notified,
                    // then the view flips to the form; the password is wiped but the email is
                    // kept, so signing back in only needs the password.
                    DangerButton(stringResource(R.string.header_signOut), onClick = { askSignOut.value = true })
                    SignOutDialog(askSignOut) {
                        RenvaTiaAuth.signOut(context); onSignedOut(); signedIn = false; password = ""
                    }
                }
            }
        } else {
            Text(stringResource(R.string.mobile_setSignInNote),
                style = Txt.xs, color = C.muted)
            // Each edit also clears error, so a stale failure banner disappears as soon as the
            // user retypes.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = Txt.body,
                label = { Text(stringResource(R.string.header_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = Txt.body,
                label = { Text(stringResource(R.string.psnd_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = fieldColors(),
            )
            // The !! is safe to reach because the null check just above reads the same state value
            // in this composition.
            if (error != null) Banner(error!!, BannerTone.Danger)
            // Enabled only when nothing is pending and both fields hold non-blank text; for
            // example, email "a@b" with a password of a single space stays disabled.
            PrimaryButton(stringResource(R.string.mobile_setSignIn),
                enabled = !busy && email.isNotBlank() && password.isNotBlank(), loading = busy, onClick = {
                // Set before launching, so the button shows loading at once and cannot be tapped
                // again before the coroutine starts.
                busy = true; error = null
                scope.launch {
                    // On failure the message is RenvaTiaAuth.lastError, or a localized generic
                    // string when that is null; on success the caller is told only after signedIn
                    // has flipped.
                    if (RenvaTiaAuth.signIn(context, email, password).isSuccess) {
                        signedIn = true; error = null; onSignedIn()
                    } else error = RenvaTiaAuth.lastError ?: context.getString(R.string.login_error)
                    // Reset after either outcome, so the form is editable again after a failed
                    // attempt.
                    busy = false
                }
            })
        }
    }
}

/*
 * Renders the notification section of the settings screen as one composable. Six on/off rows each
 * read their flag once from Notify and, when tapped, write it back through Notify.setEnabled
 * before updating the remembered copy. Two server-backed rows load their value from the profile
 * endpoint when the composable first appears. A time row shows the morning and evening digest
 * times; picking a new one reschedules the digests. A warning banner appears while exact alarms
 * are not allowed.
 */
@Composable
internal fun NotificationsBody() {
    val ctx = LocalContext.current
    // Each flag is read only on first composition because of remember, so a change made elsewhere
    // while this screen stays composed is not picked up.
    var shares by remember { mutableStateOf(Notify.on(ctx, "shares")) }
    var bills by remember { mutableStateOf(Notify.on(ctx, "bills")) }
    var countdown by remember { mutableStateOf(Notify.on(ctx, "countdown")) }
    var checklist by remember { mutableStateOf(Notify.on(ctx, "checklist")) }
    var uploads by remember { mutableStateOf(Notify.on(ctx, "uploads")) }
    var morning by remember { mutableStateOf(Notify.morning(ctx)) }
    var evening by remember { mutableStateOf(Notify.evening(ctx)) }
    var canExact by remember { mutableStateOf(Notify.canExact(ctx)) }
    // Re-read on resume: the user may have just allowed exact alarms in system settings.
    val notifyLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(notifyLifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) canExact = Notify.canExact(ctx)
        }
        notifyLifecycle.addObserver(obs)
        onDispose { notifyLifecycle.removeObserver(obs) }
    }
    ToggleRow(stringResource(R.string.mobile_ntShares), shares) {
        // The setting is stored before the local state changes, so the row never shows a value
        // that was not handed to Notify.
        Notify.setEnabled(ctx, "shares", it); shares = it
    }
    ToggleRow(stringResource(R.string.mobile_ntBills), bills) {
        Notify.setEnabled(ctx, "bills", it); bills = it
    }
    ToggleRow(stringResource(R.string.mobile_ntCountdown), countdown) {
        Notify.setEnabled(ctx, "countdown", it); countdown = it
    }
    ToggleRow(stringResource(R.string.mobile_ntChecklist), checklist) {
        Notify.setEnabled(ctx, "checklist", it); checklist = it
    }
    ToggleRow(stringResource(R.string.mobile_ntUploads), uploads) {
        Notify.setEnabled(ctx, "uploads", it); uploads = it
    }
    var vibrate by remember { mutableStateOf(Notify.on(ctx, "vibrate")) }
    ToggleRow(stringResource(R.string.mobile_ntVibrate), vibrate) {
        Notify.setEnabled(ctx, "vibrate", it); vibrate = it
    }

    // Rain heads-up + morning weather briefing — server settings, read from the profile.
    val scope = rememberCoroutineScope()
    // Null means the profile has not loaded yet. The rain row shows null as off, matching the
    // false default used when loading.
    val rainState = remember { mutableStateOf<Boolean?>(null) }
    var rain by rainState
    LaunchedEffect(Unit) {
        // A failed request, a missing settings object or a missing key all end up as false, so the
        // row never stays null after this effect runs.
        val on = runCatching {
            ApiClient.get(ctx, "/api/settings/profile").optJSONObject("settings")
                ?.optBoolean("rainAlert", false)
        }.getOrNull() ?: false
        rain = on
    }
    // The switch moves at once and the new value is saved to the profile; a failed save puts the
    // previous value back.
    ToggleRow(stringResource(R.string.mobile_ntRain), rain == true) { enabled ->
        onAsyncSwitchChanged(scope, rainState, ctx, enabled)
    }
    Text(
        stringResource(R.string.mobile_ntRainNote),
        style = Txt.xs,
        color = C.muted,
        modifier = Modifier
            .padding(horizontal = S.md)
            .padding(bottom = S.xs)
    )
    // Unlike rain, this row shows null as on, matching the true default applied below when the
    // request fails or the key is absent.
    val briefState = remember { mutableStateOf<Boolean?>(null) }
    var brief by briefState
    LaunchedEffect(Unit) {
        val on = runCatching {
            ApiClient.get(ctx, "/api/settings/profile").optJSONObject("settings")
                ?.optBoolean("weatherBriefing", true)
        }.getOrNull() ?: true
        brief = on
    }
    ToggleRow(stringResource(R.string.mobile_ntBrief), brief != false) { enabled ->
        onSecondAsyncSwitchChanged(scope, briefState, ctx, enabled)
    }

    // 晨昏报时 — the morning and evening digest times; tap either to change it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(R.string.mobile_ntTime),
            style = Txt.sm,
            color = C.ink,
            modifier = Modifier.weight(1f)
        )
        // Both times are held as minutes since midnight. For example, picking 7:30 stores 7 * 60 +
        // 30 = 450, and hhmm formats that number for display.
        Text(
            hhmm(morning),
            style = Txt.mono,
            color = C.blueText,
            modifier = Modifier
                .clickable {
                    // The boolean argument is true for the morning slot and false for the evening
                    // one. Digests are rescheduled only when the one-argument Notify.on returns
                    // true; otherwise only the displayed time changes.
                    Notify.pickTime(ctx, true) { mh, mm ->
                        morning = mh * 60 + mm
                        if (Notify.on(ctx)) Notify.scheduleDigests(ctx)
                    }
                }
                .padding(S.xs)
        )
        Text(
            "☾ " + hhmm(evening),
            style = Txt.mono,
            color = C.blueText,
            modifier = Modifier
                .clickable {
                    Notify.pickTime(ctx, false) { mh, mm ->
                        evening = mh * 60 + mm
                        if (Notify.on(ctx)) Notify.scheduleDigests(ctx)
                    }
                }
                .padding(S.xs)
        )
    }

    // 可选的精确准点闹钟 – warning banner while exact alarms aren't allowed.
    if (!canExact) {
        Box(Modifier.padding(horizontal = S.md).padding(bottom = S.sm)) {
            // The banner's action is a label paired with a lambda.
            Banner(
                stringResource(R.string.mobile_ntExact), BannerTone.Warn,
                stringResource(R.string.mobile_setOpenWeb) to {
                    // canExact is read again right after the settings call. If it now returns
                    // true, the banner leaves composition on the next recomposition.
                    Notify.openExactAlarmSettings(ctx); canExact = Notify.canExact(ctx)
                }
            )
        }
    }

    // Adds a small gap below the section, whether or not the banner is shown.
    Spacer(Modifier.height(S.xs))
}

/*
 * Renders the settings tab as either an index of grouped rows or one chosen sub-page, switched by
 * a saveable page state. A one-shot request from TabRequests can pick a sub-page by name and is
 * then cleared. When a workspace presentation is present, the sub-page sits inside Panels with one
 * destination per SetPage entry, and Appearance is the fallback. Otherwise the sub-page fills the
 * screen by itself. The index reads the app version once, offers sign-in or sign-out depending on
 * auth state, and asks for confirmation before signing out.
 */
@Composable
internal fun SettingsBody(
    serverUrl: String, onServerUrlChange: (String) -> Unit, odometerKm: Double,
    onResetOdometer: () -> Unit, onRequestPermissions: () -> Unit, onOpenOemGuide: () -> Unit,
    onLocaleChanged: () -> Unit, onSignedIn: () -> Unit, onSignedOut: () -> Unit,
    onShowLog: () -> Unit, onBack: (() -> Unit)?,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the chosen page across configuration changes; null stands for the
    // index.
    val pageState = rememberSaveable { mutableStateOf<SetPage?>(null) }
    var page by pageState
    // Another screen can ask, once, that a specific sub-page open. Read
    // and clear regardless of layout so it can never dangle past a
    // compact<->Panels change.
    val requestedPage by TabRequests.settingsPage
    LaunchedEffect(requestedPage) {
        // Clearing the request below re-runs this effect with null, which returns here at once.
        val target = requestedPage ?: return@LaunchedEffect
        // Names are matched ignoring case, so "account" selects SetPage.Account. A name that matches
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
        // The page's back button resets page to null.
        val details: @Composable () -> Unit = {
            SettingsBodyDetails(
                workspace, pageState, current, onRequestPermissions, odometerKm, onResetOdometer,
                onOpenOemGuide, onShowLog, context, onLocaleChanged, serverUrl, onServerUrlChange,
                onSignedIn, onSignedOut,
            )
        }
        if (workspace != null) {
            // Makes one destination per SetPage entry, in declaration order. Selection compares
            // against current, so Appearance is highlighted when nothing has been picked.
            val items = SetPage.entries.map { p ->
                WorkspaceDestination(
                    key = p.name,
                    title = pageTitle(p),
                    icon = Ink.settings,
                    selected = p == current,
                    onSelect = { page = p },
                )
            }
            // Only Appearance gets a preview pane, which shows the workspace theme preview; other
            // pages pass null.
            val previewContent: (@Composable () -> Unit)? =
                if (current == SetPage.Appearance) ({ workspace.ThemePreview() }) else null
            workspace.Panels(
                "settings",
                destinations = items,
                side = previewContent,
            ) { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { details() } }
        } else {
            details()
        }
        // This return keeps the index and the dialog out of composition while a sub-page shows.
        // State remembered after this point, such as the sign-out request, starts fresh each time the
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
    val askSignOut = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's second callback opens the Profile page.
        SettingsHeader(onBack, { page = SetPage.Profile })
        Column(verticalArrangement = Arrangement.spacedBy(S.xxl), horizontalAlignment = Alignment.Start) {
            // One row per page, each opening its page.
            @Composable
            fun rows(vararg pages: SetPage) = pages.forEach { p -> SetRow("", pageTitle(p)) { page = p } }
            Group(stringResource(R.string.mobile_setAccount)) { rows(SetPage.Profile, SetPage.Account, SetPage.Security, SetPage.Sessions, SetPage.Links) }
            Group(stringResource(R.string.mobile_setGroupApp)) {
                rows(SetPage.Appearance, SetPage.Notifications, SetPage.OfflineMusic, SetPage.Uploads)
            }
            Group(stringResource(R.string.mobile_setTracking)) {
                rows(SetPage.Map, SetPage.Devices, SetPage.Permissions, SetPage.Tools)
            }
            // The version string appears as the row's value, and tapping the row opens the
            // privacy policy in the browser; the server override page is offered only where the
            // build allows one.
            Group(stringResource(R.string.mobile_setGroupMore)) {
                rows(SetPage.Pro, SetPage.Plan)
                if (RenvaTiaAuth.canOverrideOrigin(context)) rows(SetPage.Advanced)
                SetRow(appVersion, stringResource(R.string.mobile_setPrivacyPolicy)) {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"))) }
                }
            }

            // Signed in: sign-out row asking for confirmation; otherwise a sign-in row.
            if (RenvaTiaAuth.isSignedIn(context)) {
                FlatSection { SettingsSignOutContent(askSignOut) }
            } else {
                FlatSection { SetRow("", stringResource(R.string.setting_login)) { page = SetPage.Account } }
            }
            Spacer(modifier = Modifier.height(S.xxl))
        }
    }
    SignOutDialog(askSignOut) {
        RenvaTiaAuth.signOut(context)
        onSignedOut()
    }
}

/**
 * The sign-out confirmation, shown while [askSignOut] is set. Confirming closes the dialog, then
 * runs [onConfirm] (which signs out). Cancel or an outside tap only closes the dialog.
 */
@Composable
internal fun SignOutDialog(askSignOut: MutableState<Boolean>, onConfirm: () -> Unit) {
    var showDisclaimer by askSignOut
    if (showDisclaimer) {
        AlertDialog(
            onDismissRequest = { showDisclaimer = false },
            confirmButton = {
                TextButton(onClick = {
                    showDisclaimer = false
                    onConfirm()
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

/*
 * Builds the update row of the settings screen, which compares a published release with the
 * installed version and drives an install from it. Four remembered state holders (release,
 * progress, failed, canInstall) are written by effects, a lifecycle observer and the install
 * coroutine. The UI is re-derived from them on each recomposition. A non-null progress means an
 * install is running, which disables the install button.
 */
// Update row of the settings screen: reads the published release, runs the install flow
// and shows its state.
@Composable
internal fun UpdateRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered, so the installed version stays fixed while this row remains in
    // composition.
    val installed = remember { AppUpdate.installed(ctx) }
    val release = remember { mutableStateOf<AppUpdate.Release?>(null) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Re-read after returning from the settings screen: the user may have just allowed it.
    val canInstall = remember { mutableStateOf(AppUpdate.canInstall(ctx)) }

    // Runs once when the row enters composition; until it returns, release stays null and the
    // status falls through to the check note.
    LaunchedEffect(Unit) { release.value = AppUpdate.published(ctx) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes, and removed on
    // dispose so it never outlives the row.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) canInstall.value = AppUpdate.canInstall(ctx)
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    val found = release.value
    // False while no release has been read; otherwise AppUpdate.isNewer decides, given the
    // published and installed versions.
    val newer = found != null && AppUpdate.isNewer(found.version, installed)

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.mobile_setCheckUpdate), color = C.ink, style = Txt.body)
                // Branch order sets priority: a running install beats a failure, which beats a
                // found release. For example, progress 0.42 gives "42", and 0.999 truncates to
                // "99".
                val status = when {
                    progress.value != null -> stringResource(
                        R.string.mobile_setUpdateWorking, ((progress.value ?: 0f) * 100).toInt().toString(),
                    )
                    failed.value -> stringResource(R.string.mobile_setUpdateFailed)
                    // The found null check restates what newer already implies, so Kotlin can
                    // smart-cast found here.
                    newer && found != null ->
                        stringResource(R.string.mobile_setUpdateReady, found.version) + " · " + found.size
                    found != null -> stringResource(R.string.mobile_setUpToDate)
                    else -> stringResource(R.string.mobile_setCheckUpdateNote)
                }
                Text(
                    text = status,
                    color = if (failed.value) C.redText else C.muted, style = Txt.xs,
                )
            }
            // The installed version.
            Text(text = "v$installed", color = C.blueText, style = Txt.mono)
        }

        // Progress and install controls appear only when a newer release was found.
        if (newer && found != null) {
            // Download progress while an install runs.
            if (progress.value != null) {
                LinearProgressIndicator(
                    progress = { progress.value ?: 0f }, modifier = Modifier.fillMaxWidth(),
                    color = C.blue, trackColor = C.hover,
                )
            }
            if (!canInstall.value) {
                // Without install permission, offer to open its setting.
                Text(stringResource(R.string.mobile_setUpdateAllowNote), color = C.muted, style = Txt.xs)
                SecondaryButton(
                    stringResource(R.string.mobile_setUpdateAllow),
                    { AppUpdate.openInstallSetting(ctx) },
                )
            } else {
                PrimaryButton(
                    stringResource(R.string.mobile_setUpdateInstall),
                    {
                        // Clearing failed and setting progress to 0 before launching makes the
                        // status switch to the working text right away. It also disables the
                        // button at once, so a second tap cannot start another download.
                        failed.value = false
                        progress.value = 0f
                        // The scope comes from rememberCoroutineScope, so the download is
                        // cancelled if the row leaves composition.
                        scope.launch {
                            downloadUpdate(ctx, found, progress, failed)
                        }
                    },
                    enabled = progress.value == null,
                )
            }
        }
    }
}

/**
 * Fetches [release]'s package into the cache, with the share done (0…1) in [progress], then hands
 * it to the system package installer. A failed download or hand-over sets [failed]; [progress] is
 * cleared at the end either way.
 */
private suspend fun downloadUpdate(
    ctx: Context,
    release: AppUpdate.Release,
    progress: MutableState<Float?>,
    failed: MutableState<Boolean>,
) {
    val file = File(ctx.cacheDir, "update.apk")
    val downloaded = try {
        withContext(Dispatchers.IO) {
            OkHttpClient().newCall(Request.Builder().url(release.url).build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val body = r.body ?: throw IOException("no body")
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) progress.value = done.toFloat() / total
                        }
                    }
                }
            }
        }
        true
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        false
    }
    progress.value = null
    if (!downloaded) {
        failed.value = true
        return
    }
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.onFailure { failed.value = true }
}
