/*
 * A Compose file browser UI for drive items: rows that show a file's thumbnail or type glyph, a
 * bottom sheet of per-file actions, and the small dialogs those actions open (rename, confirm,
 * folder picker, share link). FileSheet holds the sheet's state (error text, which dialog is open,
 * a pending confirm kind) and launches DriveApi calls in its coroutine scope. Every action calls
 * onChanged after its call finishes, whether it succeeded or not, so the caller can reload.
 * Failures go through report, which both stores the message for the sheet and shows a short toast.
 */
package app.renvatia.ui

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.net.LocalDay
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.launch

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
private fun FileRow(file: DriveApi.File, selected: Boolean, modifier: Modifier) {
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
    var playing by rememberSaveable(f.id) { mutableStateOf(initialPlayer) }
    if (playing) {
        FullScreenLayer(onDismiss = { playing = false }) {
            FilesScreenSheetBody(f)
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
                    scope.launch { runCatching { DriveApi.untrash(f.id) }.onFailure { report(it) }; onChanged() }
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
                    scope.launch { runCatching { if (f.starred) DriveApi.unstarFile(f.id) else DriveApi.starFile(f.id) }.onFailure { report(it) }; onChanged() }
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
        scope.launch { runCatching { DriveApi.rename(f.id, DriveApi.RenameBody(name)) }.onFailure { report(it) }; showRename = false; onChanged() }
    })
    // The picker is composed only when folderId is non-null. Picking keeps the current name and
    // sends only the new parent; the root entry passes null.
    if (showMove && folderId != null) FolderPicker(folderId, exclude = emptySet(), onDismiss = { showMove = false }, onPick = { newParent ->
        // Renaming with a different parentId re-parents the file.
        scope.launch { runCatching { DriveApi.rename(f.id, DriveApi.RenameBody(f.name, newParent)) }.onFailure { report(it) }; showMove = false; onChanged() }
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
                scope.launch { runCatching { if (kind == "purge") DriveApi.purge(f.id) else DriveApi.trash(f.id) }.onFailure { report(it) }; onChanged() }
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
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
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

/**
 * A title-less yes/no prompt. Confirm does not dismiss the dialog on its own, so the caller must
 * clear whatever state shows it, as FileSheet does by resetting confirm.
 */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.mobile_common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_common_cancel)) } },
    )
}

/** Pick the move-to folder: loads the nodes, builds the tree, shows an indented, depth-limited
 *  list (depth ≤ 4), each folder collapsable + selectable, with a root entry (parentId null).
 *  Folders in [exclude] are skipped. */
@Composable
private fun FolderPicker(title: String, exclude: Set<String>, onDismiss: () -> Unit, onPick: (String?) -> Unit) {
    // Stays null until the node load finishes; while it is null the dialog body shows a spinner.
    var tree by remember { mutableStateOf<DriveTree?>(null) }
    var collapsed by remember { mutableStateOf(setOf<String>()) }
    // Keyed on Unit, so the nodes are fetched once each time the picker enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { tree = DriveTree(DriveApi.mountNodes()) }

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

/** Create a share link for [targetType]/[targetId] via DriveApi.createShare and present the
 *  returned URL for copying. */
@Composable
private fun ShareLinkDialog(targetType: String, targetId: String, onDismiss: () -> Unit) {
    // Null until the share is created; only then does the copy button appear.
    var url by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // The share is created once when the dialog appears. The token from the response goes to
    // Share.driveShareUrl to form the shown URL, and any failure becomes the error text, falling
    // back to "failed" when the exception has no message.
    LaunchedEffect(Unit) {
        runCatching {
            val s = DriveApi.createShare(DriveApi.CreateShareBody(targetType, targetId))
            url = app.renvatia.security.Share.driveShareUrl(s.token)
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
            Column { url?.let { u -> ShareButton(u, compact = true) { onDismiss(); maybeToast(copied) } }; err?.let { Text(it, color = C.rose, fontSize = 12.sp) } }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}
