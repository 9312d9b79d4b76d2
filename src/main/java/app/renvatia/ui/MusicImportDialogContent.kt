/*
 * Renders the body of a music import sheet as a scrolling column. The caller owns all the state:
 * the typed link, the chosen category and the new-category flag arrive as MutableState, and the
 * server-derived values arrive as plain parameters (normalized link, download job, check results,
 * error). Edits write straight back into that state, and the connect button passes the current
 * draft to onDraft before calling onConnect. While locked, the fields and button are disabled and
 * chip clicks do nothing. Below the inputs it shows, in order, job progress, duplicate-check
 * status, similar matches and any error.
 */
package app.renvatia.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.fieldColors
import java.net.URI

/** Sheet body: connect button, link field, category picker, download status, duplicate warning, error. */
@Composable
private fun MusicImportDialogContent(
    locked: Boolean,
    onDraft: (url: String, folder: String?) -> Unit,
    onConnect: () -> Unit,
    normalized: String?,
    job: MusicApi.DownloadStatus?,
    checking: Boolean,
    checked: MusicApi.DownloadCheck?,
    similar: MusicApi.DownloadCheck?,
    error: String?,
    textState: MutableState<String>,
    folderState: MutableState<String>,
    categories: List<String>,
    creatingState: MutableState<Boolean>,
    running: Boolean,
) {
    // These delegated vars read and write the caller's MutableState, so the caller sees every edit
    // and the values outlive this composable.
    var text by textState
    var folder by folderState
    var creating by creatingState
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Hands the typed link and category back before connecting.
        TextButton(
            onClick = { onDraft(text, folder.trim().ifBlank { null }); onConnect() },
            enabled = !locked,
        ) { Text(stringResource(R.string.mobile_connectYouTube)) }
        // Input is capped at 8000 characters. When the field loses focus and a normalized link
        // exists, the text is replaced by that normalized form.
        OutlinedTextField(
            text, { text = it.take(8000) }, Modifier.fillMaxWidth()
                .onFocusChanged { if (!it.isFocused && normalized != null) text = normalized },
            textStyle = Txt.body, maxLines = 4, enabled = !locked,
            label = { Text(stringResource(R.string.mobile_playYouTubeHint)) },
            colors = fieldColors(),
        )
        // A non-null normalized value means the link was recognised. Non-blank text without one
        // shows the invalid hint, and empty text shows neither.
        if (normalized != null) Text(normalized, style = Txt.xs, color = C.muted)
        else if (text.isNotBlank()) Text(stringResource(R.string.mobile_playYouTubeInvalid), style = Txt.xs, color = C.red)
        // Category picker: none, one of the existing categories, or a new one typed below.
        Text(stringResource(R.string.mobile_playCategory), style = Txt.label, color = C.muted)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            // A blank folder means no category, and onDraft receives it as null because the button
            // trims it and maps blank to null.
            Chip(stringResource(R.string.mobile_playNoCategory), !creating && folder.isBlank()) {
                if (!locked) { folder = ""; creating = false }
            }
            categories.forEach { category ->
                Chip(category, !creating && folder == category) { if (!locked) { folder = category; creating = false } }
            }
            Chip("+ " + stringResource(R.string.mobile_playNewCategory), creating) {
                // Entering create mode clears folder only when it holds an existing category, so a
                // new name typed earlier is kept.
                if (!locked) { creating = true; if (folder in categories) folder = "" }
            }
        }
        // In create mode, folder holds the typed name, capped at 120 characters. No
        // existing-category chip shows as selected, even if the name equals one, because each
        // requires creating to be false.
        if (creating) {
            OutlinedTextField(
                folder, { folder = it.take(120) }, Modifier.fillMaxWidth(),
                singleLine = true, enabled = !locked, textStyle = Txt.body,
                label = { Text(stringResource(R.string.mobile_playNewCategoryName)) },
                colors = fieldColors(),
            )
        }
        job?.let {
            // Any unrecognised status falls back to the queued label. An error status gets the
            // sign-in label only for that one error code.
            val label = when (it.status) {
                "downloading" -> R.string.mobile_playYouTubeDownloading
                "converting" -> R.string.mobile_playYouTubeConverting
                "uploading" -> R.string.mobile_playYouTubeUploading
                "done" -> R.string.mobile_playYouTubeDone
                "error" -> if (it.errorCode == "youtube_sign_in_required") R.string.mobile_playYouTubeSignIn else R.string.mobile_playYouTubeError
                else -> R.string.mobile_playYouTubeQueued
            }
            // The percentage and bar appear only while running. For example, progress 42 gives the
            // suffix " · 42%" and a bar filled to 0.42.
            Text(stringResource(label) + if (running) " · ${it.progress}%" else "", style = Txt.sm, color = C.muted)
            if (running) GameLoading(Modifier.fillMaxWidth(), it.progress / 100f, null)
        }
        if (checking) Text(stringResource(R.string.mobile_playYouTubeChecking), style = Txt.sm, color = C.muted)
        checked?.title?.let { Text(stringResource(R.string.mobile_playYouTubeLinkTitle, it), style = Txt.sm, color = C.ink) }
        // A check with no title is treated as a failed check and shown in warning colour. A titled
        // check is shown as no duplicate in green. Either line is hidden when similar matches
        // exist.
        if (checked != null && similar == null) Text(
            "✓ " + stringResource(if (checked.title == null) R.string.mobile_playYouTubeCheckFailed else R.string.mobile_playYouTubeNoDuplicate),
            style = Txt.sm, color = C.meaning(if (checked.title == null) C.warning else C.green),
            fontWeight = FontWeight.SemiBold,
        )
        // Each match shows its title, then the artist and category, with a missing category
        // replaced by the no-category label.
        similar?.let { match ->
            val warn = C.meaning(C.red)
            Text(
                stringResource(R.string.mobile_playYouTubeSimilar, match.matches.size.toString()),
                style = Txt.sm, color = warn, fontWeight = FontWeight.SemiBold,
            )
            match.matches.forEach { song ->
                Row(
                    Modifier.fillMaxWidth().border(1.dp, warn.copy(alpha = 0.5f), Radii.sm)
                        .padding(horizontal = S.sm, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(song.title, style = Txt.sm, color = warn, fontWeight = FontWeight.SemiBold, maxLines = 2)
                        Text(
                            listOfNotNull(song.artist, song.folder ?: stringResource(R.string.mobile_playNoCategory)).joinToString(" · "),
                            style = Txt.xs, color = C.muted, maxLines = 1,
                        )
                    }
                    // toInt truncates, so a score of 0.873 shows as 87%.
                    Text("${(song.score * 100).toInt()}%", style = Txt.xs, fontWeight = FontWeight.SemiBold, color = C.muted)
                }
            }
        }
        // Any error message is shown last, beneath all other status lines.
        error?.let { Text(it, style = Txt.xs, color = C.red) }
    }
}

