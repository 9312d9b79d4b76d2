/*
 * Composes the private vault screen and shows the gate until the adult session is unlocked. Two
 * effects drive it. One is keyed on the session state: it syncs `unlocked`, polls idle time every
 * second, locks on timeout, then leaves the surface and drops private images. The other stages a
 * pending picker selection once the session is open, and bumps `reload`. The vault UI reads
 * `reload` to reset the open page, and both the copy request and staging write errors into the
 * shared `pickError`.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.AdultIdle
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.Segmented
import app.renvatia.work.AdultSelection
import app.renvatia.work.Uploads
import coil.Coil
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The adult surface. It shows [AdultGate] until the adult session is unlocked, then the vault.
 * It also stages a pending picker selection into the **encrypted adult shelf**, but only for the
 * current owner and only while the session is unlocked.
 */
@Composable
fun AdultPane() {
    val context = LocalContext.current
    // Protect the whole adult surface, the gate included.
    PrivateSurface.Protect()
    // The session state; every change re-runs the inactivity watch below.
    val expiresAt by AdultApi.state.collectAsState()
    // `remember` seeds the flag from the live session, so no frame of adult content paints
    // before the gate.
    val openState = remember { mutableStateOf(AdultApi.unlocked) }
    var unlocked by openState
    // A null value means nothing is pending. Each new selection re-keys the staging effect below.
    val pendingState by AdultSelection.state.collectAsState()
    val pickErrorState = remember { mutableStateOf<String?>(null) }
    var pickError by pickErrorState
    // Incrementing this restarts the effect that closes the open page. Staging and the grid's
    // report callback both bump it.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val stagingState = remember { mutableStateOf(false) }
    var staging by stagingState
    val stateHolder = rememberSaveableStateHolder()
    DisposableEffect(Unit) {
        // Leaving composition (another tab) leaves the surface and drops the private images this
        // pane showed.
        onDispose {
            AdultApi.leaveSurface(context)
            forgetPrivateImages(context)
        }
    }
    // Leaving the app leaves the surface too; a picker just launched keeps its hold.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { AdultApi.leaveSurface(context) }
    // A renewed or ended session cancels this run at `delay`, so that run's lock and leave steps
    // are skipped. Only the newest run acts.
    LaunchedEffect(expiresAt) {
        // Captured before the loop, so `leaveSurface` fires only when this run began with an open
        // session, not when it started locked.
        val opened = AdultApi.unlocked
        unlocked = opened
        // Opening prompts upload work immediately.
        if (unlocked) Uploads.kick(context)
        // Enforce inactivity: poll once a second and lock the session when its idle window
        // has expired.
        var timedOut = false
        // The loop ends either because the session was locked elsewhere or because the idle window
        // expired. Only the idle case sets `timedOut`.
        while (AdultApi.unlocked) {
            delay(1_000)
            if (AdultIdle.expired) {
                timedOut = true
                break
            }
        }
        // Only a timeout locks with `true`. A session that is already locked is not locked again.
        if (timedOut) AdultApi.lock(context, true)
        // The session ending means leaving the adult surface.
        if (opened) AdultApi.leaveSurface(context)
        forgetPrivateImages(context)
        // Setting this to false recomposes the pane onto the gate.
        unlocked = false
    }

    // Keyed on `unlocked` as well, so a selection that arrived while locked is retried as soon as
    // the session opens.
    LaunchedEffect(unlocked, pendingState) {
        val s = pendingState ?: return@LaunchedEffect
        // A selection for another owner, or one with no URIs, is left in place rather than
        // consumed.
        if (s.owner != RenvaTiaAuth.userId(context) || s.uris.isEmpty()) return@LaunchedEffect
        // A picker result must never open the vault: wait until the session is unlocked, then
        // consume the selection once.
        if (!unlocked) return@LaunchedEffect
        staging = true
        try {
            // If enqueueing throws, the catch below still consumes the selection, so a failing
            // selection is dropped and not retried on every run.
            Uploads.enqueueAdult(context, s.uris, s.folderId)
            // Clear the selection only after it has been staged.
            AdultSelection.consumed(s)
            reload++
            pickError = null
        } catch (e: CancellationException) {
            // Cancellation is not a picker failure; the selection stays for the next run.
            throw e
        } catch (e: Exception) {
            // A null message leaves `pickError` null, so no error text is shown.
            pickError = e.message
            AdultSelection.consumed(s)
        } finally {
            // Runs on cancellation too, so the button label never stays on copying.
            staging = false
        }
    }
    if (!unlocked) {
        // The callback re-reads the live session, so a failed unlock leaves the gate in place.
        AdultGate { unlocked = AdultApi.unlocked }
        return
    }
    // Everything below composes ONLY while the session is unlocked. The "vault" key keeps the
    // vault's saved UI state apart from other surfaces.
    stateHolder.SaveableStateProvider("vault") {
        // The vault's own pane: the staging error and progress, and the vault, which locks
        // through `open` and picks files into the chosen folder.
        AdultPaneContent(context, pickErrorState, stagingState, reloadState, openState)
    }
}

/*
 * Shows the private vault screen: the user's own, incoming, outgoing and trashed files, with
 * filters, folder navigation and dialogs that act on items. Data comes from AdultApi.vault into
 * one state value, either once on entry and on refresh or by a polling loop, unless a fixed
 * snapshot is passed in. Every change goes through act, which runs one server call, reloads the
 * vault and shows any failure in a banner. Derived lists such as shown, active and pendingIncoming
 * are rebuilt from that state on each composition. Nullable state fields such as renaming or
 * sharing each hold the target of one open dialog or sheet.
 */
