/*
 * A Compose screen that shows one footage space from FootageApi with its files, and lets the user
 * create, rename, share, delete and upload into it. All screen state lives in remembered
 * variables. A LaunchedEffect loop keyed on a counter reads the space repeatedly. Space-level
 * edits go through a single `change` helper that lets only one edit run at a time, and each edit's
 * returned space replaces the shown one. Uploads and per-file deletes skip that helper and instead
 * bump the counter so the loop reads again at once. Small helpers at the end format durations,
 * sizes and timestamps.
 */
package app.renvatia.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.FootageApi
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * The Footage tab: shows the footage space with its files, uploads picked documents into it and
 * reads it again on a timer (faster while files are still being processed).
 */
@Composable
fun FootagePane() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    // The link card (FootagePaneLinkItem) shares these, so they are held as state objects.
    val spaceState = remember { mutableStateOf<FootageApi.Space?>(null) }
    var space by spaceState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val copied = remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Holds the message, the confirm label and the action of the confirmation dialog. Only the
    // space-delete button sets it, and both dialog buttons clear it before anything else happens.
    val dialogState = remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }
    var dialog by dialogState
    var pendingDelete by remember { mutableStateOf<FootageApi.File?>(null) }
    // bumped to restart the read loop right away
    var refreshes by remember { mutableIntStateOf(0) }

    // Keyed on `refreshes`, so incrementing it cancels the running loop and starts a new one that
    // reads immediately instead of waiting out the current delay. The loop is also cancelled when
    // the pane leaves composition.
    LaunchedEffect(refreshes) {
        while (true) {
            val result = try {
                Result.success(FootageApi.read(context))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { fresh ->
                // a thumbnail already known is kept over the one just read
                val known = space?.files?.associateBy { it.id } ?: emptyMap()
                space = fresh?.copy(files = fresh.files.map { it.copy(thumbUrl = known[it.id]?.thumbUrl ?: it.thumbUrl) })
                error = null
            }.onFailure { error = it.message }
            // This is set after the first attempt whether it succeeded or not. A failed first read
            // therefore shows the start screen with the error under it.
            loaded = true
            // poll faster while a file is still being scanned, clipped or has no thumbnail yet
            delay(if (space?.files?.any { it.scan == "pending" || it.clip == "pending" || it.thumbUrl == null } == true) 10_000L else 60_000L)
        }
    }

    // Runs one space-level edit. The space returned by `work` replaces `space` wholesale, without
    // the thumbnail merge the read loop does, and a null result returns to the start screen.
    fun change(work: suspend () -> FootageApi.Space?) {
        // A call made while another edit is running is dropped, not queued. Because of this, every
        // caller's button is also disabled while busy.
        if (busy) return
        busy = true
        error = null
        renaming = false
        scope.launch {
            val result = try {
                Result.success(work())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { space = it }.onFailure { error = it.message }
            busy = false
        }
    }

    // The callback reads `space` when the picker returns, not when it was opened. An empty
    // selection or a missing space does nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = space
        if (uris.isNotEmpty() && target != null) {
            scope.launch {
                try {
                    FootageApi.upload(context, uris, target)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = e.message
                }
                // Refreshes whether the upload failed or not, so the list reflects whatever
                // reached the server.
                refreshes++
            }
        }
    }

    // A local copy lets the branches below smart-cast it to non-null.
    val current = space
    Column(Modifier.fillMaxSize().testTag("footage-pane"), horizontalAlignment = Alignment.CenterHorizontally) {
        // Three states: nothing read yet shows a spinner, no space shows the start screen, and
        // otherwise the space and its files are shown.
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { GameLoading() }
        } else if (current == null) {
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(S.lg),
                Arrangement.spacedBy(S.md), Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.footage_title), color = C.ink, style = Txt.lg)
                Text(stringResource(R.string.footage_about), color = C.muted, style = Txt.sm)
                // Resolved here because `stringResource` is composable and cannot be called inside
                // the click lambda.
                val folderName = stringResource(R.string.footage_folderName)
                SmallButton(
                    stringResource(R.string.footage_start),
                    { change { FootageApi.open(context, folderName) } },
                    Modifier.testTag("footage-start"),
                    true,
                    !busy
                )
                if (error != null) Text(error!!, color = C.redText, style = Txt.xs)
            }
        } else {
            // A link is shown only if its expiresAt parses and lies in the future. An unparsable
            // or past date counts as expired, and the create button appears instead.
            val publicLink = current.link?.takeIf {
                runCatching {
                    OffsetDateTime.parse(it.expiresAt).toInstant().toEpochMilli() > System.currentTimeMillis()
                }.getOrDefault(false)
            }
            LazyColumn(
                Modifier.widthIn(max = 720.dp).fillMaxSize(),
                contentPadding = PaddingValues(S.md),
                verticalArrangement = Arrangement.spacedBy(S.sm)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                        Text(current.folderName, color = C.ink, style = Txt.lg)
                        Text(stringResource(R.string.footage_about), color = C.muted, style = Txt.sm)
                    }
                }
                item {
                    // The picker is limited to video MIME types; several files may be chosen at
                    // once.
                    SmallButton(stringResource(R.string.footage_uploadStart), onClick = { pick.launch(arrayOf("video/*")) })
                }
                item {
                    Column(Modifier.fillMaxWidth().testTag("footage-link"), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                        if (renaming) {
                            // Keyed on the current name, so the draft resets whenever a read
                            // brings a different name. Saving sends the draft through
                            // `FootageApi.create`.
                            var name by remember(current.folderName) { mutableStateOf(current.folderName) }
                            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(S.sm), Alignment.CenterVertically) {
                                OutlinedTextField(name, { name = it }, Modifier.weight(1f).testTag("footage-name"))
                                SmallButton(
                                    stringResource(R.string.footage_save),
                                    onClick = { change { FootageApi.open(context, name) } },
                                    modifier = Modifier.testTag("footage-save"),
                                    enabled = !busy && name.isNotBlank()
                                )
                                SmallButton(stringResource(R.string.footage_cancel), onClick = { renaming = false })
                            }
                        }
                        Text(stringResource(R.string.footage_linkHelp), color = C.muted, style = Txt.xs)
                        if (publicLink != null) {
                            Text(publicLink.url, color = C.ink, modifier = Modifier.testTag("footage-token"))
                            Text(
                                stringResource(R.string.footage_linkExpires, whenOf(publicLink.expiresAt)),
                                color = C.muted, style = Txt.xs
                            )
                        } else {
                            SmallButton(
                                stringResource(R.string.footage_linkCreate),
                                onClick = { change { FootageApi.newLink(context) } },
                                modifier = Modifier.testTag("footage-create"),
                                enabled = !busy
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                            SmallButton(stringResource(R.string.footage_rename), onClick = { renaming = true }, enabled = !busy)
                            // Uses `context.getString` because the click handler is not
                            // composable.
                            SmallButton(stringResource(R.string.footage_delete), onClick = {
                                dialog = Triple(
                                    context.getString(R.string.footage_deleteText),
                                    context.getString(R.string.footage_delete),
                                    { change { FootageApi.destroy(context); null } }
                                )
                            }, enabled = !busy)
                        }
                        if (error != null) Text(error!!, color = C.redText, style = Txt.xs)
                    }
                }
                // The public link card: copy, share, open, renew, close, bytes sent, strip GPS.
                with(FootagePaneLinkItem(publicLink, current, scope, context, copied, busyState, errorState, spaceState, dialogState)) { invoke() }
                if (current.files.isEmpty()) item { Text(stringResource(R.string.footage_empty), color = C.muted, style = Txt.sm) }
                // Keying by id keeps each row's identity stable when a poll reorders or replaces
                // the list.
                items(current.files, key = { it.id }) { file ->
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Text(file.name, Modifier.weight(1f, fill = false), color = C.ink, maxLines = 2)
                            SmallButton(stringResource(R.string.footage_delete), onClick = { pendingDelete = file }, enabled = !busy)
                        }
                        // Only the parts that are present are joined, for example "1:02:05 · 5 MB
                        // · date". If all three are missing, the line is empty.
                        Text(
                            listOfNotNull(
                                file.durationMs?.let { clock(it) },
                                sizeWords(file.bytes),
                                whenOf(file.takenAt)
                            ).joinToString(" · "),
                            color = C.muted, style = Txt.xs, maxLines = 1
                        )
                        if (file.scan == "pending" || file.clip == "pending") {
                            Text(stringResource(R.string.footage_scanning), color = C.muted, style = Txt.xs)
                        }
                    }
                }
            }
        }
    }
    dialog?.let { (message, confirm, action) ->
        AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton({ dialog = null; action() }, Modifier.testTag("footage-confirm")) { Text(confirm) }
            },
            dismissButton = {
                TextButton({ dialog = null }) { Text(stringResource(R.string.footage_cancel)) }
            },
            text = { Text(message) }
        )
    }
    // Captured so that the confirm lambda still holds the file after `pendingDelete` is cleared.
    val f = pendingDelete
    if (f != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton({
                    // The dialog closes before the request starts. This path does not use `busy`,
                    // so it can run alongside a space-level edit.
                    pendingDelete = null
                    scope.launch {
                        try {
                            FootageApi.deleteFile(context, f)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message
                        }
                        refreshes++
                    }
                }, Modifier.testTag("footage-confirm")) { Text(stringResource(R.string.footage_delete)) }
            },
            dismissButton = {
                TextButton({ pendingDelete = null }) { Text(stringResource(R.string.footage_cancel)) }
            },
            title = { Text(stringResource(R.string.footage_deleteAsk, f.name)) },
            text = { Text(stringResource(R.string.footage_deleteText)) }
        )
    }
}

