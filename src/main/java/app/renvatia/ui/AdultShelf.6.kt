/*
 * Shows private media in Compose: a name-entry dialog and a full-screen swipeable viewer whose
 * pages each load one file's image through Coil. Both dialogs set the secure flag, which keeps
 * their windows out of screenshots and screen recordings. Each page first loads the file's
 * thumbUrl. On a load error, a counter goes up, an effect asks AdultApi.viewUrl for a fresh
 * address, and that address rebuilds the image request. AdultApi.cacheScope is part of every state
 * key and memory cache key, so when it changes, per-file state and cached bitmaps are dropped.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.R
import app.renvatia.net.AdultApi
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.util.concurrent.CancellationException

/** Текстовый ввод имени. */
@Composable
private fun NameDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without keys, so edits survive recomposition and initialName is read only when
    // the dialog first enters composition.
    val name = remember { mutableStateOf(initialName) }
    // Confirm stays disabled while the text is empty or only whitespace, and the callback receives
    // the text as typed, untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Txt.h3) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.value) },
                enabled = name.value.isNotBlank(),
                content = { Text(stringResource(android.R.string.ok)) },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text(stringResource(R.string.adult_cancel)) })
        },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}

/**
 * Full-screen black dialog that pages through list, with a close button at the top left and a page
 * counter near the bottom.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PrivateImageViewer(
    list: List<AdultApi.File>,
    initialPage: Int,
    onDismiss: () -> Unit,
) {
    // Clamps the start page into the list. With 3 files, a request for page 7 opens page 2. An
    // empty list gives 0, because lastIndex -1 is raised to 0 before it is used as the upper
    // bound.
    val state = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (list.lastIndex).coerceAtLeast(0)),
        pageCount = { list.size },
    )
    // Сброс зума при смене страницы, чтобы пейджер снова листался.
    var zoomed by remember { mutableStateOf(false) }
    LaunchedEffect(state.currentPage) { zoomed = false }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Swiping is off while zoomed is true, so paging does not compete with a zoomed image.
            HorizontalPager(
                state = state,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed,
            ) { page ->
                PrivateThumb(list[page], Modifier.fillMaxSize())
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .padding(8.dp)
                    .background(Color(0x66000000), CircleShape)
                    .align(Alignment.TopStart),
            ) { Icon(Icons.Outlined.Close, null, tint = Color.White) }
            // currentPage is zero-based, so the first of 5 files reads "1 / 5".
            Text(
                "${state.currentPage + 1} / ${list.size}",
                style = Txt.body,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 64.dp)
                    .background(Color(0x66000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun PrivateThumb(file: AdultApi.File, modifier: Modifier) {
    val context = LocalContext.current
    // область кэша входит в ключи: при её смене состояние и картинка сбрасываются
    val session = AdultApi.cacheScope
    // Also keyed on thumbUrl, so a new thumbUrl from the list replaces any address fetched on an
    // earlier retry.
    val url = remember(file.id, session, file.thumbUrl) {
        mutableStateOf(file.thumbUrl)
    }
    // Retry counter, reset to 0 when the file or the cache scope changes.
    val attempt = remember(file.id, session) { mutableIntStateOf(0) }
    // при повторной попытке берём у сервера свежий адрес просмотра
    LaunchedEffect(attempt.intValue) {
        // Attempt 0 is the first load and uses thumbUrl unchanged. Only attempts from 1 upward
        // fetch an address from the server.
        if (attempt.intValue <= 0) return@LaunchedEffect
        try {
            // Videos, and files whose thumbUrl has v=thumb, ask for "thumb", and everything else
            // asks for "orig". For example, ...?v=thumb gives "thumb" and ...?v=full gives "orig".
            val size = if (file.kind == "video" || file.thumbUrl?.let {
                    Uri.parse(it).getQueryParameter("v")
                } == "thumb") "thumb" else "orig"
            url.value = AdultApi.viewUrl(context, file.id, size)
        } catch (e: CancellationException) {
            // Cancellation is passed on, so the effect ends when attempt changes again or the
            // thumb leaves composition.
            throw e
        } catch (e: Exception) {
            // остаётся прежний адрес
        }
    }
    // The memory key holds the scope and file id but not the URL, so a refreshed address for the
    // same file maps to the same entry. Disk caching is disabled, so Coil writes nothing to
    // storage.
    val request = remember(url.value, session) {
        ImageRequest.Builder(context)
            .data(url.value)
            .memoryCacheKey("adult-thumb:$session:${file.id}")
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }
    // An error raises attempt, which restarts the effect above. A fetched address changes url,
    // which rebuilds the request and reloads the image.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        // ошибка загрузки → новая попытка с адресом от сервера
        onState = { if (it is AsyncImagePainter.State.Error) attempt.intValue += 1 },
        contentScale = ContentScale.Crop,
    )
}
