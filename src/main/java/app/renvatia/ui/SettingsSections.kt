/*
 * The pages of Settings: SetPage names them (pageTitle gives each its title), SetRow is one row
 * of the index that opens a page, and SettingsSections draws the sections of one page from the
 * bodies the settings files hold. PlanCard is the storage plan card of the Plan page; ProfileBody
 * hosts the profile cards and SecurityBody the password card, the app lock and the recovery email;
 * SessionsBody and LinksBody list the signed-in sessions, and the shared links and API keys, each
 * with a revoke button.
 */
package app.renvatia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import java.io.ByteArrayOutputStream
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The pages of Settings, in the order the workspace lists them. */
enum class SetPage {
    /**
     * SettingsSections has one branch for each of these sixteen entries, so a new entry needs a
     * matching branch there as well.
     */
    Profile, Account, Advanced, Tools, Permissions, Map, Devices, OfflineMusic, Uploads,
    Notifications, Pro, Appearance, Plan, Links, Sessions, Security,
}

/** An index row: [title], the [value] text when not blank, and a chevron; a tap runs [onClick]. */
@Composable
internal fun SetRow(value: String, title: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the whole padded row, not just the text, takes the
    // tap.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = S.lg, vertical = S.md),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the value and the chevron leave, which pushes
        // those two to the row's end; each text is held to one line.
        Text(title, Modifier.weight(1f), color = C.ink, style = Txt.body, maxLines = 1)
        // A value of "" or one made only of spaces draws nothing, so the chevron sits straight
        // after the title's space.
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
    // Profile, Security, Permissions, Tools and Pro draw their own sections; every other page is
    // wrapped in a single FlatSection here.
    when (infoPage) {
        SetPage.Profile -> ProfileBody()
        SetPage.Security -> SecurityBody()
        // Only Account and Plan put a CardTitle above their body.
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
        // The server address is owned by the caller; this page only shows it and reports edits
        // through onServerUrlChange.
        SetPage.Advanced -> FlatSection { SettingsSectionFourContent(ctx, serverUrl, onServerUrlChange) }
        SetPage.Pro -> ProSettings()
        SetPage.Plan -> FlatSection {
            CardTitle(R.drawable.settings_ic_storage, stringResource(R.string.mobile_stStorage))
            // The handle is read from the stored account at each composition; with no account it
            // is null, and PlanCard's effect keys on it.
            PlanCard(RenvaTiaAuth.account(ctx)?.handle)
        }
        SetPage.Sessions -> FlatSection { SessionsBody() }
        SetPage.Links -> FlatSection { LinksBody() }
        SetPage.Uploads -> FlatSection { BackupCard() }
    }
}

/** The account's plan and its storage and transfer meters (GET /api/settings/usage). */
@Composable
internal fun PlanCard(handle: String?) {
    // usage stays null until the fetch returns, so the meters are absent while loading and after a
    // failed fetch.
    val ctx = LocalContext.current
    var usage by remember { mutableStateOf<SettingsApi.Usage?>(null) }
    // Fetched again when the signed-in account changes; a failure leaves the meters out.
    LaunchedEffect(handle) { usage = runCatching { SettingsApi.usage(ctx) }.getOrNull() }
    Column(Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        // The plan line needs a stored account; if the account is present but the handle given is
        // null, it reads "@" followed directly by the plan.
        RenvaTiaAuth.account(ctx)?.let { acct ->
            Text("@${handle.orEmpty()} · ${acct.plan}", style = Txt.sm, color = C.ink, maxLines = 1)
            Spacer(Modifier.height(S.xs))
        }
        // Both meters come from the same usage reply: storage used against quota, then transfer
        // against its monthly quota.
        usage?.let { u ->
            UsageLines(stringResource(R.string.home_yourStorage), u.used, u.quota)
            Spacer(Modifier.height(S.xs))
            UsageLines(stringResource(R.string.home_transferThisMonth), u.transferred, u.transferQuota)
        }
    }
}

/**
 * The Profile page: picture, name, bio and gender, country and timezone, time format and the
 * default visibility, read from the account settings and saved with one button.
 */
