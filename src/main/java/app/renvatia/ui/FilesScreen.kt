/*
 * The Drive screen's pieces around FilesScreen (FilesScreenKt): the file rows and the file sheet,
 * the folder sheet, the selection bar, the small dialogs (name, confirm, folder picker, share link),
 * opening a file in another app, and mirroring a picked device folder into Drive.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import app.renvatia.core.design.R
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import android.app.DownloadManager
import android.os.Environment
import app.renvatia.net.DriveApi
import app.renvatia.net.FileDetailsApi
import app.renvatia.net.LocalDay
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.ListRow
import app.renvatia.work.Uploads
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Which listing the Drive pane shows: a folder, a built-in scope (recent, starred...) or the bin. */
enum class FilesPlace { Folder, Scope, Bin }

/** The panes of the Files tab. */
enum class FilesPane { Drive, Photos, Albums, Footage }

/*
 * Shows a private confirmation dialog, colored from the value C and styled with Txt, that reports
 * the user's choice through two callbacks.
 */
// Asks the user to confirm an action, with confirm and dismiss buttons.
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = C
    // The confirm button always reads Delete in c.err, while tapping outside and Cancel both call
    // onDismiss, and the null title leaves only the body text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = null,
        text = { Text(text, style = Txt.body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = c.danger, style = Txt.button) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", style = Txt.button) } },
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.muted,
    )
}

/*
 * A Compose file browser UI for drive items: rows that show a file's thumbnail or type glyph, a
 * bottom sheet of per-file actions, and the small dialogs those actions open (rename, confirm,
 * folder picker, share link). FileSheet holds the sheet's state (error text, which dialog is open,
 * a pending confirm kind) and launches DriveApi calls in its coroutine scope. Every action calls
 * onChanged after its call finishes, whether it succeeded or not, so the caller can reload.
 * Failures go through report, which both stores the message for the sheet and shows a short toast.
 */
// ─── File row ────────────────────────────────────────────────────────────────

@Composable
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "video" -> Ink.video
    "image" -> Ink.photo
    "audio" -> Ink.wave
    "pdf", "doc" -> Ink.fileText
    "zip" -> Ink.fileZip
    "code" -> Ink.file
    else -> Ink.file
}

/**
 * One file as a rounded list row: the size text, plus " · " and the local day when takenAt is set,
 * otherwise the size alone. Selection thickens the border from 1dp to 2dp, turns it blue and adds
 * a trailing check next to any star. The caller's modifier is chained after clip, background and
 * border, so its click handling stays inside the rounded shape.
 */
@Composable
internal fun FileRow(file: DriveApi.File, selected: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    ListRow(
        title = file.name,
        subtitle = humanBytes(file.size) + (file.takenAt?.let { " · ${LocalDay.of(ctx, it)}" } ?: ""),
        modifier = Modifier
            .clip(Radii.lg)
            .background(C.surface)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) C.blue else C.border,
                Radii.lg,
            )
            .then(modifier),
        leading = {
            Box(Modifier.size(40.dp).clip(Radii.sm).background(C.hover), contentAlignment = Alignment.Center) {
                // A remote thumbnail wins over the kind glyph, so a video with a thumbUrl shows
                // its image rather than the video icon.
                if (file.thumbUrl != null) RemoteThumb(file.thumbUrl, Modifier.fillMaxSize())
                else MonoIcon(kindIcon(file.kind), size = 22.dp)
            }
        },
        trailing = {
            if (file.starred) androidx.compose.material3.Icon(Ink.star, null, Modifier.size(16.dp), tint = C.yellow)
            if (selected) androidx.compose.material3.Icon(Ink.check, null, Modifier.size(18.dp), tint = C.blue)
        },
    )
}

// ─── File detail sheet ───────────────────────────────────────────────────────