/**
 * The YouTube import dialog: a link and a category; Check looks the link up for similar songs in
 * the library, then Import starts the download, whose progress shows until it is done.
 */
@Composable
fun MusicImportDialog(
    folder: String?,
    job: MusicApi.DownloadStatus?,
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onCheck: (String, String?) -> Unit,
    onConnect: () -> Unit,
    draft: String,
    onDraft: (String, String?) -> Unit,
    categories: List<String>,
    check: MusicApi.DownloadCheck?,
    checking: Boolean,
    onImport: () -> Unit,
) {
    val text = remember { mutableStateOf(draft) }
    val target = remember { mutableStateOf(folder.orEmpty()) }
    val creating = remember { mutableStateOf(folder != null && folder !in categories) }
    val running = job != null && job.status !in listOf("done", "error")
    val link = normalizeYouTubeLink(text.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.mobile_playDownload)) },
        text = {
            MusicImportDialogContent(
                submitting || running, onDraft, onConnect, link, job, checking, check,
                check?.takeIf { it.matches.isNotEmpty() }, error, text, target, categories, creating, running,
            )
        },
        confirmButton = {
            if (check != null && check.url == link) {
                TextButton(onClick = onImport, enabled = !submitting && !running) { Text(stringResource(R.string.mobile_playDownload)) }
            } else {
                TextButton(onClick = { onCheck(link ?: return@TextButton, target.value.trim().ifBlank { null }) }, enabled = link != null && !checking && !running) {
                    Text(stringResource(R.string.common_search))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
    )
}

/** The watch link of a YouTube video link (watch, youtu.be, shorts, live, embed; www, m or music), or null. */
internal fun normalizeYouTubeLink(text: String): String? {
    val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
    val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.")?.removePrefix("music.") ?: return null
    val path = uri.path.orEmpty()
    val id = when {
        host == "youtu.be" -> path.trim('/').substringBefore('/')
        host != "youtube.com" -> null
        path == "/watch" -> uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
        else -> listOf("/shorts/", "/live/", "/embed/").firstOrNull { path.startsWith(it) }
            ?.let { path.removePrefix(it).substringBefore('/') }
    }
    return id?.takeIf { Regex("[A-Za-z0-9_-]{11}").matches(it) }?.let { "https://www.youtube.com/watch?v=$it" }
}
