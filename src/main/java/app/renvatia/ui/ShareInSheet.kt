/*
 * Shows a bottom sheet that lets the user choose where shared files or text should go, and lists
 * only the destination rows that suit the MIME types of the shared URIs. A second mode, switched
 * on by pickingFolder, browses Drive folders: `at` holds the folder being viewed and `folders`
 * holds its fetched listing. Every destination calls enqueue, which runs Uploads.enqueue in the
 * sheet's coroutine scope. On success it reports the file count through onDone; on failure it puts
 * the message in `error`, which appears as a banner.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.work.Uploads
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.RowTone
import app.renvatia.ui.kit.ScenePlate
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The receiving end of Android's share. Offers faces / audios / videos, the doc categories
 * and a Drive folder as destinations; the upload itself is enqueued as background work.
 */
@Composable
fun ShareInSheet(
    uris: List<Uri>,
    /** Shared text; shown as the subtitle when no files are shared. */
    text: String?,
    onDone: (Int) -> Unit,
    onDismiss: () -> Unit,
    /** Optional Messenger action for the shared content. */
    onMessenger: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the latest failure message from either the Drive listing or an enqueue call; a null
    // message shows no banner.
    var error by remember { mutableStateOf<String?>(null) }

    // Stays null until the first listing arrives, then keeps the last listing fetched, so it can
    // be stale while the next folder loads.
    var folders by remember { mutableStateOf<DriveApi.Listing?>(null) }
    // Id of the folder being browsed; null means the top level, where Save falls back to the
    // listing's rootFolderId.
    var at by remember { mutableStateOf<String?>(null) }
    var pickingFolder by remember { mutableStateOf(false) }
    // Recomputed only when uris changes; a null type becomes an empty string, which fails every
    // prefix test below.
    val mimes = remember(uris) { uris.map { ctx.contentResolver.getType(it).orEmpty() } }
    // Each flag needs every file to match, so an empty list gives false. For example, an image
    // plus a video gives allMedia true and allVideo false, while an image plus an audio file gives
    // all three false.
    val allMedia =
        uris.isNotEmpty() && mimes.all { it.startsWith("image/") || it.startsWith("video/") }
    val allAudio = uris.isNotEmpty() && mimes.all { it.startsWith("audio/") }
    val allVideo = uris.isNotEmpty() && mimes.all { it.startsWith("video/") }

    // Runs again when the picker opens and on each folder change; a change of key cancels the
    // running fetch. CancellationException is rethrown so that a cancelled fetch does not show up
    // as an error banner.
    LaunchedEffect(pickingFolder, at) {
        if (pickingFolder) {
            try {
                folders = DriveApi.list(ctx, at)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.message
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open fully, not at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            ScenePlate(
                R.drawable.game_scene_share,
                Modifier.fillMaxWidth()
                    .aspectRatio(2.2857144f)
                    .clip(Radii.lg),
            )
            Text(stringResource(R.string.mobile_shareInTitle), color = C.ink, style = Txt.h3)
            // With files, the subtitle reads like "3 · …"; with no files it shows at most 120
            // characters of the shared text, or nothing when text is null.
            Text(
                if (uris.isNotEmpty()) "${uris.size} · ${stringResource(R.string.mobile_shareInWhere)}"
                else text?.take(120).orEmpty(),
                color = C.muted,
                style = Txt.sm,
            )
            error?.let { Banner(it, BannerTone.Danger) }

            // Destination list and folder browser are shown one at a time, never together.
            if (!pickingFolder) {
                SectionCard {
                    // The Messenger action comes first, when one is offered.
                    onMessenger?.let {
                        ListRow(
                            stringResource(R.string.mobile_messengerShareRecipient),
                            subtitle = stringResource(R.string.mobile_messengerShareSub),
                            tone = RowTone.Pill,
                            onClick = it,
                        )
                    }
                    // Mixed images and videos qualify here, but a single non-media file hides this
                    // row.
                    if (allMedia) {
                        ListRow(
                            stringResource(R.string.mobile_shareToFaceInbox),
                            subtitle = stringResource(R.string.mobile_shareHint),
                            tone = RowTone.Pill,
                            onClick = { enqueue(scope, ctx, uris, onDone, { error = it }, "faceinbox") },
                        )
                    }
                    if (allAudio) {
                        ListRow(
                            stringResource(R.string.mobile_shareToAudio),
                            tone = RowTone.Blue,
                            onClick = { enqueue(scope, ctx, uris, onDone, { error = it }, "audios") },
                        )
                    }
                    if (allVideo) {
                        ListRow(
                            stringResource(R.string.mobile_shareToVideos),
                            tone = RowTone.Blue,
                            onClick = { enqueue(scope, ctx, uris, onDone, { error = it }, "videos") },
                        )
                    }
                    // A text-only share goes to the Messenger inbox.
                    if (uris.isEmpty()) {
                        ListRow(
                            stringResource(R.string.mobile_shareToMessenger),
                            tone = RowTone.Blue,
                            onClick = { enqueue(scope, ctx, uris, onDone, { error = it }, "messenger", then = text) },
                        )
                    }

                    // These five categories always appear, whatever the file types, even for a
                    // text-only share with no URIs. Only "training" passes a `then` value.
                    for (category in listOf("contracts", "biosafe", "staff", "training", "general")) {
                        ListRow(
                            stringResource(Categories.labelRes(category)),
                            onClick = {
                                enqueue(
                                    scope, ctx, uris, onDone, { error = it },
                                    category,
                                    then = if (category == "training") "training" else null,
                                )
                            },
                        )
                    }

                    // Switching to folder mode starts the LaunchedEffect above, which fetches the
                    // listing for the current `at`.
                    ListRow(
                        stringResource(R.string.mobile_shareToDrive),
                        subtitle = stringResource(R.string.mobile_shareToDriveHint),
                        onClick = { pickingFolder = true },
                    )
                }
            } else {
                // Snapshot of the listing; it is null before the first fetch finishes.
                val l = folders
                Row(
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "‹",
                        Modifier
                            .clickable {
                                // At the top level, back closes the picker. Otherwise it moves to
                                // the parent named by the listing, and a null listing or parentId
                                // sends it to the top level.
                                if (at == null) pickingFolder = false
                                else at = l?.current?.parentId
                            }
                            .padding(horizontal = S.xs),
                        color = C.blueText,
                        style = Txt.h2,
                    )
                    // Falls back to the "my files" label while no listing has loaded or the
                    // current folder is null.
                    Text(
                        l?.current?.name ?: stringResource(R.string.mobile_filesMy),
                        Modifier.weight(1f),
                        color = C.ink,
                        style = Txt.h3,
                    )
                    Text(
                        stringResource(R.string.common_save),
                        Modifier
                            .clickable {
                                // Saves into the folder being viewed, or into the root folder at
                                // the top level. If nothing has loaded yet, folderId is null.
                                enqueue(
                                    scope, ctx, uris, onDone, { error = it },
                                    "drive", folderId = at ?: l?.rootFolderId,
                                )
                            }
                            .padding(horizontal = S.md, vertical = S.xs),
                        color = C.onBlue,
                        style = Txt.sm,
                    )
                }
                SectionCard {
                    // Tapping a folder changes `at`, which starts a new fetch; the old rows stay
                    // visible until the new listing arrives.
                    l?.folders?.forEach { folder ->
                        ListRow(
                            "📁 ${folder.name}",
                            subtitle = "${folder.files} · ${folder.folders}",
                            onClick = { at = folder.id },
                        )
                    }
                    // Shown only for a loaded listing with no subfolders; while the listing is
                    // still null the card stays empty.
                    if (l != null && l.folders.isEmpty()) {
                        Text(
                            stringResource(R.string.common_nothingYet),
                            Modifier.padding(S.md),
                            color = C.muted,
                            style = Txt.sm,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared by every destination in the sheet. The `then` and `folderId` values are passed through to
 * Uploads.enqueue unchanged.
 */
private fun enqueue(
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context,
    uris: List<Uri>,
    onDone: (Int) -> Unit,
    onError: (String?) -> Unit,
    category: String,
    then: String? = null,
    folderId: String? = null,
) {
    // Enqueues the upload in the sheet's scope; a failure is reported through onError.
    scope.launch {
        // The coroutine belongs to the sheet's composition scope, so leaving the sheet cancels any
        // enqueue that has not yet finished.
        try {
            Uploads.enqueue(ctx, uris, category, then, folderId)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine quietly and is never reported as an
            // error.
            throw e
        } catch (e: Throwable) {
            onError(e.message)
            // Returning here skips onDone, so a failed enqueue never reports success.
            return@launch
        }
        // Reports the number of shared URIs, which is 0 for a text-only share sent to "messenger".
        onDone(uris.size)
    }
}