/** The drive file details sheet: a Material3 bottom sheet with the file's facts and actions.
 *  Star + trash/restore/permanent-delete route through [DriveApi]; rename / move / share open
 *  their own dialogs. In trash, only restore + permanent-delete are offered. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileSheet(
    f: DriveApi.File,
    trashed: Boolean,
    folderId: String?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    openSheet: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var err by remember { mutableStateOf<String?>(null) }
    var showRename by remember { mutableStateOf(false) }
    var showMove by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) } // "trash" | "purge"

    // Keeps a failed action's message in the sheet and shows it briefly.
    fun report(e: Throwable) {
        // The message may be null; the sheet then shows no error line, while the toast still
        // fires.
        err = e.message
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
    }

    // Open/play a video in a full-screen layer that replaces the bottom sheet; dismissing it drops
    // back to the sheet. `openSheet` only sets the initial value, it's not a recomposition trigger.
    val initialPlayer = openSheet && !trashed && f.kind == "video"
    // Keyed on f.id, so the flag survives configuration changes, and a different file starts again
    // from its own initial value instead of inheriting the last one's.
    val playingState = rememberSaveable(f.id) { mutableStateOf(initialPlayer) }
    var playing by playingState
    if (playing) {
        FullScreenLayer(onDismiss = { playing = false }) {
            FileSheetVideo(f, playingState)
        }
        return // sheet not composed while the player is up
    }

    // Dismissing the sheet only calls onDismiss; none of the actions below close it, so the caller
    // decides whether to hide it after onChanged.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // head
            Row(Modifier.padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(44.dp).clip(Radii.sm).background(C.hover), contentAlignment = Alignment.Center) {
                    if (f.thumbUrl != null) RemoteThumb(f.thumbUrl, Modifier.fillMaxSize())
                    else MonoIcon(kindIcon(f.kind), size = 22.dp, tint = C.textMuted)
                }
                Column {
                    Text(f.name, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(f.kind.uppercase(), color = C.textMuted, fontSize = 11.sp, letterSpacing = 0.08.sp)
                }
            }
            err?.let { Text(it, color = C.rose, fontSize = 12.sp) }
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(C.border))

            // Trashed files get only restore and permanent delete; the normal actions below are
            // never composed for them.
            if (trashed) {
                SheetRow(Ink.restore, stringResource(R.string.mobile_common_restore)) {
                    // onChanged runs after the untrash attempt even when it failed, so the caller
                    // refreshes in both cases.
                    scope.launch { runCatching { DriveApi.restoreFile(context, f.id) }.onFailure { report(it) }; onChanged() }
                }
                // Permanent delete does not call DriveApi directly; it sets confirm to "purge",
                // which opens the ConfirmDialog further down.
                SheetRow(Ink.trash, stringResource(R.string.mobile_filesPurge), destructive = true) { confirm = "purge" }
            } else {
                // Full view is clickable only for videos; other kinds show the disabled hint as
                // the subtitle. Setting playing swaps the whole sheet for the full-screen layer on
                // the next recomposition.
                SheetRow(Ink.photo, stringResource(R.string.mobile_media_viewerFullView), sub = if (f.kind == "video") null else stringResource(R.string.mobile_videos_disabledHint), disabled = f.kind != "video") { playing = true }
                SheetRow(
                    if (f.starred) Ink.starFilled else Ink.star,
                    if (f.starred) stringResource(R.string.mobile_filesUnstar) else stringResource(R.string.mobile_filesStar),
                    sub = if (f.starred) stringResource(R.string.mobile_filesStarred) else null,
                ) {
                    // The call is chosen from f.starred at the moment of the click. Because f
                    // comes from the caller, the title and icon flip only after the caller passes
                    // in an updated file following onChanged.
                    scope.launch { runCatching { DriveApi.setStarred(context, f.id, !f.starred) }.onFailure { report(it) }; onChanged() }
                }
                SheetRow(Ink.pencil, stringResource(R.string.mobile_filesRename)) { showRename = true }
                SheetRow(Ink.send, stringResource(R.string.mobile_filesMove)) { showMove = true }
                SheetRow(Ink.upload, stringResource(R.string.mobile_filesCopyLink)) { showShare = true }
                SheetRow(Ink.trash, stringResource(R.string.mobile_common_moveToTrash), destructive = true) { confirm = "trash" }
            }
        }
    }

    // The rename dialog stays open until the request completes; only then is it hidden and
    // onChanged called, so a failure is reported while the dialog is still showing.
    if (showRename) NameDialog(stringResource(R.string.mobile_filesRename), f.name, onDismiss = { showRename = false }, onConfirm = { name ->
        scope.launch { runCatching { DriveApi.renameFile(context, f.id, name) }.onFailure { report(it) }; showRename = false; onChanged() }
    })
    // The picker's root entry passes null as the new parent.
    if (showMove) FolderPicker(stringResource(R.string.mobile_filesMove), exclude = emptySet(), onDismiss = { showMove = false }, onPick = { newParent ->
        scope.launch { runCatching { DriveApi.move(context, newParent, listOf(f.id), emptyList()) }.onFailure { report(it) }; showMove = false; onChanged() }
    })
    // The share dialog is always created with target type "file" and this file's id.
    if (showShare) ShareLinkDialog("file", f.id, onDismiss = { showShare = false })
    // One dialog serves both destructive actions; the confirm kind picks the prompt text and the
    // API call (purge for "purge", trash for anything else).
    confirm?.let { kind ->
        ConfirmDialog(
            text = stringResource(if (kind == "purge") R.string.mobile_filesPurgeAsk else R.string.mobile_filesTrashAsk),
            onDismiss = { confirm = null },
            onConfirm = {
                confirm = null
                scope.launch { runCatching { if (kind == "purge") DriveApi.purgeFile(context, f.id) else DriveApi.trashFile(context, f.id) }.onFailure { report(it) }; onChanged() }
            },
        )
    }
}

/** A bottom-sheet action row, rendered as a `ListRow` inside the sheet content: leading glyph,
 *  title + optional sub; destructive rows tint rose. Disabled rows aren't clickable. */