/** The vault screen: own, incoming, outgoing and trashed files, with kind,
 *  folder, favourite and text filters, and the dialogs that act on them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdultVault(
    key: Int,
    onLock: () -> Unit,
    onUpload: (folderId: String?) -> Unit,
    /** When set, shown as-is and never fetched. */
    snapshot: AdultApi.Vault? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as the snapshot when one is given; afterwards only load() replaces it, so every list
    // below is derived from whatever the last successful load returned.
    var vault by remember { mutableStateOf(snapshot) }
    var refreshing by remember { mutableStateOf(false) }
    // The spinner shows only before the first fetch finishes. Refreshes and act calls never set it
    // back to true, so the list stays on screen while they run.
    var loading by remember { mutableStateOf(snapshot == null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    val workspace = LocalWorkspacePresentation.current
    // Set from the workspace panel's onPrivateSide callback. While true, tapping a card selects it
    // for the side panel instead of opening it.
    var privateSide by remember { mutableStateOf(false) }
    var inspectedId by remember { mutableStateOf<String?>(null) }

    // The tab and folder use rememberSaveable, so they survive recreation. The text, kind,
    // favourite and outgoing-status filters use plain remember and reset.
    var tab by rememberSaveable { mutableStateOf(VaultTab.Mine) }
    var kindFilter by remember { mutableStateOf<String?>(null) }
    var folder by rememberSaveable { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var favFilter by remember { mutableStateOf(false) }
    var outFilter by remember { mutableStateOf(OutFilter.All) }
    // Each of these nullable fields drives one overlay: non-null opens the sheet, dialog or player
    // for that item, and setting it back to null closes it.
    var zoomable by remember { mutableStateOf<AdultApi.File?>(null) }
    // Holds the image list the viewer pages through and the start index into that list, as built
    // by open().
    var viewer by remember { mutableStateOf<Pair<List<AdultApi.File>, Int>?>(null) }
    var videoPlaying by remember { mutableStateOf<AdultApi.File?>(null) }
    var creatingFolder by remember { mutableStateOf(false) }
    var manageFolders by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<AdultApi.File?>(null) }
    var moving by remember { mutableStateOf<AdultApi.File?>(null) }
    var sharing by remember { mutableStateOf<AdultApi.File?>(null) }
    var removing by remember { mutableStateOf<AdultApi.File?>(null) }
    var revoking by remember { mutableStateOf<AdultApi.Grant?>(null) }
    var adultSecurity by remember { mutableStateOf(false) }

    // a one-shot tab request from elsewhere; consumed once read
    val asked by TabRequests.adultTab
    // Keyed on the requested value, so the effect runs again each time a new request arrives.
    // Writing null afterwards both consumes the request and makes the next identical request count
    // as a change.
    LaunchedEffect(asked) {
        // Only "incoming" switches tabs. Any other non-null request is cleared without effect. The
        // folder is reset because folder chips apply only to the Mine tab.
        if (asked == "incoming") {
            tab = VaultTab.Incoming
            folder = null
        }
        if (asked != null) TabRequests.adultTab.value = null
    }
    // The elapsed-realtime stamp of the last successful load, used by the poll loop's age check.
    // Zero until the first load succeeds.
    var loadedAt by remember { mutableLongStateOf(0L) }

    // Replaces the whole vault and stamps the time. An exception propagates to the caller, which
    // decides whether it becomes the error banner.
    suspend fun load() {
        vault = AdultApi.vault(ctx)
        loadedAt = SystemClock.elapsedRealtime()
    }

    // Runs a server call, then reloads so the list reflects its result. Cancellation is rethrown
    // so leaving the screen stops the job quietly. Any other failure sets the banner message, and
    // refreshing is always cleared. act never clears a previous error; only a successful load in
    // the effect below does.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            refreshing = true
            try {
                block()
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            } finally {
                refreshing = false
            }
        }
    }

    // Restarts on the refresh button (reloadTick) and when key changes. Restarting cancels the
    // previous run's poll loop first.
    LaunchedEffect(reloadTick, key) {
        // With a snapshot the screen never fetches or polls; it only shows the given data.
        if (snapshot != null) return@LaunchedEffect
        try {
            load()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        } finally {
            loading = false
        }
        // poll every 10 s while unlocked; reload when the revision moved or the
        // last load is older than 4 minutes, stop once the server reports `locked`
        while (AdultApi.unlocked) {
            // The wait comes before each check, so the first poll happens ten seconds after the
            // initial load.
            delay(10_000)
            try {
                // Compares the loaded vault's revision with the server's current one. If the vault
                // is null because the first load failed, the null revision usually differs, so the
                // next poll retries the load.
                val rev = vault?.revision
                // Either condition triggers a reload. For example, if the revision is unchanged
                // but 250 000 ms have passed since loadedAt, the age check alone reloads.
                if (rev != AdultApi.revision(ctx) ||
                    SystemClock.elapsedRealtime() - loadedAt > 240_000L
                ) {
                    load()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other poll failures are ignored and the loop keeps going; they never reach the
                // error banner.
                if ((e as? ApiClient.ApiException)?.code == "locked") return@LaunchedEffect
            }
        }
    }

    val all = vault?.files ?: emptyList()
    // Grants with any revokedAt value are dropped everywhere below, so a revoked grant never
    // appears in either direction.
    val active = (vault?.grants ?: emptyList()).filter { it.revokedAt == null }
    // Only pending incoming grants are counted. This count both labels the Incoming tab and feeds
    // the accept list on that tab.
    val pendingIncoming = active.filter { it.incoming && it.status == "pending" }
    // The order of these labels must match VaultTab.entries, because the Segmented callback maps a
    // label back to a tab by its index. The Incoming label gains " · 2" when two grants are
    // pending.
    val tabs = listOf(
        stringResource(R.string.adult_mine),
        stringResource(R.string.adult_incoming) +
            (if (pendingIncoming.isEmpty()) "" else " · ${pendingIncoming.size}"),
        stringResource(R.string.adult_outgoing),
        stringResource(R.string.adult_trash),
    )

    // Recomputed only when one of the listed keys changes. The outgoing-status filter is not a key
    // because the Outgoing tab shows grants, not files.
    val shown = remember(all, tab, kindFilter, folder, query, favFilter) {
        all.filter { file ->
        val tabOk = when (tab) {
            // Hidden files are left out of Mine and Incoming and shown only in Trash, next to the
            // owned files that have a trashedAt time.
            VaultTab.Mine -> file.owned && file.trashedAt == null && !file.hidden
            VaultTab.Incoming -> !file.owned && file.trashedAt == null && !file.hidden
            // Trash lists owned files only, except hidden ones, which appear whatever their owner.
            VaultTab.Trash -> (file.owned && file.trashedAt != null) || file.hidden
            else -> false
        }
            // "legacy:<name>" selects files tagged with an old folder name and no folder id
            val folderOk = folder == null || if (folder!!.startsWith("legacy:")) {
                // For example, folder "legacy:Holiday" matches a file whose legacyFolder is
                // "Holiday" and whose folderId is null. The same name with a folder id set does
                // not match.
                file.legacyFolder == folder!!.removePrefix("legacy:") && file.folderId == null
            } else {
                // A real folder id is compared directly with the file's folderId. A null folder
                // skips this check entirely.
                file.folderId == folder
            }
        // All conditions must hold. The text query matches title, name or sender handle,
        // case-insensitively, and a blank query matches every file.
        tabOk && (kindFilter == null || file.kind == kindFilter) &&
                (!favFilter || file.favorite) &&
                folderOk &&
            (query.isBlank() || file.title.contains(query, true) ||
                file.name.contains(query, true) ||
                (file.fromHandle?.contains(query, true) == true))
    } }

    // Videos open in the stream player. Everything else opens the image viewer over the images
    // currently shown, so paging follows the active filters.
    fun open(file: AdultApi.File) {
        if (file.kind == "video") {
            videoPlaying = file
        } else {
            val images = shown.filter { it.kind == "image" }
            // For example, with shown = [video, imgA, imgB], opening imgB gives viewer ([imgA,
            // imgB], 1). A file that is not in the image list gets -1 from indexOfFirst, which is
            // raised to 0, so the viewer opens at the first image.
            viewer = images to images.indexOfFirst { it.id == file.id }.coerceAtLeast(0)
        }
    }

    // the tool panel's open state is kept across visits
    val prefs = remember { ctx.getSharedPreferences("adult_room", Context.MODE_PRIVATE) }
    // Read once at first composition. Each toggle writes the new value back, so the next visit
    // starts with the panel as it was left.
    var tools by remember { mutableStateOf(prefs.getBoolean("tools", false)) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(C.vault))
        Row(
            Modifier.fillMaxWidth().padding(start = S.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.adult_vaultTitle),
                Modifier.weight(1f),
                color = C.ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Txt.md,
            )
            // True when any text, kind, favourite or folder filter is active. It highlights the
            // tools toggle even while the panel is closed, so hidden filters stay noticeable.
            val hasFilters = !(query.isBlank() && kindFilter == null && !favFilter && folder == null)
            val toolsColor = if (!tools && !hasFilters) C.muted else C.blueText
            Row(
                Modifier
                    .clip(Radii.sm)
                    .background(if (!tools && !hasFilters) C.hover else C.accentFaint)
                    .clickable {
                        tools = !tools
                        prefs.edit().putBoolean("tools", tools).apply()
                    }
                    .padding(horizontal = S.sm, vertical = S.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trailing dot appears only when filters are active and the panel is closed,
                // hinting that the list is narrowed by hidden controls.
                Text(
                    stringResource(R.string.mobile_calTools) + (if (hasFilters && !tools) " •" else ""),
                    color = toolsColor,
                    style = Txt.xs,
                )
                Icon(
                    if (tools) Ink.expandLess else Ink.expandMore,
                    null,
                    Modifier.size(18.dp),
                    tint = toolsColor,
                )
            }
            // Bumping reloadTick restarts the load effect. The button is disabled while an act
            // call is running.
            IconButton(onClick = { reloadTick++ }, enabled = !refreshing) {
                Icon(Ink.refresh, stringResource(R.string.mobile_refresh))
            }
            IconButton(onClick = { adultSecurity = true }) {
                Icon(Ink.security, stringResource(R.string.adult_security))
            }
            IconButton(onClick = onLock) {
                Icon(Ink.lock, stringResource(R.string.adult_lock))
            }
        }
        // Upload, new-folder and folder-management actions exist only on the Mine tab with the
        // tools panel open. Upload receives the selected folder value, which may be null or a
        // "legacy:" token.
        if (tools && tab == VaultTab.Mine) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryButton(
                    stringResource(R.string.mobile_upload),
                    { onUpload(folder) },
                    enabled = !refreshing,
                    modifier = Modifier.weight(1f),
                )
                SecondaryButton(
                    stringResource(R.string.adult_newFolder),
                    { creatingFolder = true },
                    enabled = !refreshing,
                )
                IconButton(onClick = { manageFolders = true }, enabled = !refreshing) {
                    Icon(
                        Ink.folder,
                        stringResource(R.string.adult_manageFolders),
                    )
                }
            }
        }
        // The label currently selected is looked up by tab ordinal. Choosing a tab resets the
        // folder, since folders apply only to Mine.
        Segmented(
            tabs,
            tabs[tab.ordinal],
            { selected ->
                tab = VaultTab.entries[tabs.indexOf(selected)]
                folder = null
            },
            Modifier.fillMaxWidth().padding(
                horizontal = S.md,
                vertical = if (tools && tab == VaultTab.Mine) 0.dp else S.xs,
            ),
        )

        // The banner shows the last load or act failure until a later successful load in the
        // effect clears it.
        error?.let { Banner(it, BannerTone.Danger) }
        // The transfer tray is shown only for live data on the Mine tab, never for a snapshot.
        if (snapshot == null && tab == VaultTab.Mine) {
            TransferTray(adultOnly = true)
        }

        // The search field appears only with the tools panel open, but a query typed earlier stays
        // in force after the panel closes.
        if (tools) {
        SearchField(
            query,
            { query = it },
            stringResource(R.string.adult_search),
            modifier = Modifier.padding(horizontal = S.md, vertical = S.sm),
        )
        }
        if (tab == VaultTab.Outgoing) {
            // Outgoing grants are active ones that the user sent. The chip counts below come from
            // this full list, so they ignore both the status filter and the query.
            val out = active.filter { !it.incoming }
            val shownGrants = out.filter { g ->
                when (outFilter) {
                    OutFilter.All -> true
                    OutFilter.Pending -> g.status == "pending"
                    OutFilter.Accepted -> g.status == "accepted"
                }
            }.filter { g ->
                query.isBlank() || g.handle.contains(query.removePrefix("@"), true) ||
                    (g.title?.contains(query, true) == true)
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Chip(stringResource(R.string.adult_allStatus) + " " + out.size, outFilter == OutFilter.All) { outFilter = OutFilter.All }
                Chip(stringResource(R.string.adult_statusPending) + " " + out.count { it.status == "pending" }, outFilter == OutFilter.Pending) { outFilter = OutFilter.Pending }
                Chip(stringResource(R.string.adult_statusAccepted) + " " + out.count { it.status == "accepted" }, outFilter == OutFilter.Accepted) { outFilter = OutFilter.Accepted }
            }
            when {
                loading -> LoadingVault()
                shownGrants.isEmpty() -> VaultEmpty()
                else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                    items(shownGrants) { grant ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
                                // Grants of kind "video" get the video glyph drawn loud; every
                                // other kind is shown as a photo.
                                FileTypeGlyph(if (grant.kind == "video") Glyph.Video else Glyph.Photo, loud = grant.kind == "video")
                                Column(Modifier.weight(1f).padding(horizontal = S.md)) {
                                    Text(grant.title ?: stringResource(R.string.adult_fileTitle), fontWeight = FontWeight.W600)
                                    Text(grant.handle, style = Txt.xs, color = C.muted)
                                }
                                // The label and tone come from the status string. Any status not
                                // listed falls back to the Pending label, and only accepted and
                                // pending get their own tones.
                                SoftBadge(
                                    when (grant.status) { "accepted" -> stringResource(R.string.adult_statusAccepted); "expired" -> stringResource(R.string.adult_statusExpired); "revoked" -> stringResource(R.string.adult_statusRevoked); else -> stringResource(R.string.adult_statusPending) },
                                    when (grant.status) { "accepted" -> BannerTone.Ok; "pending" -> BannerTone.Warn; else -> BannerTone.Neutral },
                                )
                                // Revoked grants never reach this list, because active filtered
                                // them out, so the cancel button appears on every row shown.
                                if (grant.status != "revoked") IconButton(onClick = { revoking = grant }, enabled = !refreshing) {
                                    Icon(Ink.close, stringResource(R.string.adult_cancel))
                                }
                            }
                        }
                    }
                }
            }
            // The Outgoing tab ends the column here, so the kind, favourite and folder bars and
            // the file gallery are never drawn for it. The dialogs after the column still compose.
            return@Column
        }
        // Kind and favourite chips are hidden on the Trash tab, but the filters they set stay
        // active there.
        if (tools && tab != VaultTab.Trash) Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Chip(stringResource(R.string.adult_allFolders), kindFilter == null) { kindFilter = null }
            Chip(stringResource(R.string.mobile_stAdultImages), kindFilter == "image") { kindFilter = "image" }
            Chip(stringResource(R.string.mobile_stAdultVideos), kindFilter == "video") { kindFilter = "video" }
            Chip(stringResource(R.string.adult_favorites), favFilter) { favFilter = !favFilter }
        }
        // folder bar: "All", the vault's folders, then the legacy folder names found on files
        val manifestFolders = vault?.folders ?: emptyList()
        // Distinct, sorted names taken from every file, including trashed and incoming ones, so a
        // folder chip can exist while the Mine tab shows nothing under it.
        val legacyFolders = all.mapNotNull { it.legacyFolder }.distinct().sorted()
        // The folder bar appears only on Mine with the tools open and at least one folder of
        // either sort.
        if (tools && tab == VaultTab.Mine && (manifestFolders.isNotEmpty() || legacyFolders.isNotEmpty())) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md, vertical = S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Chip(stringResource(R.string.adult_allFolders), folder == null) { folder = null }
                manifestFolders.forEach { f ->
                    Chip(f.name, folder == f.id) { folder = f.id }
                }
                legacyFolders.forEach { legacy ->
                    val token = "legacy:$legacy"
                    // The token form lets a legacy name share the folder state with real ids; the
                    // shown filter strips the prefix again.
                    Chip(legacy, folder == token) { folder = token }
                }
            }
        }

        // Pending invitations are listed above the files only on the Incoming tab, filtered by
        // handle with any leading @ removed.
        val incoming = if (tab == VaultTab.Incoming) {
            pendingIncoming.filter {
                query.isBlank() || it.handle.contains(query.removePrefix("@"), true)
            }
        } else emptyList()

        when {
            loading -> LoadingVault()
            // The empty state appears only when there are neither files nor pending invitations.
            shown.isEmpty() && incoming.isEmpty() -> VaultEmpty()
            else -> {
                val gallery: @Composable () -> Unit = {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(S.md),
                        verticalArrangement = Arrangement.spacedBy(S.sm),
                    ) {
                        items(incoming) { grant ->
                            Card(Modifier.fillMaxWidth()) {
                                Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            grant.title ?: stringResource(R.string.adult_fileTitle),
                                            color = C.ink,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = Txt.sm,
                                        )
                                        Text(grant.handle, color = C.muted, style = Txt.xs)
                                    }
                                    // Accepting goes through act, so the vault reloads and the
                                    // grant leaves the pending list once the server reports the
                                    // new status.
                                    IconButton(onClick = { act { AdultApi.answer(ctx, grant.id, "accept") } }, enabled = !refreshing) {
                                        Icon(Ink.check, stringResource(R.string.adult_statusAccepted))
                                    }
                                }
                            }
                        }
                        items(shown) { file ->
                            Card(
                                Modifier.fillMaxWidth().clickable {
                                    // With the workspace side panel open, a tap only selects the
                                    // file for inspection. Otherwise it opens the viewer or
                                    // player.
                                    if (privateSide) inspectedId = file.id else open(file)
                                },
                            ) {
                                Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            file.title,
                                            color = C.ink,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = Txt.sm,
                                        )
                                        Text(file.fromHandle ?: file.name, color = C.muted, maxLines = 1, style = Txt.xs)
                                    }
                                    // Opens the actions sheet for this file. Disabled while an act
                                    // call runs, so a second change cannot start on stale data.
                                    IconButton(onClick = { zoomable = file }, enabled = !refreshing) {
                                        Icon(Ink.more, null)
                                    }
                                }
                            }
                        }
                    }
                }
                if (workspace != null) {
                    // with the side panel open, keep a visible file inspected
                    LaunchedEffect(privateSide, shown.firstOrNull()?.id) {
                        if (privateSide && shown.none { it.id == inspectedId }) {
                            inspectedId = shown.firstOrNull()?.id
                        }
                    }
                    // Null when nothing is selected or the selected file is filtered out, in which
                    // case the side panel body is empty.
                    val inspected = shown.firstOrNull { it.id == inspectedId }
                    // Destinations exist only on the Mine tab and list "all" plus the vault's real
                    // folders. Legacy folder names appear only in the chip bar.
                    val destinations = if (tab == VaultTab.Mine) {
                        listOf(
                            WorkspaceDestination(
                                "all",
                                stringResource(R.string.mobile_playAll),
                                Ink.folder,
                                folder == null,
                                onSelect = { folder = null },
                            ),
                        ) + (vault?.folders ?: emptyList()).map { f ->
                            WorkspaceDestination(
                                f.id,
                                f.name,
                                Ink.folder,
                                folder == f.id,
                                onSelect = { folder = f.id },
                            )
                        }
                    } else emptyList()
                    // In workspace mode the gallery becomes the panel's content, with the
                    // inspected file's detail as its side pane. Without a workspace the gallery is
                    // drawn alone.
                    workspace.Panels(
                        "adult-library",
                        Modifier.weight(1f),
                        destinations,
                        {
                            inspected?.let { file ->
                                Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                                    Text(
                                        file.title,
                                        Modifier.clickable { open(file) },
                                        color = C.ink,
                                        style = Txt.md,
                                    )
                                    Text(file.name, color = C.muted, style = Txt.xs)
                                    IconButton(onClick = { zoomable = file }) {
                                        Icon(Ink.more, null)
                                    }
                                }
                            }
                        },
                        onSideChange = { privateSide = it },
                        content = gallery,
                    )
                } else {
                    gallery()
                }
            }
        }
    }

    // The sheet and all dialogs below set the secure window flag, so the system blocks screenshots
    // and screen recording of their content.
    zoomable?.let { file ->
        ModalBottomSheet(
            onDismissRequest = { zoomable = null },
            containerColor = C.bg,
            contentColor = C.ink,
            properties = ModalBottomSheetProperties(SecureFlagPolicy.SecureOn),
        ) {
            ListItem(
                headlineContent = { Text(file.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Txt.md) },
                supportingContent = { Text(file.name, color = C.muted, style = Txt.xs) },
                modifier = Modifier.clickable {
                    // The sheet is closed before opening, so the viewer or player is never shown
                    // underneath it.
                    zoomable = null
                    open(file)
                },
            )
            // Flips the favourite flag from the value in this sheet's file, then reloads. The
            // sheet stays open, so its label keeps the old value until the vault reloads.
            TextButton(
                onClick = { act { AdultApi.meta(ctx, file.id, favorite = !file.favorite) } },
                enabled = !refreshing,
            ) {
                Text(stringResource(if (file.favorite) R.string.adult_removeFavorite else R.string.adult_makeFavorite))
            }
            // Rename, move and share are offered only for owned files. Remove is offered for every
            // file.
            if (file.owned) {
                TextButton(onClick = { zoomable = null; renaming = file }) {
                    Text(stringResource(R.string.adult_rename))
                }
                TextButton(onClick = { zoomable = null; moving = file }) {
                    Text(stringResource(R.string.adult_moveTo))
                }
                TextButton(onClick = { zoomable = null; sharing = file }) {
                    Text(stringResource(R.string.adult_shareAction))
                }
            }
            // A file in the bin (trashed, or an incoming one hidden) comes back with Restore.
            if (file.trashedAt != null || file.hidden) {
                TextButton(onClick = { zoomable = null; act { AdultApi.action(ctx, file.id, "restore") } }) {
                    Text(stringResource(R.string.adult_restore))
                }
            }
            TextButton(onClick = { zoomable = null; removing = file }) {
                Text(stringResource(R.string.adult_removeFile), color = C.danger)
            }
        }
    }
    if (creatingFolder) {
        SecureNameDialog(stringResource(R.string.adult_newFolder), "", { creatingFolder = false }) { name ->
            creatingFolder = false
            act { AdultApi.folder(ctx, name) }
        }
    }
    renaming?.let { file ->
        SecureNameDialog(stringResource(R.string.adult_fileTitle), file.title, { renaming = null }) { name ->
            renaming = null
            act { AdultApi.meta(ctx, file.id, title = name) }
        }
    }
    moving?.let { file ->
        ModalBottomSheet(
            onDismissRequest = { moving = null },
            containerColor = C.bg,
            contentColor = C.ink,
            properties = ModalBottomSheetProperties(SecureFlagPolicy.SecureOn),
        ) {
            // Only the vault's real folders are targets, so moving a file into a legacy folder is
            // not possible.
            ListItem(headlineContent = { Text(stringResource(R.string.adult_moveTo), style = Txt.md) })
            (vault?.folders ?: emptyList()).forEach { target ->
                ListItem(
                    headlineContent = { Text(target.name) },
                    modifier = Modifier.clickable {
                        moving = null
                        act {
                            // moving replaces the file's folder with the new one
                            AdultApi.meta(ctx, file.id, folders = listOf(target.id))
                        }
                    },
                )
            }
            // Closes the move sheet and opens the new-folder dialog. The file is not moved into
            // the new folder automatically.
            TextButton(onClick = { moving = null; creatingFolder = true }) {
                Text(stringResource(R.string.adult_newFolder))
            }
        }
    }
    if (manageFolders) {
        // Rename and remove calls each go through act, so the folder bar and destinations refresh
        // from the reloaded vault.
        FolderManager(
            vault?.folders ?: emptyList(),
            { manageFolders = false },
            { f, name -> act { AdultApi.renameFolder(ctx, f.id, name) } },
            { f -> act { AdultApi.removeFolder(ctx, f.id) } },
        )
    }
    sharing?.let { file ->
        AdultShareDialog(file, { sharing = null }) { handle ->
            sharing = null
            // Shares the file with the handle the dialog returns. The new grant appears under
            // Outgoing after the reload.
            act { AdultApi.share(ctx, file.id, handle) }
        }
    }
    // Removal waits for confirmation. The dialog state is cleared before the call, so a failure
    // shows only in the banner.
    removing?.let { file ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    act { AdultApi.action(ctx, file.id, "remove") }
                }) { Text(stringResource(R.string.adult_removeFile), color = C.danger) }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { Text(stringResource(R.string.adult_cancel)) }
            },
            title = { Text(stringResource(R.string.adult_removeFile)) },
            text = { Text(stringResource(R.string.adult_removeNotice)) },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }
    // Revoking a grant goes through act. After the reload the grant carries a revokedAt value, so
    // it drops out of active and leaves the list.
    revoking?.let { g ->
        AlertDialog(
            onDismissRequest = { revoking = null },
            confirmButton = {
                TextButton(onClick = {
                    revoking = null
                    act { AdultApi.answer(ctx, g.id, "revoke") }
                }) { Text(stringResource(R.string.adult_revoke), color = C.danger) }
            },
            dismissButton = {
                TextButton(onClick = { revoking = null }) { Text(stringResource(R.string.adult_cancel)) }
            },
            title = { Text(stringResource(R.string.adult_revoke)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                    Text(stringResource(R.string.adult_revokeConfirm, g.handle), style = Txt.sm)
                    Text(stringResource(R.string.adult_revokeNote), color = C.muted, style = Txt.xs)
                }
            },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }
    if (adultSecurity) {
        AdultSecurity({ adultSecurity = false })
    }
    // The pair from open() is split into the image list and the start index. Closing the viewer
    // clears both together.
    viewer?.let { (files, start) ->
        PrivateImageViewer(files, start, { viewer = null })
    }
    // Plays the file by its id inside the video layer. Dismissing the layer clears
    // videoPlaying, which removes the player.
    videoPlaying?.let { file ->
        AdultVideoLayer({ videoPlaying = null }) {
            StreamPlayer(file.id)
        }
    }
}

