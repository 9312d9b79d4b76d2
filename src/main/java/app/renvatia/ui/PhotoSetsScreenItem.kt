/*
 * Lists the user's photo shares and lets them open, extend or close each one. A reload counter
 * keys the fetch effect, so bumping it clears the list to the loading state and refetches. The
 * shares state has three cases: null shows a spinner, an empty list shows the empty message, and
 * anything else fills a lazy list. Closing a share takes two steps: the row's button stores the
 * share in closing, and a confirm dialog then calls the close endpoint.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PhotoSharesApi
import app.renvatia.ui.kit.*
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PhotoSetsScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    Screen(title = stringResource(R.string.photoShare_sets), onBack = onBack) {
        val scope = rememberCoroutineScope()
        val ctx = LocalContext.current
        val shares = remember { mutableStateOf<List<PhotoSharesApi.Summary>?>(null) }
        // Only its changes matter. Each increment restarts the effect below.
        val reload = remember { mutableIntStateOf(0) }
        // Set when loading or closing fails. Each reload clears it.
        val error = remember { mutableStateOf<String?>(null) }
        // Share awaiting close confirmation.
        val closing = remember { mutableStateOf<PhotoSharesApi.Summary?>(null) }
        // Keyed on the counter, so each change cancels any fetch still running and starts a new
        // one.
        LaunchedEffect(reload.value) {
            shares.value = null
            error.value = null
            // A failed fetch stores an empty list rather than null, so the screen shows the empty
            // message under the error instead of spinning forever.
            runCatching { PhotoSharesApi.list(ctx) }
                .onSuccess { shares.value = it }
                .onFailure { if (it is CancellationException) throw it; shares.value = emptyList(); error.value = it.message }
        }

        error.value?.let { Banner(it, BannerTone.Danger) }
        val list = shares.value
        if (list == null) { GameLoading() }
        else if (list.isEmpty()) EmptyState(R.drawable.empty_files_light, R.drawable.empty_files_dark, stringResource(R.string.photoShare_empty))
        else LazyColumn(contentPadding = PaddingValues(S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            // Keying by id lets row state follow its share when the list changes.
            items(list, key = { it.id }) { p ->
                val pending = stringResource(R.string.photoShare_pending)
                // This label and the pending one are resolved outside joinToString, because
                // stringResource is composable and that lambda is not.
                val declined = stringResource(R.string.photoShare_declined)
                Row(
                    Modifier.fillMaxWidth().clip(Radii.lg).background(C.surface)
                        .clickable { onOpen(p.id) }.padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tinted box is always drawn, so shares without a cover still get a fixed
                    // 72dp placeholder.
                    Box(Modifier.size(72.dp).clip(Radii.md).background(C.raise)) {
                        p.coverUrl?.let {
                            AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        }
                    }
                    // The weight gives the text column all the width left after the cover and
                    // spacing.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(p.title, color = C.ink, style = Txt.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // One metadata line: the photo count, the size, then the expiry. An
                        // expired share shows the expired label in red instead of the expiry date.
                        Text(
                            stringResource(R.string.photoShare_count, p.count.toString()) + " · " +
                                p.bytes.size() + " · " +
                                (if (p.expired) stringResource(R.string.photoShare_expired)
                                else stringResource(R.string.photoShare_expiresOn, p.expiresAt.day())),
                            color = if (p.expired) C.redText else C.muted, style = Txt.xs,
                        )
                        if (p.friends.isNotEmpty()) {
                            // A friend with handle ana and status pending shows as "@ana · " plus
                            // the pending label. Any status other than pending or declined adds
                            // nothing after the handle.
                            Text(
                                p.friends.joinToString(", ") {
                                    "@" + it.handle + when (it.status) {
                                        "pending" -> " · $pending"; "declined" -> " · $declined"; else -> ""
                                    }
                                },
                                color = C.muted, style = Txt.xs, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
                            // Extend is offered even for expired shares. The helper gets the same
                            // error and reload state holders.
                            SmallButton(stringResource(R.string.photoShare_extend), onClick = {
                                scope.launch { extendPhotoShare(ctx, p, error, reload) }
                            })
                            // Only shares that have not expired can be closed.
                            if (!p.expired) {
                                SmallButton(stringResource(R.string.photoShare_close), onClick = { closing.value = p }, danger = true)
                            }
                        }
                    }
                }
            }
        }

        // The dialog stays up while a share is pending confirmation. Confirming clears it before
        // the request starts, so the dialog closes at once.
        closing.value?.let { p ->
            ConfirmDialog(
                title = stringResource(R.string.photoShare_close_q),
                body = stringResource(R.string.photoShare_close_warn),
                confirmLabel = stringResource(R.string.photoShare_close),
                destructive = true,
                onConfirm = {
                    closing.value = null
                    scope.launch {
                        runCatching {
                            // A successful close bumps the counter, which refetches the whole
                            // list. A failure only sets the error and keeps the current rows.
                            PhotoSharesApi.close(ctx, p.id)
                        }.onSuccess { reload.intValue++ }.onFailure { error.value = it.message }
                    }
                },
                onDismiss = { closing.value = null },
            )
        }
    }
}

/** Gives the share [p] another seven days; the list reloads, or [error] tells why not. */
suspend fun extendPhotoShare(ctx: Context, p: PhotoSharesApi.Summary, error: MutableState<String?>, reload: MutableIntState) {
    runCatching { PhotoSharesApi.extend(ctx, p.id, 7) }
        .onSuccess { reload.intValue++ }.onFailure { error.value = it.message }
}

/** Asks to confirm an action: [title], [body], and [confirmLabel] (in red when [destructive]). */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel, color = if (destructive) C.redText else C.blueText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(title) },
        text = { Text(body) },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}