@Composable
private fun ScreenKitSheetRow(icon: ImageVector, title: String, sub: String? = null, destructive: Boolean = false, disabled: Boolean = false, onClick: (() -> Unit)? = null) {
    // Disabled takes precedence over destructive for the icon tint, and passing a null onClick is
    // what makes a disabled row unclickable.
    ListRow(
        title = title, subtitle = sub,
        modifier = Modifier,
        leading = {
            androidx.compose.material3.Icon(icon, null, Modifier.size(17.dp), tint = if (disabled) C.textDim else if (destructive) C.rose else C.textMuted)
        },
        onClick = if (disabled) null else onClick,
    )
}

/** Short alias for the [ListRow]-based sheet row defined above. */
@Composable
private fun SheetRow(icon: ImageVector, title: String, sub: String? = null, destructive: Boolean = false, disabled: Boolean = false, onClick: (() -> Unit)? = null) =
    ScreenKitSheetRow(icon, title, sub, destructive, disabled, onClick)

// ─── Small modal dialogs ─────────────────────────────────────────────────────

/** A centered dialog with a title + a single edit field and Cancel/Confirm. */
@Composable
internal fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Seeded from initial once and not keyed on it, so later changes to initial do not overwrite
    // what the user has typed.
    var name by remember { mutableStateOf(initial) }
    // Both the keyboard Done action and the Confirm button ignore blank or whitespace-only names.
    // Neither closes the dialog itself; the caller hides it through its own state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (name.isNotBlank()) onConfirm(name) }),
            )
        },
        confirmButton = { TextButton(onClick = { if (name.isNotBlank()) onConfirm(name) }) { Text(stringResource(R.string.mobile_common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_common_cancel)) } },
    )
}

/** Pick the move-to folder: loads the nodes, builds the tree, shows an indented, depth-limited
 *  list (depth ≤ 4), each folder collapsable + selectable, with a root entry (parentId null).
 *  Folders in [exclude] are skipped. */