/*
 * Small readers and writers each wrap one Compose state holder, and event handlers compute a new
 * value from the current one and write it back through them. No handler keeps state of its own:
 * the caller creates every state object and passes it in, so one screen's handlers share a single
 * set of them. Toggle handlers clear a filter or folder when the value already chosen is picked
 * again. Handlers that change the vault first close their dialog state, then hand a lambda that
 * calls one AdultApi method to mutateVault, together with the shared scope, vault, busy, message
 * and version states.
 */
/**
 * Reads longValue from the primitive-specialised holder, so the version is never boxed.
 */
private fun version(state: MutableLongState): Long = state.longValue

private fun setVersion(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isToolsEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setToolsEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * Passes the negation of the current flag to setTools, along with the preferences, so every call
 * flips the stored value.
 */
private fun onToggleTools(state: MutableState<Boolean>, preferences: SharedPreferences) {
    setTools(preferences, state, !isToolsEnabled(state))
}

/**
 * Kotlin Int addition does not throw, so at Int.MAX_VALUE the counter wraps to Int.MIN_VALUE.
 */
private fun onIncrementCounter(state: MutableIntState) {
    setCounter(state, counter(state) + 1)
}

private fun onOpenSheet(state: MutableState<Boolean>) {
    setSheetOpen(state, true)
}

private fun onOpenCurrentFolder(open: (String?) -> Unit, state: MutableState<String?>) {
    // A null id stays null, "legacy:7" becomes null, and any other id such as "f1" is passed on
    // unchanged.
    val folderId = folderId(state)
    // Folder ids with the "legacy:" prefix are passed on as no folder.
    open(if (folderId == null || folderId.startsWith("legacy:")) null else folderId)
}

private fun onOpenCreateFolder(state: MutableState<Boolean>) {
    setCreateFolderOpen(state, true)
}

private fun onOpenFolderManager(state: MutableState<Boolean>) {
    setFolderManagerOpen(state, true)
}

// The label's position in the list is the tab's position in VaultTab.entries.
private fun onSelectTab(
    labels: List<String>,
    tabState: MutableState<VaultTab>,
    folderState: MutableState<String?>,
    label: String,
) {
    // The label must be one of labels. Otherwise indexOf returns -1 and the entries lookup throws.
    // With duplicate labels the first match picks the tab.
    setTab(tabState, VaultTab.entries[labels.indexOf(label)])
    // The folder is cleared on every tab switch, so a folder chosen under one tab never carries
    // over to another.
    setFolderId(folderState, null)
}

private fun onQueryChange(state: MutableState<String>, query: String) {
    setQuery(state, query)
}

private fun onShowAllOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.All)
}

