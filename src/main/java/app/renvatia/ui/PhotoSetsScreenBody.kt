/*
 * Renders the photo-set list screen from state that the caller owns and this class only reads or
 * passes on. errorState and setsState are read on each recomposition, and setsState being null,
 * empty or non-empty picks between the spinner, the empty text and the list. Both the header close
 * button and the system back gesture call onClose. Each row gets the same scope, context, error,
 * reload and closing states, so row actions can report errors, trigger reloads or mark a set as
 * pending without this body handling any of it.
 */
package app.renvatia.ui

import android.content.Context
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.PhotoSharesApi
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.launch

/** The PhotoSets-screen content: header with close button, error line, then loading, empty text
 *  or the list of sets. */
internal class PhotoSetsScreenBody(
    private val onClose: () -> Unit, private val onOpen: (PhotoSharesApi.Summary) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope, private val ctx: Context,
    private val errorState: MutableState<String?>, private val setsState: MutableState<List<PhotoSharesApi.Summary>?>,
    private val reloadState: MutableIntState, private val closingState: MutableState<PhotoSharesApi.Summary?>,
) { @Composable operator fun invoke() {
    // Both values are read once at the top, so the error line and the branches below decide from
    // the same snapshot. Reading .value during composition also makes this body recompose when
    // either state changes.
    val error = errorState.value
    val sets = setsState.value
    // While this body is in composition, the system back gesture calls onClose, the same as the
    // header button.
    BackHandler(onBack = onClose)
    Column(
        modifier = Modifier.fillMaxSize().background(C.bg, RectangleShape).statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
    ) {
        // The title has weight 1f and so takes all free width, which pushes the close button to
        // the right end of the width-capped row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.widthIn(max = READABLE).fillMaxWidth().padding(S.md)) {
            Text(stringResource(R.string.photoShare_sets), color = C.ink, style = Txt.lg, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { PhotoSetsCloseLabel() }
        }
        // The error line sits above every branch, so it can show together with the list or the
        // empty text when a later row action fails.
        if (error != null) Text(error, color = C.redText, style = Txt.sm, modifier = Modifier.widthIn(max = READABLE).fillMaxWidth().padding(horizontal = S.md))
        when {
            // If sets is null and an error is set, nothing is drawn under the error line. For
            // example, error "x" with sets null shows only "x", with no spinner.
            sets == null -> if (error == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { GameLoading() }
            // An empty list means the sets have loaded and there are none, which is different from
            // null (not loaded yet).
            sets.isEmpty() -> Text(stringResource(R.string.photoShare_empty), color = C.muted, style = Txt.body, modifier = Modifier.widthIn(max = READABLE).fillMaxWidth().padding(S.md))
            else -> LazyColumn(
                modifier = Modifier.widthIn(max = READABLE).fillMaxSize().testTag("photo-sets"),
                contentPadding = PaddingValues(S.md), verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // The lambda captures s, so tapping a row calls onOpen with that row's own
                // summary.
                items(sets) { s -> PhotoSetsItem(s = s, onOpen = { onOpen(s) }, scope = scope, ctx = ctx, errorState = errorState, reloadState = reloadState, closingState = closingState) }
            }
        }
    }
}
}

/**
 * One of my photo sets in the list: its title, photo count, size and expiry; a tap opens it, and
 * it can be extended or closed (after the question that [closingState] holds open).
 */
@Composable
fun PhotoSetsItem(
    s: PhotoSharesApi.Summary,
    onOpen: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context,
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
    closingState: MutableState<PhotoSharesApi.Summary?>,
) {
    Row(
        Modifier.fillMaxWidth().background(C.surface, RectangleShape).clickable(onClick = onOpen).padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(s.title, color = C.ink, style = Txt.body)
            Text(
                stringResource(R.string.photoShare_count, s.count.toString()) + " · " + s.bytes.size() + " · " +
                    if (s.expired) stringResource(R.string.photoShare_expired)
                    else stringResource(R.string.photoShare_expiresOn, s.expiresAt.day()),
                color = if (s.expired) C.redText else C.muted, style = Txt.xs,
            )
        }
        SmallButton(stringResource(R.string.photoShare_extend), { scope.launch { extendPhotoShare(ctx, s, errorState, reloadState) } })
        if (!s.expired) SmallButton(stringResource(R.string.photoShare_close), { closingState.value = s }, danger = true)
    }
    if (closingState.value == s) AlertDialog(
        onDismissRequest = { closingState.value = null },
        confirmButton = { PhotoSetsCreateButton(scope, ctx, s, closingState, errorState, reloadState)() },
        dismissButton = { PhotoSetsCloseButton(closingState)() },
        title = { Text(stringResource(R.string.photoShare_close_q)) },
        text = { Text(stringResource(R.string.photoShare_close_warn)) },
        containerColor = C.surface,
    )
}

/** The label of the list's close button and of the close question's cancel. */
@Composable
fun PhotoSetsCloseLabel() = Text(stringResource(R.string.common_close))

/** The label of the close question's confirm: the set closes. */
@Composable
fun PhotoSetsCreateLabel() = Text(stringResource(R.string.photoShare_close))

/** Closes the photo set [summary] (its link stops working); the list reloads, or [error] tells why not. */
suspend fun PhotoSetsCreate(ctx: Context, summary: PhotoSharesApi.Summary, error: MutableState<String?>, reload: MutableIntState) {
    runCatching { PhotoSharesApi.close(ctx, summary.id) }
        .onSuccess { reload.intValue++ }.onFailure { error.value = it.message }
}
