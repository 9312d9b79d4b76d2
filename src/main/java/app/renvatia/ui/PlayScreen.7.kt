/*
 * Shows a bottom sheet of actions for one track, plus the dialogs those actions open, all driven
 * by boolean state flags held in this composable. Each row either acts at once (queue, like) or
 * flips a flag, and the matching dialog or share sheet then composes below the sheet. Server
 * changes go through Music.api in coroutines launched from the composition scope. Their failures
 * land in one shared error string shown at the top of the sheet. Management rows appear only when
 * the track has a fileId, and the playlist paths fall back to the plain id when it is missing.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Per-track action sheet. Mutating actions run through `act`: a failure shows its message
 *  in the sheet, success triggers [onChanged]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackMenu(
    t: MusicApi.Track,
    playlists: List<MusicApi.Playlist>,
    categories: List<String>,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    // Called after an action completes; no-op by default.
    onAction: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by every action and cleared only by a successful playlist add, so an older message
    // stays visible after other actions succeed.
    var error by remember { mutableStateOf<String?>(null) }
    var newPlaylistOpen by remember { mutableStateOf(false) }
    var shareOpen by remember { mutableStateOf(false) }
    var editOpen by remember { mutableStateOf(false) }
    var folderOpen by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the track fields; only the queue row uses it.
    val item = Music.item(
        id = t.id, audioUrl = t.audioUrl, title = t.title, artist = t.artist, album = t.album, coverUrl = t.coverUrl,
    )

    // Runs the action in the composition scope: a failure's message goes to `error`, success calls onChanged.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            // Rethrowing cancellation lets the job end quietly when the sheet leaves composition
            // instead of showing a message. return@launch skips onChanged, so onChanged runs only
            // when the block returned normally.
            try { block() } catch (e: CancellationException) { throw e } catch (ex: Throwable) { error = ex.message; return@launch }
            onChanged()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        // Read during composition, so the heart label follows LikedStore's current state, and the
        // click writes the opposite value.
        val liked = LikedStore.isLiked(t.id)
        // The cover, edit and category rows need a fileId and are shown only when it exists.
        val canManage = t.fileId != null
        Column(Modifier.fillMaxWidth()) {
            error?.let { Text(it, color = C.muted) }
            // Queueing closes the sheet; liking leaves it open so the label flips in place.
            ThinSheetRow("Add to queue") { Music.addToQueue(item); onDismiss() }
            ThinSheetRow(if (liked) "♥  Remove from Liked Songs" else "♡  Liked Songs") { LikedStore.setLiked(ctx, t.id, !liked) }
            // Remembered inside the sheet content, so it resets whenever the sheet leaves
            // composition.
            var addOpen by remember { mutableStateOf(false) }
            ThinSheetRow("Add to Playlist…") { addOpen = true }
            if (addOpen) PlaylistPickerDialog(
                playlists, onDismiss = { addOpen = false },
                onPick = { name ->
                    addOpen = false
                    act {
                        // A track without a fileId is added by its id instead.
                        val res = Music.api.addToPlaylist(name, t.fileId ?: t.id)
                        // Recorded before the result is checked, so a failed add still becomes the
                        // last playlist.
                        LikedStore.setLastPlaylist(ctx, name)
                        // A failed result comes back as a value rather than a throw, so act still
                        // calls onChanged after this sets the message.
                        res.fold(onOk = { error = null; onDismiss() }, onFailed = { error = it.message })
                    }
                },
                onCreate = {
                    addOpen = false
                    newPlaylistOpen = true
                },
            )
            // Only the label depends on canManage; both labels open the same share sheet.
            ThinSheetRow(if (canManage) "Create Share QR…" else "Create Share Link…") {
                shareOpen = true
            }
            if (canManage) {
                ThinSheetRow("Generate Audio Song Cover") {
                    act {
                        // With no fileId the block returns early, which act treats as success.
                        val fid = t.fileId ?: return@act
                        Music.api.generateCover(fid)
                        // Reached only after generateCover returns without throwing.
                        onAction()
                    }
                }
                ThinSheetRow("Edit Details…") { editOpen = true }
                ThinSheetRow("Move to Category…") { folderOpen = true }
            }
        }
    }

    if (newPlaylistOpen) {
        // Remembered inside the if, so each opening of the dialog starts with empty fields.
        var playlistName by remember { mutableStateOf("") }
        var playlistDescription by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newPlaylistOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    newPlaylistOpen = false
                    scope.launch {
                        try {
                            // Runs outside act, so this path never calls onChanged, and both a
                            // thrown error and a Failed result end up in error. Inputs are
                            // trimmed, so " Mix " creates "Mix".
                            when (val res = Music.api.createPlaylist(playlistName.trim(), playlistDescription.trim())) {
                                is MusicApi.CreateResult.Created -> {
                                    // Adds the track by the returned playlistId when present and
                                    // by the name otherwise, so the new list gets the track in the
                                    // same tap.
                                    val r2 = Music.api.addToPlaylist(res.playlistId ?: res.name, t.fileId ?: t.id)
                                    LikedStore.setLastPlaylist(ctx, res.name)
                                    r2.fold(onOk = { error = null; onDismiss() }, onFailed = { error = it.message })
                                }
                                is MusicApi.CreateResult.Failed -> error = res.message
                            }
                        } catch (e: CancellationException) { throw e } catch (ex: Throwable) { error = ex.message }
                    }
                }) { Text("Create", color = C.accent, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { newPlaylistOpen = false }) { Text("Cancel", color = C.muted) } },
            title = { Text("New Playlist") },
            text = {
                Column {
                    TextSettingField(playlistName, { playlistName = it }, "Name")
                    TextSettingField(playlistDescription, { playlistDescription = it }, "Description")
                }
            },
            containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
        )
    }

    if (shareOpen) {
        // For title "Song" and artist "Band" the subject is "Song — Band"; a null or blank artist
        // leaves just "Song". targetId is the fileId and may be null.
        SendToChatSheet(
            kind = "audio",
            targetId = t.fileId,
            subject = listOf(t.title, t.artist?.takeIf { it.isNotBlank() }).filterNotNull().joinToString(" — "),
            art = t.coverUrl,
            onDismiss = { shareOpen = false },
        )
    }

    if (folderOpen) {
        CategoryDialog(
            t.folder, categories,
            { folderOpen = false },
            { category ->
                folderOpen = false
                // The dialog closes before the move starts, and any failure appears in the sheet's
                // error line.
                act {
                    val fid = t.fileId ?: return@act
                    Music.api.moveToFolder(fid, category)
                }
            },
        )
    }

    if (editOpen) {
        // Seeded from the track each time the dialog opens; a missing artist or album starts as an
        // empty string, and all three values are trimmed on save.
        var editTitle by remember { mutableStateOf(t.title) }
        var editArtist by remember { mutableStateOf(t.artist ?: "") }
        var editAlbum by remember { mutableStateOf(t.album ?: "") }
        AlertDialog(
            onDismissRequest = { editOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    editOpen = false
                    act {
                        val fid = t.fileId ?: return@act
                        Music.api.updateDetails(fid, editTitle.trim(), editArtist.trim(), editAlbum.trim())
                    }
                }) { Text("Save", color = C.accent, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { editOpen = false }) { Text("Cancel", color = C.muted) } },
            title = { Text("Edit Details") },
            text = {
                Column {
                    TextSettingField(editTitle, { editTitle = it }, "Title")
                    TextSettingField(editArtist, { editArtist = it }, "Artist")
                    TextSettingField(editAlbum, { editAlbum = it }, "Album")
                }
            },
            containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
        )
    }
}