private fun onShowPendingOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.Pending)
}

private fun onShowAcceptedOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.Accepted)
}

private fun LazyListScope.grantItems(
    grants: List<AdultApi.Grant>,
    files: List<AdultApi.File>,
    selectedGrant: MutableState<AdultApi.Grant?>,
    folders: List<AdultApi.Folder>,
    previewFile: MutableState<AdultApi.File?>,
    confirmation: MutableState<Pair<*, *>?>,
    detailFile: MutableState<AdultApi.File?>,
    message: MutableState<String?>,
) {
    // Rows are keyed by grant id, so each row's remembered state follows its grant when the list
    // reorders. Compose requires these keys to be unique within the list.
    items(grants, key = ::grantKey) { grant ->
        GrantRow(grant, files, selectedGrant, folders, previewFile, confirmation, detailFile, message)
    }
}

/**
 * The return type is Any to match the key lambda that items expects.
 */
private fun grantKey(grant: AdultApi.Grant): Any = grant.id

private fun onClearTypeFilter(state: MutableState<String?>) {
    setTypeFilter(state, null)
}

private fun onToggleImageFilter(state: MutableState<String?>) {
    // This works as a toggle: when the filter is "image" it becomes null, and from null or "video"
    // it becomes "image".
    setTypeFilter(state, if (typeFilter(state) == "image") null else "image")
}

