/*
 * Shows the private vault screen: the user's own, incoming, outgoing and trashed files, with
 * filters, folder navigation and dialogs that act on items. Data comes from AdultApi.vault into
 * one state value, either once on entry and on refresh or by a polling loop, unless a fixed
 * snapshot is passed in. Every change goes through act, which runs one server call, reloads the
 * vault and shows any failure in a banner. Derived lists such as shown, active and pendingIncoming
 * are rebuilt from that state on each composition. Nullable state fields such as renaming or
 * sharing each hold the target of one open dialog or sheet.
 */
package app.renvatia.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.ApiClient
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.Segmented
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
        vault = AdultApi.vault(ctx, false)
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
            TransferTray(adult = true)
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
                                    IconButton(onClick = { act { AdultApi.accept(ctx, grant.id) } }, enabled = !refreshing) {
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
                onClick = { act { AdultApi.meta(ctx, file.encId, favorite = !file.favorite) } },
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
            TextButton(onClick = { zoomable = null; removing = file }) {
                Text(stringResource(R.string.adult_removeFile), color = C.danger)
            }
        }
    }
    if (creatingFolder) {
        NameDialog(stringResource(R.string.adult_newFolder), "", { creatingFolder = false }) { name ->
            creatingFolder = false
            act { AdultApi.folderAdd(ctx, name) }
        }
    }
    renaming?.let { file ->
        NameDialog(stringResource(R.string.adult_fileTitle), file.title, { renaming = null }) { name ->
            renaming = null
            act { AdultApi.meta(ctx, file.encId, title = name) }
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
                            // moving replaces the file's folder entry with the new one
                            val keep = file.folders.filter { !it.startsWith("adult_folder:") }
                            AdultApi.meta(ctx, file.encId, folders = keep + target.id)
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
            { id, name -> act { AdultApi.folderRename(ctx, id, name) } },
            { id -> act { AdultApi.folderRemove(ctx, id) } },
        )
    }
    sharing?.let { file ->
        AdultShareDialog(file, { sharing = null }) { handle ->
            sharing = null
            // Shares the file with the handle the dialog returns. The new grant appears under
            // Outgoing after the reload.
            act { AdultApi.grant(ctx, file.encId, handle) }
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
                    act { AdultApi.remove(ctx, file.encId) }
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
                    act { AdultApi.revoke(ctx, g.id) }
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
    // Plays the file by its encId inside the video layer. Dismissing the layer clears
    // videoPlaying, which removes the player.
    videoPlaying?.let { file ->
        AdultVideoLayer({ videoPlaying = null }) {
            StreamPlayer(file.encId)
        }
    }
}