@Composable
internal fun FolderPicker(title: String, exclude: Set<String>, onDismiss: () -> Unit, onPick: (String?) -> Unit) {
    // Stays null until the node load finishes; while it is null the dialog body shows a spinner.
    val context = LocalContext.current
    var tree by remember { mutableStateOf<DriveTree?>(null) }
    var collapsed by remember { mutableStateOf(setOf<String>()) }
    // Keyed on Unit, so the nodes are fetched once each time the picker enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { tree = DriveTree(DriveApi.mountNodes(context)) }

    /** One folder subtree as a list of (folder, depth) rows honoring collapse + a depth ≤ 4 cap:
     *  children of every expanded folder are added, but nothing past depth 4, so 5 levels show
     *  (depths 0–4). Collapsing a folder hides its children. */
    fun rows(t: DriveTree, parent: String?, depth: Int, out: MutableList<Pair<DriveApi.Folder, Int>>) {
        // Depth is counted from 0 at the top level, so levels 0 to 4 are listed. A folder at depth
        // 4 still recurses, but its children at depth 5 stop here.
        if (depth > 4) return
        // Excluded folders are dropped together with their whole subtree, because recursion only
        // continues from folders that were shown.
        val shown = t.childrenOf(parent).filter { it.id !in exclude }
        for (f in shown) {
            out.add(f to depth)
            // Collapsed folders are listed but not descended into; the set holds ids of folders
            // the user closed, so every folder starts expanded.
            if (f.id !in collapsed) rows(t, f.id, depth + 1, out)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            val t = tree
            if (t == null) {
                // A fixed 80dp box keeps the dialog from jumping in size when the list replaces
                // the spinner.
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp)) }
            } else {
                // Capped at 360dp and scrollable, so deep or wide trees cannot push the Cancel
                // button off screen.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Root target.
                    Row(Modifier.fillMaxWidth().clickable { onPick(null) }.padding(vertical = 12.dp, horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        MonoIcon(Ink.home, size = 16.dp, tint = C.textMuted)
                        Text(stringResource(R.string.mobile_common_rootParen), color = C.ink, fontSize = 13.sp)
                    }
                    // The flat list is rebuilt on every recomposition from the current tree and
                    // collapsed set, so toggling a chevron reflows the rows immediately.
                    val list = mutableListOf<Pair<DriveApi.Folder, Int>>().also { rows(t, null, 0, it) }
                    for ((node, depth) in list) {
                        // This checks the tree's full child list for the folder, not the filtered
                        // rows, to decide whether a chevron is drawn.
                        val hasKids = t.childrenOf(node.id).isNotEmpty()
                        val open = node.id !in collapsed
                        // Indentation grows by 18dp per level on an 8dp base; for example a depth
                        // 3 row starts at 8 + 18 × 3 = 62dp.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(node.id) }
                                .padding(start = (8 + 18 * depth).dp, top = 10.dp, bottom = 10.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // chevron (collapse) — only when the folder has children
                            if (hasKids) {
                                androidx.compose.material3.Icon(
                                    imageVector = if (open) Ink.chevronD else Ink.chevronR,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp).clickable { collapsed = if (open) collapsed + node.id else collapsed - node.id },
                                    tint = C.textMuted,
                                )
                            } else {
                                // An empty 14dp spacer stands in for the chevron, keeping folder
                                // icons and names aligned across rows with and without children.
                                Spacer(Modifier.size(14.dp))
                            }
                            MonoIcon(Ink.folder, size = 15.dp, tint = C.textMuted)
                            Text(node.name, color = C.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_common_cancel)) } },
    )
}

/** Create a share link for [targetType]/[targetId] via DriveApi.shareLink and present the
 *  returned URL for copying. */