private fun onToggleVideoFilter(state: MutableState<String?>) {
    setTypeFilter(state, if (typeFilter(state) == "video") null else "video")
}

private fun onToggleSortDescending(state: MutableState<Boolean>) {
    // This flips the current order, so two calls restore the original direction.
    setSortDescending(state, !isSortDescending(state))
}

private fun onClearFolder(state: MutableState<String?>) {
    setFolderId(state, null)
}

private fun onToggleFolder(folder: AdultApi.Folder, state: MutableState<String?>) {
    // The comparison is by id, so choosing the selected folder a second time clears the selection
    // back to null.
    setFolderId(state, if (folderId(state) == folder.id) null else folder.id)
}

private fun onToggleFolderId(id: String, state: MutableState<String?>) {
    // This is the same toggle as onToggleFolder, for callers that hold only the id.
    setFolderId(state, if (folderId(state) == id) null else id)
}

private fun onLeaveFolder(state: MutableState<String?>) {
    setFolderId(state, null)
}

private fun onEnterFolder(folder: AdultApi.Folder, state: MutableState<String?>) {
    // Unlike onToggleFolder this always sets the id, even when that folder is already the current
    // one.
    setFolderId(state, folder.id)
}

private fun onCompactChange(state: MutableState<Boolean>, compact: Boolean) {
    setCompact(state, compact)
}