@Composable
private fun ColumnScope.ProfileBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // acc stays null until the first account load succeeds, and the save button is disabled while
    // it is null.
    val acc = remember { mutableStateOf<SettingsApi.Account?>(null) }
    val name = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val tz = remember { mutableStateOf("") }
    // "auto" and "private" are shown only until showAccount fills these states from the server's
    // account.
    val timeFormat = remember { mutableStateOf("auto") }
    val vis = remember { mutableStateOf("private") }
    // Bumped after each picture change so the thumbnail loads the new picture.
    val avatarKey = remember { mutableStateOf("0") }
    // busy is shared by the picture upload and the profile save, so the save button stays disabled
    // while either is running.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // saved is cleared at the start of each save, so the saved note only follows the latest
    // successful save.
    var saved by remember { mutableStateOf(false) }
    // Loads once, when the page enters composition; a failure puts its message in the banner and
    // leaves acc null, so saving stays off.
    LaunchedEffect(Unit) {
        runCatching { SettingsApi.account(ctx) }
            .onSuccess { showAccount(it, acc, name, bio, gender, country, tz, timeFormat, vis) }
            .onFailure { error.value = it.message }
    }
    // A picked image is sent as JPEG; the cached account fields follow through a settings sync.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            busy.value = true; error.value = null
            runCatching {
                // Reading, decoding and compressing run on the IO dispatcher. A failure there or
                // in the upload lands in onFailure below, with its message shown.
                val jpeg = withContext(Dispatchers.IO) {
                    val bitmap = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                    // The decoded image is re-encoded as JPEG at quality 90, whatever format was
                    // picked.
                    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                }
                // The upload's reply is the updated account, which onSuccess feeds into
                // showAccount.
                SettingsApi.uploadAvatar(ctx, jpeg)
            }.onSuccess {
                showAccount(it, acc, name, bio, gender, country, tz, timeFormat, vis)
                RenvaTiaAuth.syncAccountSettings(ctx)
                // The key holds an integer as text, so "3" becomes "4"; it must stay numeric, or
                // toInt throws here.
                avatarKey.value = (avatarKey.value.toInt() + 1).toString()
            }.onFailure { error.value = it.message }
            // busy is reset after both success and failure.
            busy.value = false
        }
    }
    FlatSection {
        // ProfileCardAvatarContent is given the picker launcher, both the account and its state,
        // and every field state, and what it returns is called with this section's receiver.
        ProfileCardAvatarContent(pick, acc.value, busy, ctx, avatarKey, scope, acc, name, bio, gender, country, tz, timeFormat, vis, error)(this)
    }
    FlatSection(stringResource(R.string.settings_aboutYou)) { ProfileCardNameBioGender(name, bio, gender) }
    FlatSection(stringResource(R.string.settings_timezone)) { ProfileCardCountryTimezone(country, tz) }
    FlatSection(stringResource(R.string.settings_timeFormat)) { ProfileCardTimeFormat(timeFormat) }
    FlatSection(stringResource(R.string.settings_defaultVisibility)) { ProfileCardVisibilityContent(vis).Content(this) }
    Column(Modifier.padding(horizontal = S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // This banner shows errors from the first load, the picture upload and the save alike.
        error.value?.let { Banner(it, BannerTone.Danger) }
        if (saved) Text(stringResource(R.string.settings_saved), color = C.green, style = Txt.sm)
        // The button is disabled from the tap until the launched save finishes, because busy is
        // set before the coroutine starts.
        PrimaryButton(stringResource(R.string.settings_saveProfile), onClick = {
            busy.value = true; error.value = null; saved = false
            scope.launch {
                // A blank gender or country clears it on the server.
                runCatching {
                    // For example, gender "" is sent as gender null with clearGender true, and
                    // "female" as gender "female" with clearGender false; country follows the same
                    // rule.
                    SettingsApi.update(
                        ctx, displayName = name.value, bio = bio.value,
                        gender = gender.value.ifBlank { null }, clearGender = gender.value.isBlank(),
                        timezone = tz.value, residenceCountry = country.value.ifBlank { null },
                        clearResidenceCountry = country.value.isBlank(), defaultVisibility = vis.value,
                        timeFormat = timeFormat.value,
                    )
                }.onSuccess {
                    // The server's reply replaces every field, so the form shows the values as
                    // stored rather than as typed.
                    showAccount(it, acc, name, bio, gender, country, tz, timeFormat, vis)
                    saved = true
                    RenvaTiaAuth.syncAccountSettings(ctx)
                }.onFailure { error.value = it.message ?: ctx.getString(R.string.settings_saveFailed) }
                busy.value = false
            }
        }, enabled = !busy.value && acc.value != null, loading = busy.value)
    }
}

