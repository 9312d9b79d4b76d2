/*
 * Builds parts of a file browser screen in Compose: a floating bar of actions for a
 * multi-selection, a dialog that creates a share link and shows it as text and a QR code, an icon
 * lookup by file kind, and a helper that opens a file in an outside app. The dialog keeps its
 * state in remembered values and calls DriveApi from a coroutine scope tied to the composition.
 * When the call succeeds it sets that state, which swaps the Create button for a Send button and
 * reveals the QR code.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import kotlinx.coroutines.launch

/**
 * Shows the selection count on the left and actions on the right. In the trash only restore and
 * purge are offered; elsewhere the bar offers move, star and trash. Every action only calls the
 * lambda the caller passes in.
 */
@Composable
private fun SelectionBar(
    count: Int,
    trashed: Boolean,
    onMove: () -> Unit,
    onStar: () -> Unit,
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

/**
 * Has two phases. Before a share exists, the confirm button creates one. Afterwards it sends the
 * short link again. Closing the dialog drops all of its state.
 */
@Composable
private fun ShareLinkDialog(link: String, name: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held in days and converted to hours for the request, so the default 7 becomes 168.
    var days by remember { mutableStateOf(7) }
    var pinEnabled by remember { mutableStateOf(true) }
    // Null means no share has been created yet; it decides which confirm button shows and whether
    // the link and QR code appear.
    var shortUrl by remember { mutableStateOf<String?>(null) }
    // Keeps the whole combined response string, not a single URL.
    var fullUrl by remember { mutableStateOf<String?>(null) }
    // Expiry choices in days, each mapped to its label.
    val expiryChoices = listOf(1, 7, 30, 90).associateWith {
        // The day count is passed to the string resource as text.
        stringResource(R.string.mobile_filesDays, it.toString())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
        title = { Text(stringResource(R.string.mobile_filesShareLink)) },
        text = {
            Column {
                Text(stringResource(R.string.mobile_filesExpiresIn))
                Row(modifier = Modifier.padding(vertical = S.xs)) {
                    expiryChoices.forEach { (d, label) ->
                        val selected = days == d
                        // The chip for the chosen expiry gets a navy background and onBlue text;
                        // the others use the page colour and ink.
                        Box(
                            modifier = Modifier
                                .padding(end = S.xs)
                                .clip(PillShape)
                                .background(if (selected) C.navy else C.page, PillShape)
                                .clickable {
                                    days = d
                                }
                                .padding(horizontal = S.sm, vertical = S.xs),
                        ) {
                            Text(
                                label,
                                style = Txt.sm,
                                color = if (selected) C.onBlue else C.ink,
                            )
                        }
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { pinEnabled = !pinEnabled },
                ) {
                    Checkbox(checked = pinEnabled, onCheckedChange = { pinEnabled = it })
                    Text(stringResource(R.string.mobile_filesAskPin), style = Txt.sm)
                }
                Text(stringResource(R.string.mobile_filesPinHint), style = Txt.xs)
                shortUrl?.let {
                    Text(it, modifier = Modifier.padding(top = S.xs))
                    Box(modifier = Modifier.padding(vertical = S.xs).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Encodes the full combined response when present, otherwise the short
                        // URL, at 420 px.
                        QrImage(content = fullUrl ?: it, sizePx = 420, contentDescription = stringResource(R.string.mobile_filesShareQr))
                    }
                }
            }
        },
        confirmButton = {
            if (shortUrl == null) {
                TextButton(onClick = {
                    scope.launch {
                        // Failures are caught and not handled, so shortUrl stays null and the
                        // Create button remains.
                        runCatching { DriveApi.createShare(context, link, name, days * 24, pinEnabled) }
                            .onSuccess { combined ->
                                val urls = combined.split(", ").map { c -> if (c.startsWith("http")) c else "${link}/$c" }
                                // The first part is shown and the last part is sent. With a single
                                // part both are the same URL.
                                shortUrl = urls.first()
                                fullUrl = combined
                                val sendable = urls.last()
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, sendable)
                                }
                                // The share chooser opens as soon as the share is created, with no
                                // further tap.
                                context.startActivity(
                                    Intent.createChooser(send, context.getString(R.string.mobile_sendLink))
                                )
                            }
                    }
                }) { Text(stringResource(R.string.mobile_filesCreate)) }
            } else {
                // Sends shortUrl, which is the first part, while the first send used the last
                // part.
                TextButton(onClick = {
                    val copy = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shortUrl)
                    }
                    context.startActivity(
                        Intent.createChooser(copy, context.getString(R.string.mobile_sendLink))
                    )
                }) { Text(stringResource(R.string.mobile_filesSend)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_filesClose)) } },
    )
}

/**
 * Unknown kinds, including an empty string, fall back to Ink.file.
 */
@Composable
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "archive" -> Ink.inventory
    "audio" -> Mono.music
    "image" -> Mono.story
    "video" -> Mono.clip
    "document" -> Ink.description
    else -> Ink.file
}

private suspend fun openWith(context: Context, file: DriveApi.File) {
    val url = DriveApi.viewUrl(context, file.id)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), file.mime ?: "*/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