private fun onDismissPreview(state: MutableState<AdultApi.File?>) {
    setPreviewFile(state, null)
}

private fun onDismissCreateFolder(state: MutableState<Boolean>) {
    setCreateFolderOpen(state, false)
}

private fun onCreateFolder(
    dialogState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    name: String,
) {
    // The dialog is closed before the mutation starts. The lambda captures name, so closing the
    // dialog does not lose the typed text.
    setCreateFolderOpen(dialogState, false)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.folder(context, name)
    }
}

private fun onDismissRename(state: MutableState<AdultApi.File?>) {
    setRenameFile(state, null)
}

private fun onRenameFile(
    renameState: MutableState<AdultApi.File?>,
    context: Context,
    file: AdultApi.File,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    name: String,
) {
    // The rename target is cleared first, but the file parameter is captured by the lambda, so the
    // call below still renames the right file.
    setRenameFile(renameState, null)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.meta(context, file.id, title = name)
    }
}

private fun onDismissInfo(state: MutableState<AdultApi.File?>) {
    setInfoFile(state, null)
}

private fun onDismissFolderManager(state: MutableState<Boolean>) {
    setFolderManagerOpen(state, false)
}

private fun onRenameFolder(
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    folder: AdultApi.Folder,
    name: String,
) {
    // No dialog flag is cleared here, so the folder manager stays open while the rename runs.
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.renameFolder(context, folder.id, name)
    }
}

private fun onDeleteFolder(
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    folder: AdultApi.Folder,
) {
    // As with renaming, the manager state is left alone, and the folder to delete is captured in
    // the lambda.
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.removeFolder(context, folder.id)
    }
}

private fun onDismissShare(state: MutableState<AdultApi.File?>) {
    setPendingFile(state, null)
}

private fun onShareFile(
    shareState: MutableState<AdultApi.File?>,
    context: Context,
    file: AdultApi.File,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    handle: String,
) {
    // The pending share is cleared before the call is launched. The file and handle travel in the
    // lambda instead.
    setPendingFile(shareState, null)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        // The handle string is passed straight to shareFile, without changes.
        AdultApi.share(context, file.id, handle)
    }
}

private fun onDismissMove(state: MutableState<AdultApi.File?>) {
    setMoveFile(state, null)
}

private fun onDismissGrant(state: MutableState<AdultApi.Grant?>) {
    setSelectedGrant(state, null)
}

private fun onCloseSheet(state: MutableState<Boolean>) {
    setSheetOpen(state, false)
}

private fun onDismissConfirmation(state: MutableState<Pair<*, *>?>) {
    setConfirmation(state, null)
}

private fun onDismissDetail(state: MutableState<AdultApi.File?>) {
    setDetailFile(state, null)
}

/**
 * It is internal so that other files in the package can read the vault without owning the state.
 */
internal fun vault(state: MutableState<AdultApi.Vault?>): AdultApi.Vault? = state.value

private fun setVault(state: MutableState<AdultApi.Vault?>, vault: AdultApi.Vault?) {
    state.value = vault
}

/**
 * This read-only accessor is internal, while setBusy stays private to this file.
 */
internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun isShared(state: MutableState<Boolean>): Boolean = state.value

private fun setShared(state: MutableState<Boolean>, shared: Boolean) {
    state.value = shared
}

private fun message(state: MutableState<String?>): String? = state.value

private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun counter(state: MutableIntState): Int = state.intValue

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun isCompact(state: MutableState<Boolean>): Boolean = state.value

private fun setCompact(state: MutableState<Boolean>, compact: Boolean) {
    state.value = compact
}

private fun notice(state: MutableState<String?>): String? = state.value

internal fun setNotice(state: MutableState<String?>, notice: String?) {
    state.value = notice
}

/**
 * Each call builds a fresh holder that starts on the Mine tab, so tab state is not shared between
 * callers.
 */
private fun initialTabState(): MutableState<VaultTab> = mutableStateOf(VaultTab.Mine)

private fun tab(state: MutableState<VaultTab>): VaultTab = state.value

private fun setTab(state: MutableState<VaultTab>, tab: VaultTab) {
    state.value = tab
}

private fun typeFilter(state: MutableState<String?>): String? = state.value

private fun setTypeFilter(state: MutableState<String?>, filter: String?) {
    state.value = filter
}

/**
 * A null folder id stands for no folder. The clear and leave handlers return to this same value.
 */
private fun initialFolderState(): MutableState<String?> = mutableStateOf(null)

private fun folderId(state: MutableState<String?>): String? = state.value

private fun setFolderId(state: MutableState<String?>, folderId: String?) {
    state.value = folderId
}

