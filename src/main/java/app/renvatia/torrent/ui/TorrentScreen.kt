/*
 * The torrent screen (Play › movie tab › torrent): the library column with its filter chips, the
 * chosen torrent's details with its file rows, the add panel (magnet or link) and the in-app
 * browser for .torrent files, the keep and delete dialogs, and the player for a downloaded file.
 * The pieces share caller-owned states: the chosen torrent, the playing file, the keep choice and
 * the delete target (a torrent hash with file indexes; removeTorrent set means the whole torrent).
 */
package app.renvatia.torrent.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.data.UploadDatabase
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.ActiveMediaFiles
import app.renvatia.player.VideoSource
import app.renvatia.torrent.TorrentEngine
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentFilter
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentService
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ink
import app.renvatia.ui.RenvaTiaVideo
import app.renvatia.ui.S
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.chunky
import app.renvatia.work.TorrentLibrary
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One button of a torrent action row (see TorrentButton). */
data class TorrentAction(
    val label: String,
    val icon: ImageVector?,
    val primary: Boolean = false,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)

/** A keep in progress: the torrent and whether the local copies go once uploaded. */
data class TorrentBatch(val hash: String, val removeLocal: Boolean)

/** One file of a keep in progress. */
data class TorrentBatchFile(val index: Int, val done: Boolean = false)

/**
 * Everything the screen shares is created here and handed down as MutableState, so a child changes
 * the screen by writing one of these states. A non-null player draws only the player. Otherwise
 * the header, banner, add panel and the two columns are drawn, and the keep, delete and licenses
 * dialogs follow, driven by saveChoice, delete and licenses.
 */