@Composable
private fun ShareLinkDialog(targetType: String, targetId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null until the share is created; only then does the copy button appear.
    var url by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // The share is created once when the dialog appears (a week, downloads allowed), and any
    // failure becomes the error text, falling back to "failed" when the exception has no message.
    LaunchedEffect(Unit) {
        runCatching {
            url = DriveApi.shareLink(context, targetType, targetId, 7, true)
        }.onFailure { err = it.message ?: "failed" }
    }
    // Resolved here in the composable body because stringResource cannot be called from inside the
    // click callback where the toast is shown.
    val copied = stringResource(R.string.mobile_filesLinkCopied)
    // Copying closes the dialog before showing the copied toast. The Done button only dismisses;
    // it never revokes the share that was just created.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.mobile_filesCopyLink)) },
        text = {
            Column { url?.let { u -> ShareButton(u, compact = true) { onDismiss(); Toast.makeText(context, copied, Toast.LENGTH_SHORT).show() } }; err?.let { Text(it, color = C.rose, fontSize = 12.sp) } }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/** The link [url] and a button that copies it to the clipboard; [onCopied] runs after. */
@Composable
private fun ShareButton(url: String, compact: Boolean, onCopied: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    Column {
        Text(url, color = C.ink, style = if (compact) Txt.xs else Txt.sm)
        TextButton(onClick = { clipboard.setText(AnnotatedString(url)); onCopied() }) {
            Text(stringResource(R.string.mobile_filesCopyLink))
        }
    }
}

/** The account's folders as a tree; the root (no parent) stands for null. */
private class DriveTree(private val nodes: List<DriveApi.Folder>) {
    private val root = nodes.firstOrNull { it.parentId == null }?.id

    fun childrenOf(parent: String?): List<DriveApi.Folder> =
        nodes.filter { it.parentId != null && it.parentId == (parent ?: root) }.sortedBy { it.name.lowercase() }
}

/*
 * Shows a bottom sheet of actions for one folder and the dialogs those actions open. Each action
 * either sets one of the remembered flags (rename, move, share, confirm) or runs a call directly,
 * and the matching dialog is composed after the sheet while its flag is set. Every folder call
 * goes through act, which launches it in the sheet's coroutine scope, calls onChanged when it
 * succeeds and puts the exception message into error when it fails, shown below the actions.
 * NameDialog is a small prompt that hands back a trimmed name.
 */
/** Bottom sheet of actions for one folder, with its rename, move, share-link and confirm dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FolderSheet(
    folder: DriveApi.Folder,
    editable: Boolean,
    pickerTitle: String?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // Read once during composition so the lambdas launched later pass the same context into the
    // folder calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set only by a failed act and shown under the actions.
    var error by remember { mutableStateOf<String?>(null) }
    var rename by remember { mutableStateOf(false) }
    var move by remember { mutableStateOf(false) }
    var share by remember { mutableStateOf(false) }
    // Holds the pending action name, "trash" or "purge", or null while no confirmation is open;
    // the same string is passed straight to runPendingAction.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Runs a folder call in the sheet's scope; refreshes on success, shows the message on failure.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            val result = try {
                block()
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // onChanged runs only when block returned without throwing; a failure whose message is
            // null sets error to null, so no text appears.
            result.onSuccess { onChanged() }.onFailure { error = it.message }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.mobile_filesFolder), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            SheetAction(stringResource(R.string.mobile_filesRename), "ID") { rename = true }
            // Folders that are not editable offer only rename and share link.
            if (editable) {
                SheetAction(stringResource(R.string.mobile_filesMove), "◷") { move = true }
                SheetAction(stringResource(R.string.mobile_filesTrash), "🗑", danger = true) { confirm = "trash" }
                // Restore and purge appear only for folders whose state is "trash"; the trash
                // action still shows for them too.
                if (folder.trashedAt != null) {
                    SheetAction(stringResource(R.string.mobile_filesRestore), "↩") {
                        // Restore runs at once with no confirmation, unlike trash and purge, which
                        // first set confirm.
                        act { runPendingAction("restore", context, folder) }
                    }
                    SheetAction(stringResource(R.string.mobile_filesPurge), "✕", danger = true) { confirm = "purge" }
                }
            }
            SheetAction(stringResource(R.string.mobile_filesShareLink), "🔗") { share = true }
            error?.let { Text(it, color = C.danger, fontSize = 13.sp) }
        }
    }

    // The dialogs are composed after the sheet's content, so each one appears while the sheet
    // stays open.
    if (rename) {
        NameDialog(
            title = stringResource(R.string.mobile_filesRename),
            initial = folder.name,
            onDismiss = { rename = false },
            onConfirm = { name -> rename = false; act { DriveApi.renameFolder(context, folder.id, name) } },
        )
    }
    // When pickerTitle is null no picker is shown, even after the move action is tapped.
    if (move && pickerTitle != null) {
        FolderPicker(
            pickerTitle,
            setOf(folder.id),
            { move = false },
            { target -> move = false; act { DriveApi.move(context, target, emptyList(), listOf(folder.id)) } },
        )
    }
    if (share) {
        ShareLinkDialog("folder", folder.id, { share = false })
    }
    // Example: tapping purge sets confirm to "purge", so the dialog uses mobile_filesPurgeAsk and,
    // on confirm, runs runPendingAction("purge", context, folder); any other value uses the trash
    // question.
    confirm?.let { action ->
        ConfirmDialog(
            text = stringResource(
                if (action == "purge") R.string.mobile_filesPurgeAsk else R.string.mobile_filesTrashAsk
            ),
            onDismiss = { confirm = null },
            onConfirm = { confirm = null; act { runPendingAction(action, context, folder) } },
        )
    }
}

/** One action of the folder sheet: its [glyph] and [label]; [danger] ones in the danger colour. */
@Composable
private fun SheetAction(label: String, glyph: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Radii.md).clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(glyph, Modifier.size(22.dp), color = if (danger) C.danger else C.muted)
        Text(label, color = if (danger) C.danger else C.ink, fontSize = 15.sp)
    }
}

/** Sends a folder to the bin ("trash"), back from it ("restore") or removes it for good ("purge"). */
private suspend fun runPendingAction(action: String, context: Context, folder: DriveApi.Folder) = when (action) {
    "purge" -> DriveApi.purgeFolder(context, folder.id)
    "restore" -> DriveApi.restoreFolder(context, folder.id)
    else -> DriveApi.trashFolder(context, folder.id)
}

/*
 * Builds the floating bar of actions for a multi-selection, and a helper that opens a file in an
 * outside app.
 */