private fun query(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun isSortDescending(state: MutableState<Boolean>): Boolean = state.value

private fun setSortDescending(state: MutableState<Boolean>, descending: Boolean) {
    state.value = descending
}

/**
 * The only values written in this file are All, Pending and Accepted, through the three show
 * handlers.
 */
private fun outFilter(state: MutableState<OutFilter>): OutFilter = state.value

private fun setOutFilter(state: MutableState<OutFilter>, filter: OutFilter) {
    state.value = filter
}

private fun previewFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * It is internal so that rows elsewhere can open a preview. onDismissPreview closes it again by
 * writing null.
 */
internal fun setPreviewFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

/**
 * The star projections allow a pair of any element types. Readers must check or cast the parts
 * before using them.
 */
private fun confirmation(state: MutableState<Pair<*, *>?>): Pair<*, *>? = state.value

/**
 * Null means no confirmation is showing, and onDismissConfirmation writes exactly that.
 */
private fun setConfirmation(state: MutableState<Pair<*, *>?>, pair: Pair<*, *>?) {
    state.value = pair
}

private fun detailFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

internal fun setDetailFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

private fun isCreateFolderOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * It is internal so that other screens can open the create dialog. onCreateFolder and
 * onDismissCreateFolder both close it.
 */
internal fun setCreateFolderOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isFolderManagerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFolderManagerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun renameFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * A non-null file marks that file as the rename target. Both onRenameFile and onDismissRename
 * reset it to null.
 */
internal fun setRenameFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

private fun infoFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * The info target follows the same pattern, and onDismissInfo clears it.
 */
internal fun setInfoFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

/**
 * This reads the file waiting to be shared, which onShareFile and onDismissShare reset through
 * setPendingFile.
 */
private fun pendingFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

internal fun setPendingFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

internal fun setMoveFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

internal fun setVideoFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

internal fun setSelectedGrant(state: MutableState<AdultApi.Grant?>, grant: AdultApi.Grant?) {
    state.value = grant
}

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun setToolsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Shows or hides the tool panel and keeps the choice for the next visit. */
private fun setTools(preferences: SharedPreferences, state: MutableState<Boolean>, value: Boolean) =
    setShowToolsSetting(preferences, state, value)

private fun setPicker(state: MutableState<Pair<List<AdultApi.File>, Int>?>, value: Pair<List<AdultApi.File>, Int>?) {
    state.value = value
}

private fun setLoadedAt(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** The handlers' form of [mutate]: one change, then the vault reloaded and stamped in [versionState]. */
private fun mutateVault(
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    context: Context,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    block: suspend () -> Unit,
) = mutate(scope, busyState, messageState, context, vaultState, versionState, block)

/** One grant of the list: its file's kind and title, the other party and the status; a tap selects it. */
@Composable
private fun GrantRow(
    grant: AdultApi.Grant,
    files: List<AdultApi.File>,
    selectedGrant: MutableState<AdultApi.Grant?>,
    folders: List<AdultApi.Folder>,
    previewFile: MutableState<AdultApi.File?>,
    confirmation: MutableState<Pair<*, *>?>,
    detailFile: MutableState<AdultApi.File?>,
    message: MutableState<String?>,
) {
    Card(Modifier.fillMaxWidth().clickable { setSelectedGrant(selectedGrant, grant) }) {
        Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
            FileTypeGlyph(if (grant.kind == "video") Glyph.Video else Glyph.Photo, loud = grant.kind == "video")
            Column(Modifier.weight(1f).padding(horizontal = S.md)) {
                Text(grant.title ?: files.firstOrNull { it.id == grant.fileId }?.title ?: stringResource(R.string.adult_fileTitle))
                Text(grant.handle, style = Txt.xs, color = C.muted)
            }
            SoftBadge(grant.status, if (grant.status == "accepted") BannerTone.Ok else BannerTone.Neutral)
        }
    }
}

/*
 * Provides the vault screen's building blocks: a loading spinner, small readers and writers over
 * Compose state holders, and a folder list shown in a bottom sheet. Every change goes through
 * mutate, which runs the given block on a coroutine scope, then reloads the vault and records when
 * it loaded, and puts any failure message into the error state. A busy flag is checked first, so
 * overlapping changes are not started. show sends a tapped file to the detail, video or
 * image-picker state based on its status and kind. The tools setting is written to both Compose
 * state and SharedPreferences.
 */
/**
 * Centers a progress spinner inside a full-width padded box.
 */
@Composable
internal fun LoadingVault() = Box(
    Modifier
        .fillMaxWidth()
        .padding(S.xl),
    contentAlignment = Alignment.Center,
) { CircularProgressIndicator(color = C.blue) }

internal fun setCurrentFile(state: MutableState<AdultApi.File?>, value: AdultApi.File?) {
    state.value = value
}

private fun currentFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

internal fun setPickedFile(state: MutableState<AdultApi.File?>, value: AdultApi.File?) {
    state.value = value
}

internal fun setGrant(state: MutableState<AdultApi.Grant?>, value: AdultApi.Grant?) {
    state.value = value
}

private fun currentGrant(state: MutableState<AdultApi.Grant?>): AdultApi.Grant? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readText(state: MutableState<String?>): String? = state.value

/**
 * The time is stamped only if AdultApi.vault returns without throwing. SystemClock.elapsedRealtime
 * is monotonic, so changes to the wall clock do not affect the stamp.
 */
private suspend fun loadVault(
    context: Context,
    vault: MutableState<AdultApi.Vault?>,
    loadedAt: MutableLongState,
) { setVault(vault, AdultApi.vault(context)); setLoadedAt(loadedAt, SystemClock.elapsedRealtime()) }

internal fun mutate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    vault: MutableState<AdultApi.Vault?>,
    loadedAt: MutableLongState,
    block: suspend () -> Unit,
) {
    // A call made while the flag reads true is dropped, not queued.
    if (isBusy(busy)) return
    scope.launch {
        setBusy(busy, true); setError(error, null)
        // The vault reloads only after block succeeds, so a failed change leaves the earlier vault
        // in place. Cancellation is rethrown so the coroutine ends as cancelled and is not
        // reported as an error.
        try { block(); loadVault(context, vault, loadedAt) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { setError(error, e.message) }
        finally { setBusy(busy, false) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderManager(
    folders: List<AdultApi.Folder>,
    onDismiss: () -> Unit,
    onRename: (AdultApi.Folder, String) -> Unit,
    onSelect: (AdultApi.Folder) -> Unit,
) {
    // Holds the folder whose rename dialog is open. Null means no dialog is shown.
    var selectedFolder by remember { mutableStateOf<AdultApi.Folder?>(null) }
    // Holds the folder whose removal waits for confirmation. Null means no dialog is shown.
    var removingFolder by remember { mutableStateOf<AdultApi.Folder?>(null) }
    // SecureFlagPolicy.SecureOn marks the sheet's window secure, so Android blocks screenshots of
    // it and hides it from screen recording.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        properties = ModalBottomSheetProperties(SecureFlagPolicy.SecureOn, true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.lg, vertical = S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xxs),
        ) {
            item(key = "title") { Text(stringResource(R.string.adult_folders), color = C.ink, style = Txt.h3, modifier = Modifier.padding(bottom = S.sm)) }
            // Keying rows by folder id lets animateItem animate moves and keeps each row's state
            // tied to its folder when the list changes.
            items(folders, key = AdultApi.Folder::id) { folder ->
                FolderRow(
                    folder = folder,
                    modifier = Modifier.animateItem(),
                    onClick = { removingFolder = folder },
                    onRenameRequest = { selectedFolder = folder },
                )
            }
        }
    }
    // The dialog is drawn outside the sheet whenever a rename is pending. Confirming clears the
    // selection before calling onRename, so the dialog closes before the rename runs.
    selectedFolder?.let { folder ->
        SecureNameDialog(stringResource(R.string.adult_folderName), folder.name, { selectedFolder = null }, { name ->
            selectedFolder = null
            onRename(folder, name)
        })
    }
    removingFolder?.let { folder ->
        AlertDialog(
            onDismissRequest = { removingFolder = null },
            confirmButton = {
                TextButton(onClick = {
                    removingFolder = null
                    onSelect(folder)
                }) { Text(stringResource(R.string.adult_removeFolder), color = C.danger) }
            },
            dismissButton = {
                TextButton(onClick = { removingFolder = null }) { Text(stringResource(R.string.adult_cancel)) }
            },
            title = { Text(folder.name) },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }
}

internal fun show(
    files: List<AdultApi.File>,
    detailFile: MutableState<AdultApi.File?>,
    videoFile: MutableState<AdultApi.File?>,
    picker: MutableState<Pair<List<AdultApi.File>, Int>?>,
    file: AdultApi.File,
) {
    when {
        // A trashed or hidden file always opens in detail, whatever its kind.
        file.trashedAt != null || file.hidden -> setDetailFile(detailFile, file)
        file.kind == "video" -> setVideoFile(videoFile, file)
        else -> {
            // Only images go to the picker, and the tapped file alone is used when there are none.
            // For example, with files [video, image A, image B], tapping B gives images [A, B] and
            // index 1.
            val images = files.filter { it.kind == "image" }.ifEmpty { listOf(file) }
            // When the tapped file is not among the images, indexOfFirst gives -1 and the picker
            // starts at the first image.
            val index = images.indexOfFirst { it.id == file.id }.coerceAtLeast(0)
            setPicker(picker, images to index)
        }
    }
}

/**
 * The in-memory flag is updated first so the UI reacts at once. apply() then writes the "tools"
 * key in the background.
 */
private fun setShowToolsSetting(preferences: SharedPreferences, flag: MutableState<Boolean>, value: Boolean) {
    setToolsFlag(flag, value)
    preferences.edit().putBoolean("tools", value).apply()
}

/*
 * Shows private media in Compose: a name-entry dialog and a full-screen swipeable viewer whose
 * pages each load one file's image through Coil. Both dialogs set the secure flag, which keeps
 * their windows out of screenshots and screen recordings. Each page first loads the file's
 * thumbUrl. On a load error, a counter goes up, an effect asks AdultApi.viewUrl for a fresh
 * address, and that address rebuilds the image request. AdultApi.cacheScope is part of every state
 * key and memory cache key, so when it changes, per-file state and cached bitmaps are dropped.
 */
/** Текстовый ввод имени. */
@Composable
private fun SecureNameDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without keys, so edits survive recomposition and initialName is read only when
    // the dialog first enters composition.
    val name = remember { mutableStateOf(initialName) }
    // Confirm stays disabled while the text is empty or only whitespace, and the callback receives
    // the text as typed, untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Txt.h3) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.value) },
                enabled = name.value.isNotBlank(),
                content = { Text(stringResource(android.R.string.ok)) },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text(stringResource(R.string.adult_cancel)) })
        },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}