/** Puts [a]'s fields into the profile page's states. */
private fun showAccount(
    a: SettingsApi.Account,
    acc: MutableState<SettingsApi.Account?>,
    name: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    country: MutableState<String>,
    tz: MutableState<String>,
    timeFormat: MutableState<String>,
    vis: MutableState<String>,
) {
    acc.value = a
    // A null display name, bio, gender or country becomes "", which the chips read as "none" and
    // the next save sends back as a clear.
    name.value = a.displayName.orEmpty()
    bio.value = a.bio.orEmpty()
    gender.value = a.gender.orEmpty()
    country.value = a.residenceCountry.orEmpty()
    // Timezone, time format and visibility are copied as they are, with no empty fallback.
    tz.value = a.timezone
    timeFormat.value = a.timeFormat
    vis.value = a.defaultVisibility
}

/** Removes the account picture, then shows the account the server returns. */
internal suspend fun removeAvatar(
    context: Context,
    acc: MutableState<SettingsApi.Account?>,
    name: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    country: MutableState<String>,
    tz: MutableState<String>,
    timeFormat: MutableState<String>,
    vis: MutableState<String>,
    avatarKey: MutableState<String>,
    error: MutableState<String?>,
) {
    // There is no busy flag here; only the error is cleared before the call.
    error.value = null
    runCatching { SettingsApi.removeAvatar(context) }
        .onSuccess {
            showAccount(it, acc, name, bio, gender, country, tz, timeFormat, vis)
            RenvaTiaAuth.syncAccountSettings(context)
            // The same key bump as after an upload, so the thumbnail reloads without the picture.
            avatarKey.value = (avatarKey.value.toInt() + 1).toString()
        }
        .onFailure { error.value = it.message }
}

/** Gender choices: none, or one of the three the account takes. */
@Composable
internal fun ProfileCardGenderContent(genderDelegate: MutableState<String>) {
    // The delegate writes straight into the caller's state, so a chip tap changes the value the
    // save sends.
    var gender by genderDelegate
    // The key "" stands for no gender and matches what showAccount sets for a null one; a chip is
    // selected only on an exact key match.
    listOf("" to "\u2014", "female" to "\u2640", "male" to "\u2642", "other" to "\u26a7").forEach { (key, label) ->
        Chip(label, gender == key) { gender = key }
    }
}

/** Country of residence choices (it decides the clock style): none, or a country code. */
@Composable
internal fun ProfileCardCountryContent(countryDelegate: MutableState<String>) {
    var country by countryDelegate
    // The none chip is selected for any blank value, and a tap on it stores "".
    Chip("\u2014", country.isBlank()) { country = "" }
    // A country name comes from the device's default locale. The match ignores case, so a stored
    // "th" still selects TH, while a tap always stores the uppercase code.
    listOf("TH", "GB", "US", "CN", "JP", "RU", "DE").forEach { code ->
        Chip(Locale("", code).displayCountry, country.equals(code, true)) { country = code }
    }
}

/** The timezone field's button: takes this device's timezone. */
@Composable
internal fun ProfileCardTimezoneContent(tzDelegate: MutableState<String>) {
    // Overwrites the field with the device's zone id, for example "Europe/London", whatever was
    // there before.
    IconButton(onClick = { tzDelegate.value = ZoneId.systemDefault().id }) { Icon(Ink.place, null) }
}