/**
 * Shows the selection count on the left and actions on the right. In the trash only restore and
 * purge are offered; elsewhere the bar offers move, star, share, download and trash. Every action
 * only calls the lambda the caller passes in.
 */
@Composable
internal fun SelectionBar(
    count: Int,
    trashed: Boolean,
    onMove: () -> Unit,
    onStar: () -> Unit,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Order matters: the first padding is a margin outside the rounded navy shape, and the last
    // padding spaces the content inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(S.md)
            .clip(Radii.xl)
            .background(C.navy, RectangleShape)
            .padding(horizontal = S.md, vertical = S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(count.toString(), color = C.onBlue, style = Txt.h3)
        // The weighted spacer takes the free width, so the count stays left and the actions sit at
        // the end.
        Spacer(Modifier.weight(1f))
        if (trashed) {
            Text(
                stringResource(R.string.mobile_filesRestore),
                modifier = Modifier.clickable(onClick = onRestore).padding(S.xs),
                color = C.onBlue,
                style = Txt.sm,
            )
        } else {
            Text(
                stringResource(R.string.mobile_filesMove),
                modifier = Modifier.clickable(onClick = onMove).padding(S.xs),
                color = C.onBlue,
                style = Txt.sm,
            )
            Text(
                stringResource(R.string.mobile_filesStar),
                modifier = Modifier.clickable(onClick = onStar).padding(S.xs),
                color = C.onBlue,
                style = Txt.sm,
            )
            Text(
                stringResource(R.string.mobile_filesShare),
                modifier = Modifier.clickable(onClick = onShare).padding(S.xs),
                color = C.onBlue,
                style = Txt.sm,
            )
            Text(
                stringResource(R.string.mobile_filesDownload),
                modifier = Modifier.clickable(onClick = onDownload).padding(S.xs),
                color = C.onBlue,
                style = Txt.sm,
            )
        }
        // In the trash the delete action purges for good; elsewhere it moves to the trash.
        Text(
            stringResource(if (trashed) R.string.mobile_filesPurge else R.string.mobile_filesTrash),
            modifier = Modifier.clickable(onClick = onDelete).padding(S.xs),
            color = C.yellow,
            style = Txt.sm,
        )
        // Calls onClose; the caller decides what ending the selection means.
        Text(
            "\u2715",
            modifier = Modifier.clickable(onClick = onClose).padding(S.xs),
            color = C.onBlue,
            style = Txt.lg,
        )
    }
}

private suspend fun openWith(context: Context, file: DriveApi.File) {
    val url = DriveApi.viewUrl(context, file.id)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), file.mime ?: "*/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Sends text to another app through the system share sheet. */
object ShareActions {
    fun openShareSheet(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Saves Drive files to the device's Downloads folder through the system's download manager. */
object DownloadActions {
    /** Starts a download of each of the files [ids]; the names of those started. */
    suspend fun start(context: Context, ids: List<String>): List<String> {
        val dm = context.getSystemService(DownloadManager::class.java) ?: return emptyList()
        return ids.mapNotNull { id ->
            runCatching {
                val name = FileDetailsApi.get(context, id).name
                dm.enqueue(
                    DownloadManager.Request(Uri.parse(DriveApi.viewUrl(context, id))).setTitle(name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name),
                )
                name
            }.getOrNull()
        }
    }
}

/*
 * Mirrors a picked document tree into Drive, creating folders depth-first and queuing each
 * folder's direct files under the new folder's id; onDone runs after the walk, or at once when the
 * tree can't be opened.
 */
internal suspend fun uploadTree(context: android.content.Context, dir: android.net.Uri, parentId: String, onDone: () -> Unit) {
    val tree = DocumentFile.fromTreeUri(context, dir) ?: return onDone()
    // Recreates the folder in Drive, queues its files for upload, then descends into its subfolders.
    suspend fun walk(node: DocumentFile, parent: String) {
        // A failed creation skips this folder and its whole subtree; cancellation is rethrown so
        // the coroutine stops.
        val created = try {
            DriveApi.createFolder(context, node.name ?: "folder", parent)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return
        val children = node.listFiles()
        val files = children.filter { it.isFile }.map { it.uri }
        Uploads.enqueue(context, files, "drive", folderId = created.id)
        for (c in children) if (c.isDirectory) walk(c, created.id)
    }
    walk(tree, parentId)
    // Not reached if cancellation propagates out of walk.
    onDone()
}