/**
 * Full-screen black dialog that pages through list, with a close button at the top left and a page
 * counter near the bottom.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PrivateImageViewer(
    list: List<AdultApi.File>,
    initialPage: Int,
    onDismiss: () -> Unit,
) {
    // Clamps the start page into the list. With 3 files, a request for page 7 opens page 2. An
    // empty list gives 0, because lastIndex -1 is raised to 0 before it is used as the upper
    // bound.
    val state = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (list.lastIndex).coerceAtLeast(0)),
        pageCount = { list.size },
    )
    // Сброс зума при смене страницы, чтобы пейджер снова листался.
    var zoomed by remember { mutableStateOf(false) }
    LaunchedEffect(state.currentPage) { zoomed = false }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Swiping is off while zoomed is true, so paging does not compete with a zoomed image.
            HorizontalPager(
                state = state,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed,
            ) { page ->
                PrivateThumb(list[page], Modifier.fillMaxSize())
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .padding(8.dp)
                    .background(Color(0x66000000), CircleShape)
                    .align(Alignment.TopStart),
            ) { Icon(Icons.Outlined.Close, null, tint = Color.White) }
            // currentPage is zero-based, so the first of 5 files reads "1 / 5".
            Text(
                "${state.currentPage + 1} / ${list.size}",
                style = Txt.body,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 64.dp)
                    .background(Color(0x66000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun PrivateThumb(file: AdultApi.File, modifier: Modifier) {
    val context = LocalContext.current
    // область кэша входит в ключи: при её смене состояние и картинка сбрасываются
    val session = AdultApi.cacheScope
    // Also keyed on thumbUrl, so a new thumbUrl from the list replaces any address fetched on an
    // earlier retry.
    val url = remember(file.id, session, file.thumbUrl) {
        mutableStateOf(file.thumbUrl)
    }
    // Retry counter, reset to 0 when the file or the cache scope changes.
    val attempt = remember(file.id, session) { mutableIntStateOf(0) }
    // при повторной попытке берём у сервера свежий адрес просмотра
    LaunchedEffect(attempt.intValue) {
        // Attempt 0 is the first load and uses thumbUrl unchanged. Only attempts from 1 upward
        // fetch an address from the server.
        if (attempt.intValue <= 0) return@LaunchedEffect
        try {
            // Videos, and files whose thumbUrl has v=thumb, ask for "thumb", and everything else
            // asks for "orig". For example, ...?v=thumb gives "thumb" and ...?v=full gives "orig".
            val size = if (file.kind == "video" || file.thumbUrl?.let {
                    Uri.parse(it).getQueryParameter("v")
                } == "thumb") "thumb" else "orig"
            url.value = AdultApi.viewUrl(context, file.id, size)
        } catch (e: CancellationException) {
            // Cancellation is passed on, so the effect ends when attempt changes again or the
            // thumb leaves composition.
            throw e
        } catch (e: Exception) {
            // остаётся прежний адрес
        }
    }
    // The memory key holds the scope and file id but not the URL, so a refreshed address for the
    // same file maps to the same entry. Disk caching is disabled, so Coil writes nothing to
    // storage.
    val request = remember(url.value, session) {
        ImageRequest.Builder(context)
            .data(url.value)
            .memoryCacheKey("adult-thumb:$session:${file.id}")
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }
    // The first error raises attempt, which restarts the effect above. A fetched address changes url,
    // which rebuilds the request and reloads the image.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        // ошибка загрузки → новая попытка с адресом от сервера
        onState = { if (it is AsyncImagePainter.State.Error && attempt.intValue == 0) attempt.intValue += 1 },
        contentScale = ContentScale.Crop,
    )
}

/*
 * Provides vault UI helpers: an empty-state message, a touch modifier that counts a stationary
 * press as activity for the idle lock, and a purge of private images from Coil's memory cache. The
 * modifier reads raw pointer events before descendants do, and leaves them to them. The purge
 * silently does nothing if anything fails.
 */
/**
 * Shows the localized empty-vault text, centered across the full width.
 */
@Composable
private fun VaultEmpty() {
    Box(Modifier.fillMaxWidth().padding(S.xl), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.adult_empty), color = C.muted, style = Txt.sm)
    }
}

// Watches presses on the initial pass: a press released without moving far counts as
// activity (AdultIdle); every event passes on to the content untouched.
fun Modifier.adultTouch(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The initial pass lets this loop consume a release before descendant handlers see it.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            if (e.changes.any { it.pressed }) {
                val s = e.changes.first { it.pressed }.position
                var still = true
                while (true) {
                    val n = awaitPointerEvent(PointerEventPass.Initial)
                    // After the press, only the first change is tracked, so stillness is judged by
                    // that pointer alone.
                    val ch = n.changes.first()
                    if (ch.pressed) {
                        // Once the pointer strays more than 18 pixels from the press point, the
                        // gesture stays non-still until release.
                        if ((ch.position - s).getDistance() > 18f) still = false
                    } else {
                        if (still) AdultIdle.touch()
                        break
                    }
                }
            }
        }
    }
}

/** Drops private vault images (keys starting with "adult-" or original-image keys)
 *  from Coil's memory cache (its strong and weak entries). Any failure is ignored. */
internal fun forgetPrivateImages(context: Context) {
    runCatching {
        val mem = Coil.imageLoader(context).memoryCache
            ?: return
        // Matches keys made of "original:", any text, a 36-character hex-and-hyphen id, then a
        // trailing number.
        val orig = Pattern.compile("^original:.*:[0-9a-f-]{36}:\\d+$")
        // The cache's keys cover both its strong and weak entries, so a key found in either is
        // removed from both.
        val keys = mem.keys.filter {
            it.key.startsWith("adult-") || orig.matcher(it.key).matches()
        }
        keys.forEach { mem.remove(it) }
    }
}