/** The Security page: the password change and the app lock. */
@Composable
private fun ColumnScope.SecurityBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // busy belongs to this card only; it disables both fields and the button while a submit is
    // running.
    var busy by remember { mutableStateOf(false) }
    // Remembered once, with the same field and message states, so submit reads the current inputs
    // and reports into error and note.
    val submit = remember { SecurityCardPasswordSubmit(error, note, ctx, current, next) }
    FlatSection(stringResource(R.string.settings_passwordTitle)) {
        Column(Modifier.padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            Text(stringResource(R.string.settings_passwordNote), color = C.muted, style = Txt.xs)
            OutlinedTextField(
                current.value, { current.value = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text(stringResource(R.string.settings_currentPassword)) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = fieldColors(),
            )
            OutlinedTextField(
                next.value, { next.value = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text(stringResource(R.string.psnd_password)) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = fieldColors(),
            )
            note.value?.let { Text(it, color = C.green, style = Txt.sm) }
            error.value?.let { Banner(it, BannerTone.Danger) }
            // The button needs both fields non-blank; busy is reset once submit returns.
            PrimaryButton(stringResource(R.string.settings_changePassword), onClick = {
                busy = true
                scope.launch { submit.submit(); busy = false }
            }, enabled = !busy && current.value.isNotBlank() && next.value.isNotBlank(), loading = busy)
        }
    }
    // The app lock and the recovery email each get their own section below the password card.
    FlatSection { AppLockSettings() }
    FlatSection(stringResource(R.string.recovery_title)) { RecoveryEmailBody() }
}

/** The recovery email: the address on file or waiting for its check, a field to add or replace it, removal. */
@Composable
private fun RecoveryEmailBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // recovery stays null until the first load succeeds; after a failed load it stays null while
    // the error banner shows.
    var recovery by remember { mutableStateOf<SettingsApi.Recovery?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    val typed = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { SettingsApi.recovery(ctx) }.onSuccess { recovery = it }
            .onFailure { error = ctx.getString(R.string.recovery_loadFailed) }
    }
    /** Sends [email] for its check; the server's refusal decides the message. */
    fun send(email: String) = scope.launch {
        // Both messages are cleared, so only the outcome of this send is shown.
        error = null; note = null
        // After a successful set, the state is fetched again so the new pending address shows; a
        // failure in either call goes to onFailure.
        runCatching { SettingsApi.setRecovery(ctx, email); SettingsApi.recovery(ctx) }
            .onSuccess { recovery = it; typed.value = ""; note = ctx.getString(R.string.recovery_sent) }
            .onFailure {
                // Status 400 gives the is-primary message and 429 the too-many message; any other
                // status, or an exception that is not an ApiException, gives the generic send
                // failure.
                error = ctx.getString(when ((it as? ApiClient.ApiException)?.status) {
                    400 -> R.string.recovery_isPrimary
                    429 -> R.string.recovery_tooMany
                    else -> R.string.recovery_sendFailed
                })
            }
    }
    Column(Modifier.padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        Text(stringResource(R.string.recovery_hint), color = C.muted, style = Txt.xs)
        error?.let { Banner(it, BannerTone.Danger) }
        note?.let { Text(it, color = C.green, style = Txt.sm) }
        // Copied to a local value so the null check below smart-casts it.
        val r = recovery
        if (r == null) {
            if (error == null) Text(stringResource(R.string.recovery_loading), color = C.muted, style = Txt.sm)
            // While nothing is loaded, the rest of the column is skipped, including the field and
            // the buttons.
            return@Column
        }
        r.email?.let {
            // The verified label is appended only when the server marks the address as verified.
            Text(if (r.verified) "$it \u00b7 ${stringResource(R.string.recovery_verified)}" else it, color = C.ink, style = Txt.sm)
        }
        r.pending?.let { p ->
            Text("${stringResource(R.string.recovery_pending)}: $p", color = C.muted, style = Txt.sm)
            // Resend sends the pending address again through the same send path.
            SecondaryButton(stringResource(R.string.recovery_resend), { send(p) })
        }
        OutlinedTextField(
            typed.value, { typed.value = it }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors(),
            label = { Text(stringResource(if (r.email != null) R.string.recovery_replacePlaceholder else R.string.recovery_placeholder)) },
        )
        PrimaryButton(stringResource(if (r.email != null) R.string.recovery_replace else R.string.recovery_add),
            onClick = { send(typed.value.trim()) }, enabled = typed.value.isNotBlank())
        // Remove is offered when there is an address on file, a pending one, or both.
        if (r.email != null || r.pending != null) {
            SecondaryButton(stringResource(R.string.recovery_remove), {
                scope.launch {
                    // After removal the state is fetched again and the sent note is cleared.
                    runCatching { SettingsApi.removeRecovery(ctx); SettingsApi.recovery(ctx) }
                        .onSuccess { recovery = it; note = null }
                        .onFailure { error = ctx.getString(R.string.recovery_removeFailed) }
                }
            })
        }
    }
}