@Composable
fun TorrentScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Without a user id the function returns before any state is remembered, so nothing at all is
     * drawn.
     */
    val owner = RenvaTiaAuth.userId(ctx) ?: return
    val list by TorrentEngine.items.collectAsState()
    /**
     * Keyed on owner, so the jobs flow is rebuilt only when the user changes. Until its first
     * emission the list is empty, which makes uploaded start at 0.
     */
    val uploads by remember(owner) { UploadDatabase.get(ctx).jobs().all(owner) }.collectAsState(emptyList())
    val filter = remember { mutableStateOf(TorrentFilter.ALL) }
    /**
     * The details column looks up the snapshot whose record.hash equals this value; null, or a
     * hash no longer in the list, shows no torrent.
     */
    val selectedHash = remember { mutableStateOf<String?>(null) }
    val playerFile = remember { mutableStateOf<TorrentFile?>(null) }
    val finished = remember { mutableStateOf(false) }
    /**
     * A torrent hash and file index. Any non-null value switches the whole screen to the player,
     * so writing it is how a file gets opened.
     */
    val player = remember { mutableStateOf<Pair<String, Int>?>(null) }
    /**
     * Counts the work blocks still running. Two launches give 2, and working stays true until both
     * have finished.
     */
    val workingCount = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val add = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf("") }
    val licenses = remember { mutableStateOf(false) }
    val batch = remember { mutableStateOf(false) }
    val batchFiles = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val removeTorrent = remember { mutableStateOf(false) }
    /**
     * The pending delete as a hash and file indexes. removeTorrent decides at confirm time whether
     * the whole torrent goes or only these files.
     */
    val delete = remember { mutableStateOf<Pair<String, Set<Int>>?>(null) }
    /**
     * A non-null pair opens KeepDialog for these indexes of that torrent.
     */
    val saveChoice = remember { mutableStateOf<Pair<String, Set<Int>>?>(null) }
    val working = workingCount.intValue > 0
    /**
     * An open failure shows its message in the banner. A failure with a null message writes null,
     * so no banner appears.
     */
    LaunchedEffect(owner) { runCatching { TorrentEngine.open(ctx) }.onFailure { error.value = it.message } }
    // Each finished upload may complete a keep, whose local copies then go.
    val uploaded = uploads.count { it.state == "done" }
    /**
     * Keyed on the number of done uploads, so reconciling runs again whenever that count changes,
     * including when it goes down.
     */
    LaunchedEffect(owner, uploaded) { TorrentLibrary.reconcileQuietly(ctx, owner) }
    /**
     * The Unit key starts the collection once for this composition. Each engine error replaces
     * whatever the banner shows.
     */
    LaunchedEffect(Unit) { TorrentEngine.errors.collect { error.value = it } }
    val browser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra("torrent")
        // A cancelled browser, or a result without the "torrent" extra, is ignored.
        if (result.resultCode == Activity.RESULT_OK && path != null) {
            // The added torrent becomes the selection, so its details open as soon as the add
            // finishes.
            work(scope, workingCount, error) { selectedHash.value = addTorrentFile(ctx, owner, File(path)) }
        }
    }

    val playing = player.value
    /**
     * The early return skips Screen and every dialog below, so a keep choice made from the player
     * only shows once the player is closed.
     */
    if (playing != null) {
        TorrentPlayer(playing, list, scope, ctx, owner, playerFile, finished, player, workingCount, error, saveChoice, removeTorrent, delete)
        return
    }
    Screen(
        title = stringResource(R.string.mobile_torrentTitle),
        onBack = onBack,
        headerTrailing = {
            TorrentHeaderAddButton(add)
            HeaderIconBtn(Ink.search, { browser.launch(TorrentBrowserActivity.intent(ctx, owner)) },
                contentDescription = stringResource(R.string.mobile_torrentBrowser))
        },
    ) {
        // Engine codes go through errorText; any other message is shown as it is.
        error.value?.let { Text(errorText(it), Modifier.padding(S.sm), color = C.red, style = Txt.sm) }
        if (add.value) {
            TorrentAddPanel({
                // The text is captured and the field cleared before the work starts, so the field
                // empties at once and addLink still gets the typed text.
                val text = link.value
                link.value = ""
                work(scope, workingCount, error) { selectedHash.value = addLink(ctx, owner, text) }
            }, link, add, licenses)
        }
        // The two weights split the row 1 : 1.4, so the library gets about 42% of the width and
        // the details about 58%.
        Row(Modifier.weight(1f)) {
            Column(Modifier.weight(1f)) {
                with(TorrentLibraryColumn(list, scope, ctx, owner, working, filter, selectedHash, playerFile, finished, player, workingCount, error)) { invoke() }
            }
            // The details get null when nothing is selected or the selected torrent has left the
            // list. The empty onTransfers means the keep path that would show transfers does
            // nothing here.
            Column(
                Modifier.weight(1.4f),
                content = TorrentDetailsContent(
                    list.firstOrNull { it.record.hash == selectedHash.value }, scope, ctx, owner, batch, working, batchFiles,
                    uploads, {}, workingCount, error, removeTorrent, delete, saveChoice, playerFile, finished, player,
                ),
            )
        }
    }
    /**
     * If the torrent has left the list, no dialog is drawn and saveChoice keeps its value.
     */
    saveChoice.value?.let { (hash, chosen) ->
        val item = list.firstOrNull { it.record.hash == hash }
        if (item != null) KeepDialog(item, chosen, scope, ctx, owner, saveChoice, workingCount, error)
    }
    /**
     * The dialog text depends on removeTorrent: removal of the torrent, or plain delete for files.
     */
    delete.value?.let { (hash, indexes) ->
        AlertDialog(
            onDismissRequest = { delete.value = null },
            text = { Text(stringResource(if (removeTorrent.value) R.string.mobile_playRemove else R.string.common_delete)) },
            dismissButton = { TextButton({ delete.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            confirmButton = {
                TextButton({
                    // removeTorrent is read before it is reset two lines down, because the work
                    // block runs later and would otherwise always see false.
                    val whole = removeTorrent.value
                    delete.value = null
                    removeTorrent.value = false
                    work(scope, workingCount, error) {
                        if (whole) {
                            TorrentEngine.remove(hash)
                            // The selection is cleared so the details column doesn't keep pointing
                            // at a removed torrent.
                            if (selectedHash.value == hash) selectedHash.value = null
                        } else {
                            // Only the listed indexes go, and TorrentLibrary::inUse is handed to
                            // the engine as a function reference.
                            TorrentEngine.deleteFiles(owner, hash, indexes, TorrentLibrary::inUse)
                        }
                    }
                }, Modifier.testTag("torrent-delete-confirm")) { Text(stringResource(R.string.common_delete)) }
            },
        )
    }
    /**
     * A plain notice with a single button that closes it.
     */
    if (licenses.value) {
        AlertDialog(
            onDismissRequest = { licenses.value = false },
            text = { Text("libtorrent4j, libtorrent: MIT / BSD") },
            confirmButton = { TextButton({ licenses.value = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/** The message for an engine error code; other text is shown as it is. */
@Composable
private fun errorText(code: String): String = when (code) {
    "torrent_wifi" -> stringResource(R.string.mobile_torrentWifi)
    "torrent_space" -> stringResource(R.string.mobile_torrentSpace)
    "torrent_magnet", "torrent_invalid", "torrent_select" -> stringResource(R.string.mobile_torrentInvalid)
    else -> code
}

/** Runs [block] counted in [workingCount]; a failure's message lands in [error]. */
internal fun work(scope: CoroutineScope, workingCount: MutableIntState, error: MutableState<String?>, block: suspend () -> Unit) {
    // The count rises and the old error is cleared synchronously, before the launch, so working is
    // already true in the frame of the click.
    workingCount.intValue++
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // A failure with no message still shows the generic "torrent_error" code.
            error.value = e.message ?: "torrent_error"
        } finally {
            // The decrement runs on success and on failure alike, so every increment above is
            // matched once.
            workingCount.intValue--
        }
    }
}

/** A magnet is added as it is; a link to a .torrent is fetched first. */
private suspend fun addLink(ctx: Context, owner: String, text: String): String {
    val trimmed = text.trim()
    // A magnet goes straight to the engine, and the service starts only after the add returns.
    if (trimmed.startsWith("magnet:")) return TorrentEngine.addMagnet(trimmed).also { TorrentService.start(ctx) }
    val url = TorrentBrowserActivity.validWebUrl(trimmed) ?: throw IllegalArgumentException("torrent_invalid")
    // The download runs on the IO dispatcher, so the blocking execute call stays off the main
    // thread.
    val bytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { r ->
            require(r.isSuccessful) { "torrent_invalid" }
            val body = r.body ?: throw IllegalArgumentException("torrent_invalid")
            // The limit is 16 × 1024 × 1024 = 16777216 bytes. OkHttp reports -1 for an unknown
            // length, and -1 passes this check.
            require(body.contentLength() <= 16L * 1024 * 1024) { "torrent_invalid" }
            body.bytes()
        }
    }
    // A fresh temp file in the cache directory holds the bytes so they can take the same path as a
    // browser download.
    val file = File.createTempFile("link", ".torrent", ctx.cacheDir)
    try {
        file.writeBytes(bytes)
        return addTorrentFile(ctx, owner, file)
    } finally {
        // The delete also runs when parsing throws, so a bad download leaves no temp file behind.
        file.delete()
    }
}

/**
 * A .torrent file joins the engine as a magnet of its info hash and name, with the file kept as the
 * torrent's stored metadata (.source.torrent in its directory), so no peer needs to send it.
 */
private suspend fun addTorrentFile(ctx: Context, owner: String, file: File): String {
    // Any parse failure becomes the "torrent_invalid" code, which errorText shows as the
    // invalid-torrent message.
    val info = runCatching { org.libtorrent4j.TorrentInfo(file) }.getOrNull() ?: throw IllegalArgumentException("torrent_invalid")
    // Lower-case hex keeps the directory name and the magnet identical for every add of the same
    // torrent.
    val hash = info.infoHash().toHex().lowercase()
    // The directory is owner/hash below filesDir/torrent and is created if missing; the engine can
    // then find .source.torrent there.
    val root = File(ctx.filesDir, "torrent/${TorrentFiles.ownerKey(owner)}/${TorrentFiles.safeHash(hash)}").apply { mkdirs() }
    // overwrite = true lets the same torrent be added again and replaces the stored metadata file.
    file.copyTo(File(root, ".source.torrent"), overwrite = true)
    // The input file is removed once copied, whether it came from the browser inbox or from
    // addLink's temp file.
    file.delete()
    // The name is URI-encoded, so a name "My Film" becomes dn=My%20Film. The returned hash is what
    // the caller selects.
    return TorrentEngine.add("magnet:?xt=urn:btih:$hash&dn=${Uri.encode(info.name())}".toByteArray()).also { TorrentService.start(ctx) }
}

/** Size in B, KB, MB or GB, one decimal from KB on. */
internal fun bytes(n: Number): String {
    // Each branch compares the double, so fractional input is placed correctly. The output uses
    // the default locale, so the decimal separator can be a comma.
    val v = n.toDouble()
    return when {
        // Below 1024 the count is whole bytes: 1023 gives "1023 B".
        v < 1024 -> "${n.toLong()} B"
        // 1536 gives "1.5 KB", and 1048575 gives "1024.0 KB" because of rounding.
        v < 1024 * 1024 -> "%.1f KB".format(v / 1024)
        // 5 × 1024 × 1024 gives "5.0 MB"; from 1024³ on the value is shown in GB.
        v < 1024.0 * 1024 * 1024 -> "%.1f MB".format(v / 1024 / 1024)
        else -> "%.1f GB".format(v / 1024 / 1024 / 1024)
    }
}

/** The record state as shown. */
@Composable
internal fun String.state(): String = when (this) {
    "downloading", "metadata" -> stringResource(R.string.mobile_torrentDownloading)
    "complete" -> stringResource(R.string.mobile_torrentFinished)
    "paused" -> stringResource(R.string.mobile_torrentPause)
    "select" -> stringResource(R.string.mobile_torrentSelectAll)
    "error" -> stringResource(R.string.common_error)
    else -> this
}

/** A torrent of the library column: name, state and progress; a tap shows its details. */
@Composable
internal fun TorrentLibraryItem(
    item: TorrentSnapshot,
    selectedHash: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    working: Boolean,
    playerFile: MutableState<TorrentFile?>,
    finished: MutableState<Boolean>,
    player: MutableState<Pair<String, Int>?>,
    workingCount: MutableIntState,
    error: MutableState<String?>,
) {
    // The chosen row gets the pressed surface, so the selection stays visible in the list.
    val chosen = selectedHash.value == item.record.hash
    Column(
        Modifier.fillMaxWidth().chunky(surface = if (chosen) C.press else C.surface).clickable { selectedHash.value = item.record.hash }
            .padding(S.sm),
    ) {
        // A torrent with a blank name, for example while its metadata is still missing, shows its
        // hash instead.
        Text(item.record.name.ifBlank { item.record.hash }, color = C.ink, style = Txt.sm, maxLines = 2)
        // Progress is clamped to 0..1 and truncated, so 0.456 shows 45% and a stray 1.2 shows
        // 100%.
        Text("${item.record.state.state()} · ${(item.progress.coerceIn(0f, 1f) * 100).toInt()}%", color = C.muted, style = Txt.xs)
    }
}

/** Start, pause or stop the torrent, choose its files again, pick files for a batch, remove it. */
@Composable
internal fun TorrentActions(
    selectionMode: MutableState<Boolean>,
    active: Boolean,
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    item: TorrentSnapshot,
    working: Boolean,
    batch: MutableState<Boolean>,
    batchFiles: MutableState<Set<Int>>,
    workingCount: MutableIntState,
    error: MutableState<String?>,
    removeTorrent: MutableState<Boolean>,
    delete: MutableState<Pair<String, Set<Int>>?>,
) {
    // The hash and state are read once per composition, and each click lambda captures these
    // values.
    val hash = item.record.hash
    val state = item.record.state
    TorrentListControls(
        TorrentAction(stringResource(R.string.mobile_torrentContinue), Ink.play, enabled = !working && !active && state != "select") {
            work(scope, workingCount, error) { TorrentEngine.resume(hash); TorrentService.start(ctx) }
        },
        TorrentAction(stringResource(R.string.mobile_torrentPause), Ink.pause, enabled = !working && active) {
            work(scope, workingCount, error) { TorrentEngine.stop(hash) }
        },
        TorrentAction(stringResource(R.string.mobile_playRemove), Ink.delete, danger = true, enabled = !working) {
            // removeTorrent is set together with an empty index set, which makes the confirm
            // dialog remove the whole torrent.
            removeTorrent.value = true
            delete.value = hash to emptySet()
        },
    )
    TorrentActionGrid(
        listOf(
            TorrentAction(stringResource(R.string.mobile_torrentSelectAll), Ink.check, enabled = state == "select" || state == "paused") {
                selectionMode.value = !selectionMode.value
            },
            TorrentAction(stringResource(R.string.mobile_torrentKeep), Ink.upload, primary = batch.value) {
                // Each toggle also empties batchFiles, so a batch always starts with no files
                // ticked.
                batch.value = !batch.value
                batchFiles.value = emptySet()
            },
        ),
    )
}

/** Seeding on or off (seven days at most). */
@Composable
internal fun TorrentSeed(
    item: TorrentSnapshot,
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    workingCount: MutableIntState,
    error: MutableState<String?>,
) {
    // Every flip runs as counted work, and the service is started only when seeding is turned on.
    TorrentSwitchRow(stringResource(R.string.mobile_torrentSeed), item.record.seeding, { on ->
        work(scope, workingCount, error) {
            TorrentEngine.seeding(item.record.hash, on)
            if (on) TorrentService.start(ctx)
        }
    })
}

/** Starts the download of the chosen files. */
@Composable
internal fun TorrentStart(
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    item: TorrentSnapshot,
    select: MutableState<Set<Int>>,
    workingCount: MutableIntState,
    error: MutableState<String?>,
) {
    TorrentActionGrid(
        listOf(
            TorrentAction(
                stringResource(R.string.mobile_playDownload), Ink.play, primary = true,
                enabled = select.value.isNotEmpty() && workingCount.intValue == 0,
            ) {
                work(scope, workingCount, error) {
                    // A paused torrent is resumed before its files are chosen; resume, select and
                    // the service start happen in that order.
                    if (item.record.state == "paused") TorrentEngine.resume(item.record.hash)
                    TorrentEngine.select(item.record.hash, select.value)
                    TorrentService.start(ctx)
                }
            },
        ),
    )
}

/** A file's box in batch mode. */
@Composable
internal fun BatchFileActions(f: TorrentFile, batchFiles: MutableState<Set<Int>>) {
    // The indexes form a set, so ticking a box twice cannot add a file twice.
    Checkbox(f.index in batchFiles.value, { on -> batchFiles.value = if (on) batchFiles.value + f.index else batchFiles.value - f.index })
}

/** A file's box while choosing what to download. */
@Composable
internal fun FileChoice(f: TorrentFile, chosen: MutableState<Set<Int>>) {
    // The test tag carries the file index, so each box can be found on its own.
    Checkbox(
        f.index in chosen.value,
        { on -> chosen.value = if (on) chosen.value + f.index else chosen.value - f.index },
        Modifier.testTag("torrent-choose-${f.index}"),
    )
}

/** A file's action row: play or continue, keep, delete. */
@Composable
internal fun FileMenu(
    ctx: Context, owner: String, item: TorrentSnapshot, f: TorrentFile, uploads: List<app.renvatia.data.UploadJob>,
    media: Boolean, watch: app.renvatia.torrent.TorrentWatch, working: Boolean, scope: CoroutineScope, onTransfers: () -> Unit,
    playerFile: MutableState<TorrentFile?>, finished: MutableState<Boolean>, player: MutableState<Pair<String, Int>?>,
    workingCount: MutableIntState, error: MutableState<String?>, saveChoice: MutableState<Pair<String, Set<Int>>?>,
    removeTorrent: MutableState<Boolean>, delete: MutableState<Pair<String, Set<Int>>?>,
) = TorrentActionsSlot(
    ctx, owner, item, f, uploads, media, watch, working, scope, onTransfers, playerFile, finished, player,
    workingCount, error, saveChoice, removeTorrent, delete,
)()

/** A file whose local copy goes once its upload is done: the pending notice with cancel. */
@Composable
internal fun PlanActions(
    scope: CoroutineScope, ctx: Context, owner: String, item: TorrentSnapshot, f: TorrentFile,
    workingCount: MutableIntState, error: MutableState<String?>,
) = RemovePendingRow(scope, ctx, owner, item, f, workingCount, error)()

/**
 * Opens the player on file f of item. finished is reset so the end actions stay hidden until the
 * new file ends.
 */
internal fun openTorrentFile(
    item: TorrentSnapshot, f: TorrentFile, ctx: Context, owner: String, playerFile: MutableState<TorrentFile?>,
    finished: MutableState<Boolean>, player: MutableState<Pair<String, Int>?>, scope: CoroutineScope,
    workingCount: MutableIntState, error: MutableState<String?>,
) {
    finished.value = false
    playerFile.value = f
    // player is written last; this write is what switches TorrentScreen to the player.
    player.value = item.record.hash to f.index
}

/** Keep: a queued upload shows the transfers; otherwise the keep dialog opens for the file. */
internal fun queueUpload(
    up: app.renvatia.data.UploadJob?, onTransfers: () -> Unit, item: TorrentSnapshot, f: TorrentFile,
    saveChoice: MutableState<Pair<String, Set<Int>>?>,
) {
    // A job in any state other than "failed" or "paused" (a "done" one included) shows the
    // transfers. No job, or a failed or paused one, opens the keep dialog for this single file.
    if (up != null && up.state !in setOf("failed", "paused")) onTransfers() else saveChoice.value = item.record.hash to setOf(f.index)
}

/** Arms deletion of the file with its subtitles. */
internal fun deleteTorrentFile(
    item: TorrentSnapshot, f: TorrentFile, removeTorrent: MutableState<Boolean>, delete: MutableState<Pair<String, Set<Int>>?>,
) {
    // removeTorrent is reset so the confirm dialog deletes only these files, never the whole
    // torrent.
    removeTorrent.value = false
    // companions expands the one index into a set of indexes that goes with the file.
    delete.value = item.record.hash to TorrentLibraryState.companions(item.files, setOf(f.index))
}

/** Keeps the local copy after all: the file's keep plan is dropped. */
internal fun cancelRemovePending(
    owner: String, item: TorrentSnapshot, f: TorrentFile, scope: CoroutineScope, ctx: Context,
    workingCount: MutableIntState, error: MutableState<String?>,
) = work(scope, workingCount, error) { TorrentEngine.keepPlan(owner, item.record.hash, f.index, null) }

/** Opens video [at] of [videos] in the player. */
internal fun next(
    current: Pair<String, Int>, videos: List<TorrentFile>, ctx: Context, owner: String,
    playerFile: MutableState<TorrentFile?>, finished: MutableState<Boolean>, player: MutableState<Pair<String, Int>?>,
    scope: CoroutineScope, workingCount: MutableIntState, error: MutableState<String?>, at: Int,
) {
    // An index outside videos leaves the player as it is.
    val f = videos.getOrNull(at) ?: return
    finished.value = false
    playerFile.value = f
    // The hash stays and only the index changes, so the player moves within the same torrent.
    player.value = current.first to f.index
}

/** Uploads the chosen files to the library, one after another; with [removeLocal] the local copies go once uploaded. */
internal fun prepare(
    videos: List<TorrentFile>, saveChoice: MutableState<Pair<String, Set<Int>>?>, target: Pair<Boolean, String>,
    named: String, ctx: Context, owner: String, batchFiles: MutableState<List<TorrentBatchFile>>,
    batch: MutableState<TorrentBatch?>, scope: CoroutineScope, workingCount: MutableIntState,
    error: MutableState<String?>, matches: MutableState<Boolean>, removeAfter: MutableState<Boolean>, removeLocal: Boolean,
) {
    // Without a pending choice there is nothing to keep and nothing changes.
    val hash = saveChoice.value?.first ?: return
    // Clearing the choice closes the keep dialog before the uploads begin.
    saveChoice.value = null
    removeAfter.value = removeLocal
    batch.value = TorrentBatch(hash, removeLocal)
    // Every file starts as not done, in the order of videos.
    batchFiles.value = videos.map { TorrentBatchFile(it.index) }
    work(scope, workingCount, error) {
        try {
            for (f in videos) {
                // A custom name goes only with a single file and a non-blank text. The folder goes
                // only when matches and target.first are both true; KeepDialog passes false to "",
                // so there it is always null.
                TorrentLibrary.save(
                    ctx, owner, hash, f.index, removeLocal, named.takeIf { videos.size == 1 && it.isNotBlank() },
                    target.second.takeIf { matches.value && target.first },
                )
                // Marks just the file whose save returned, so the list shows how far the batch has
                // got.
                batchFiles.value = batchFiles.value.map { if (it.index == f.index) it.copy(done = true) else it }
            }
        } finally {
            // batch is cleared even when a save throws, and the remaining files are then skipped.
            batch.value = null
        }
    }
}

/** The keep dialog: a name for a single file, then keep and remove here, or keep a copy. */
@Composable
private fun KeepDialog(
    item: TorrentSnapshot, chosen: Set<Int>, scope: CoroutineScope, ctx: Context, owner: String,
    saveChoice: MutableState<Pair<String, Set<Int>>?>, workingCount: MutableIntState, error: MutableState<String?>,
) {
    // Only chosen video or audio files that aren't deleted take part; every other index in chosen
    // is dropped.
    val videos = item.files.filter { it.index in chosen && (it.video || it.audio) && !it.deleted }
    val single = videos.singleOrNull()
    // The suggested name is the file name without folder and extension: "Show/Ep 01.mkv" gives "Ep
    // 01". With more than one file it is empty.
    val original = single?.path?.substringAfterLast('/')?.substringBeforeLast('.').orEmpty()
    // Keyed on the hash and the chosen set, so the name resets when a different keep opens.
    val fileName = remember(item.record.hash, chosen) { mutableStateOf(original) }
    val batchFiles = remember { mutableStateOf<List<TorrentBatchFile>>(emptyList()) }
    val batch = remember { mutableStateOf<TorrentBatch?>(null) }
    val matches = remember { mutableStateOf(false) }
    val removeAfter = remember { mutableStateOf(false) }
    // Dismissing clears saveChoice, which removes the dialog from TorrentScreen.
    AlertDialog(
        onDismissRequest = { saveChoice.value = null },
        text = { KeepDialogBody(single, fileName, single?.extension.orEmpty(), original)() },
        confirmButton = {
            KeepDialogButtons(
                workingCount.intValue > 0, single, fileName.value, videos, scope, ctx, owner, batchFiles, batch,
                false to "", fileName.value, matches, removeAfter, saveChoice, workingCount, error,
            )()
        },
    )
}

/** The player for a downloaded file, with its watch progress saved, and the next, keep and delete actions at the end. */
@Composable
private fun TorrentPlayer(
    current: Pair<String, Int>, list: List<TorrentSnapshot>, scope: CoroutineScope, ctx: Context, owner: String,
    playerFile: MutableState<TorrentFile?>, finished: MutableState<Boolean>, player: MutableState<Pair<String, Int>?>,
    workingCount: MutableIntState, error: MutableState<String?>, save: MutableState<Pair<String, Set<Int>>?>,
    removeTorrent: MutableState<Boolean>, delete: MutableState<Pair<String, Set<Int>>?>,
) {
    val (hash, index) = current
    val item = list.firstOrNull { it.record.hash == hash }
    // Keyed on hash and index, so a NEXT or another open loads the new file.
    val file by produceState<File?>(null, hash, index) {
        value = runCatching { checkNotNull(TorrentEngine.file(hash, index)) { "torrent_error" } }.onFailure {
            // Cancellation is rethrown so that leaving the player is not shown as an error.
            if (it is kotlinx.coroutines.CancellationException) throw it
            error.value = it.message ?: "torrent_error"
            // A missing file drops back to the screen, because player and playerFile are cleared
            // together.
            player.value = null
            playerFile.value = null
        }.getOrNull()
    }
    val local = item?.files?.firstOrNull { it.index == index }
    // NEXT walks the ready video and audio files in the order item.files lists them.
    val videos = item?.files.orEmpty().filter { (it.video || it.audio) && it.ready }
    Box(Modifier.fillMaxSize()) {
        val f = file
        if (f != null && item != null) {
            val uri = Uri.fromFile(f).toString()
            // acquire and release come in pairs per uri; a new uri releases the old one first.
            DisposableEffect(uri) {
                ActiveMediaFiles.acquire(uri)
                onDispose { ActiveMediaFiles.release(uri) }
            }
            // The stored position lets playback resume where it last stopped.
            val watch = TorrentLibraryState.watch(item.record, index)
            RenvaTiaVideo(
                VideoSource("torrent:${TorrentFiles.ownerKey(owner)}:$hash:$index", uri, f.name, watch.positionMs),
                Modifier.fillMaxSize(),
                onBack = { player.value = null; playerFile.value = null },
                onProgress = { pos, dur -> scope.launch { runCatching { TorrentEngine.watch(hash, item.record.name, index, pos, dur) } } },
                onEnded = { finished.value = true },
            )
        }
        // The end actions appear only after playback ends and while the torrent is still listed.
        if (finished.value && item != null) {
            Box(Modifier.align(Alignment.BottomCenter).padding(S.md).chunky().padding(S.sm)) {
                // indexOfFirst gives -1 when the playing file isn't among the ready videos, which
                // hides NEXT.
                TorrentPlayerEndActions(
                    videos.indexOfFirst { it.index == index }, videos, current, scope, ctx, owner, local, list,
                    playerFile, finished, player, workingCount, error, save, removeTorrent, delete,
                )
            }
        }
    }
}

/** The label and button texts of the keep dialog. */
internal object KeepDialogLabels {
    /**
     * The button labels take RowScope content lambdas, while name is a plain composable used as a
     * field label.
     */
    val keepRemove: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.mobile_torrentKeepRemove)) }
    val keepCopy: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.mobile_torrentKeepCopy)) }
    val name: @Composable () -> Unit = { Text(stringResource(R.string.mobile_torrentName)) }
    val suggest: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.mobile_torrentSuggest)) }
    val original: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text(stringResource(R.string.photoShare_original)) }
}