/**
 * Rounds to the nearest whole second, then splits it into hours, minutes and seconds. For example,
 * 3,725,400 ms becomes 3725 s, shown as "1:02:05", and 59,500 ms rounds to 60 s, shown as "1:00".
 * Hours appear only when non-zero.
 */
internal fun clock(ms: Long): String {
    val s = Math.round(ms / 1000.0)
    val h = s / 3600L
    val m = s % 3600L / 60L
    return if (h > 0L) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s % 60L)
    else String.format(Locale.ROOT, "%d:%02d", m, s % 60L)
}
/**
 * Uses binary units with thresholds of 2^30 and 2^20 bytes. For example, 1,610,612,736 bytes gives
 * "1.5 GB", 5,242,880 gives "5 MB", and 500 gives "0 KB", since 500/1024 ≈ 0.49 rounds down.
 * Locale.ROOT fixes the decimal point to a dot.
 */
internal fun sizeWords(b: Long): String = when { b >= 1 shl 30 -> "%.1f GB".format(Locale.ROOT, b / (1 shl 30).toDouble()); b >= 1 shl 20 -> "%.0f MB".format(Locale.ROOT, b / (1 shl 20).toDouble()); else -> "%.0f KB".format(Locale.ROOT, b / 1024.0) }
/**
 * Parses an ISO-8601 offset timestamp, moves it into the device's time zone and formats it with a
 * medium date and short time in the default locale. If parsing fails, the input string is returned
 * unchanged.
 */
internal fun whenOf(iso: String): String = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)) }.getOrDefault(iso)