/** The account's sessions; every one but this device's can be signed out. */
@Composable
private fun SessionsBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var sessions by remember { mutableStateOf<List<SettingsApi.Session>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shared by the first load and each revoke; a success also clears any earlier error.
    suspend fun load() {
        runCatching { SettingsApi.sessions(ctx) }
            .onSuccess { sessions = it; error = null }
            .onFailure { error = ctx.getString(R.string.sessions_loadFailed) }
    }
    LaunchedEffect(Unit) { load() }
    // The banner shows above the list, which keeps the last loaded sessions when a later call
    // fails.
    error?.let { Banner(it, BannerTone.Danger, modifier = Modifier.padding(S.md)) }
    val list = sessions
    // Until the first successful load there is no list: the loading text shows, unless an error is
    // already on screen.
    if (list == null) {
        if (error == null) Text(stringResource(R.string.sessions_loading), Modifier.padding(S.md), color = C.muted, style = Txt.sm)
        return
    }
    list.forEach { s ->
        val kind = stringResource(if (s.kind == "web") R.string.sessions_web else R.string.sessions_mobile)
        // When agoLabel gives null, the last-seen part is left out, because listOfNotNull drops it
        // before the join.
        val seen = agoLabel(s.lastSeenAt)?.let { stringResource(R.string.sessions_lastSeen) + " " + it }
        ListRow(
            title = s.deviceName ?: stringResource(R.string.sessions_unknownDevice),
            subtitle = listOfNotNull(kind, if (s.current) stringResource(R.string.sessions_thisDevice) else null, seen)
                .joinToString(" \u00b7 "),
            trailing = if (s.current) null else ({
                IconButton(onClick = {
                    scope.launch {
                        // A successful revoke reloads the whole list rather than removing the row
                        // in place.
                        runCatching { SettingsApi.revokeSession(ctx, s.id) }
                            .onSuccess { load() }
                            .onFailure { error = ctx.getString(R.string.sessions_revokeFailed) }
                    }
                }) { Icon(Ink.close, stringResource(R.string.mobile_stLinkRevoke)) }
            }),
        )
    }
}

/** The account's shared links and API keys that are still open; each can be revoked. */
@Composable
private fun LinksBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var shares by remember { mutableStateOf<List<SettingsApi.Share>>(emptyList()) }
    var keys by remember { mutableStateOf<List<SettingsApi.ApiKey>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        // Both lists are fetched in one runCatching, so a failure in either keeps both old lists
        // and shows the exception's message.
        runCatching { SettingsApi.shares(ctx) to SettingsApi.apiKeys(ctx) }
            .onSuccess { (all, k) -> shares = all.filter { it.revokedAt == null }; keys = k.filter { it.active }; error = null }
            .onFailure { error = it.message }
    }
    LaunchedEffect(Unit) { load() }
    error?.let { Banner(it, BannerTone.Danger, modifier = Modifier.padding(S.md)) }
    // Each share's row title is its label, or its URL when there is no label; the subtitle gives
    // the target type and the view count.
    shares.forEach { sh ->
        ListRow(
            title = sh.label ?: sh.url,
            subtitle = "${sh.targetType} \u00b7 ${sh.viewCount}",
            trailing = {
                IconButton(onClick = {
                    scope.launch {
                        // After a revoke the reload drops the share, since its revoke time is then
                        // set.
                        runCatching { SettingsApi.revokeShare(ctx, sh.id) }
                            .onSuccess { load() }
                            .onFailure { error = it.message }
                    }
                }) { Icon(Ink.close, stringResource(R.string.mobile_stLinkRevoke)) }
            },
        )
    }
    // Keys show only their name and prefix, and they are listed after every share.
    keys.forEach { k ->
        ListRow(
            title = k.name,
            subtitle = k.prefix,
            trailing = {
                IconButton(onClick = {
                    scope.launch {
                        runCatching { SettingsApi.revokeApiKey(ctx, k.id) }
                            .onSuccess { load() }
                            .onFailure { error = it.message }
                    }
                }) { Icon(Ink.close, stringResource(R.string.mobile_stLinkRevoke)) }
            },
        )
    }
}
