/*
 * Lays out the full-screen story viewer: a tinted backdrop with a drag handler for dismissal, a
 * pager of story pages that follows and shrinks with the drag, and a fading overlay above the
 * current page. Drag offset, zoom and chrome visibility live in caller-owned MutableState, so the
 * handler, pager and overlay react to the same values on each recomposition.
 */
package app.renvatia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.ShareBar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StoryViewerContent(
    onClose: () -> Unit,
    vertical: Boolean,
    dragY: MutableState<Float>,
    zoomed: MutableState<Boolean>,
    items: List<ViewerItem>,
    pager: PagerState,
    imeUp: Boolean,
    focus: FocusManager,
    chrome: MutableState<Boolean>,
    sharedBy: String?,
    ctx: Context,
    readOnly: Boolean,
    note: MutableState<String?>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    chatOpen: MutableState<Boolean>,
    captionOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    // The backdrop fades out as the page is dragged away, but never below 30 %.
    val dragScale = (1f - abs(dragY.value) / 900f).coerceIn(0.3f, 1f)
    // With dragY at 450 px the backdrop alpha is 0.5; from 630 px on it stays at the 0.3 floor.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.stage.copy(alpha = dragScale), RectangleShape)
            .pointerInput(Unit) {
                // Keyed on Unit, the handler starts once instead of restarting on recomposition;
                // dragY and zoomed are passed as state holders, so it works on their current
                // values.
                storyViewerDrag(dragY, vertical, onClose, zoomed)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val pageContent: @Composable (Int) -> Unit = { index ->
            storyPage(items, pager, zoomed, imeUp, focus, chrome)(index)
        }
        // The page follows the finger through translationY and shrinks slightly, for example to
        // 0.9 of its size at a 600 px drag.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer(
                    translationY = dragY.value,
                    scaleX = 1f - (abs(dragY.value) / 6000f),
                    scaleY = 1f - (abs(dragY.value) / 6000f),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (vertical) {
                VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { pageContent(it) }
            } else {
                // While zoomed, swipes stay with the zoomed page instead of turning pages; one
                // extra page on each side stays composed.
                HorizontalPager(
                    state = pager, modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = !zoomed.value,
                ) { pageContent(it) }
            }
        }
        // Requires items to cover every pager index, since this lookup throws on an out-of-range
        // page.
        val item = items[pager.currentPage]
        // Any nonzero drag fades the overlay out, and it returns only when dragY is back at
        // exactly 0 with chrome on.
        AnimatedVisibility(
            visible = chrome.value && dragY.value == 0f,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            StoryViewerContent(
                onClose, item, items, pager, sharedBy, ctx,
                readOnly, note,
                scope, onChanged, chatOpen, captionOpen, deleteOpen,
            )
        }
    }
}

/*
 * Draws the overlay laid over one viewer item. A top bar holds the close control, who shared the
 * item, the local day and time, a download button and a page counter. A bottom panel holds the
 * caption, visibility, coordinates, a note, sharing and edit actions. The caller owns all state:
 * this code reads note and pager.currentPage, and only ever sets chatOpen, captionOpen and
 * deleteOpen to true. Publishing is the one action that runs work itself, in the caller's scope,
 * and it reports success through onChanged; with readOnly set, only the top bar, the caption and
 * the note remain.
 */
@Composable
fun StoryViewerContent(
    onClose: () -> Unit,
    item: ViewerItem,
    items: List<ViewerItem>,
    pager: androidx.compose.foundation.pager.PagerState,
    sharedBy: String?,
    ctx: Context,
    readOnly: Boolean,
    note: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    onChanged: () -> Unit,
    chatOpen: MutableState<Boolean>,
    captionOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    // Box stacks the top Row and the bottom Column over the same full-screen area; the Column is
    // pinned with align(BottomCenter) while the Row stays at the top-start default.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The gradient fades from the stage tint to transparent going down, so the text stays
        // readable over any photo, and statusBarsPadding keeps the row below the system status
        // bar.
        Row(
            Modifier.fillMaxWidth()
                .background(
                    Brush.verticalGradient(listOf(C.stage.copy(alpha = 0.6f), Color.Transparent)),
                )
                .statusBarsPadding()
                .padding(horizontal = S.sm, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Text("", color = C.onBlue, style = Txt.lg)
            }
            // weight(1f) gives this text column all the space left over, which pushes the download
            // button and the counter to the right edge.
            Column(Modifier.weight(1f)) {
                if (sharedBy != null) Text(stringResource(
                        R.string.mobile_playFromWho, sharedBy), color = C.onBlue, style = Txt.sm)
                // Подпись дня трактуем как TZ-наивную локальную — берём
                // день из локального момента, день по takenAt как фолбэк.
                val localM = remember(item.takenAt) {
                    localMoment(ctx, item.takenAt)
                }
                // There are two fallbacks: if localMoment returns null, or prettyDay cannot format
                // the local date and returns null, the title is built from the raw takenAt string
                // instead.
                val dayTitle = localM?.let { prettyDay(it.toLocalDate()) ?: prettyDay(item.takenAt) } ?: prettyDay(item.takenAt)
                Text(dayTitle, color = C.onBlue, style = Txt.sm, fontWeight = FontWeight.SemiBold)
                // The fallback slices the raw string: in an ISO form like YYYY-MM-DDTHH:MM:SS,
                // characters 0 to 10 are the date and the T, so drop(11).take(5) leaves HH:MM.
                val hhmm = localM?.let { "%02d:%02d".format(it.hour, it.minute) } ?: item.takenAt.drop(11).take(5)
                Text(hhmm, color = C.onBlue.copy(alpha = 0.7f), style = Txt.xs)
            }
            OriginalDownloadButton(item.fileId, compact = true)
            // currentPage is zero-based, so the first of three pages reads "1 / 3"; a single item
            // shows no counter at all.
            if (items.size > 1) {
                Text(
                    "${pager.currentPage + 1} / ${items.size}",
                    modifier = Modifier.background(C.stage.copy(alpha = 0.35f), Radii.pill)
                        .padding(horizontal = S.sm, vertical = 4.dp),
                    color = C.onBlue.copy(alpha = 0.85f),
                    style = Txt.xs,
                )
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, C.stage.copy(alpha = 0.75f))),
                )
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                .padding(horizontal = S.md)
                .padding(top = S.xl, bottom = S.sm),
        ) {
            // Подпись к фото.
            val photoCaption = item.caption?.takeIf { it.isNotBlank() && item.url != null }
            // The caption is shown only when it is non-blank and the item has a url; the
            // navigation label further down uses the caption without the url check.
            if (photoCaption != null) {
                Text(
                    photoCaption,
                    modifier = Modifier.padding(bottom = S.xs),
                    color = C.onBlue,
                    style = Txt.sm,
                )
            }
            if (!readOnly) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bullet prefix and full-opacity colour mark a public item; a private one
                    // gets the plain, dimmer label.
                    Text(
                        (if (item.public) "● " else "") + stringResource(if (item.public) R.string.mobile_published else R.string.mobile_private),
                        color = if (item.public) C.onBlue else C.onBlue.copy(alpha = 0.75f),
                        style = Txt.xs,
                    )
                    if (item.lat != null && item.lng != null) {
                        Text(
                            "📍 %.4f, %.4f".format(item.lat, item.lng),
                            modifier = Modifier.clickable {
                                // The q= query repeats the coordinates, so map apps place a marker
                                // there rather than only centring the view.
                                val uri = Uri.parse("geo:${item.lat},${item.lng}?q=${item.lat},${item.lng}")
                                try {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (e: ActivityNotFoundException) {
                                    // No installed app handles map links; the tap does nothing.
                                }
                            },
                            color = C.onBlue.copy(alpha = 0.75f),
                            style = Txt.xs,
                        )
                    }
                    // Навигация от своего фото к его месту.
                    if (item.lat != null && item.lng != null) {
                        // The caption, cut to its first 40 characters, names the destination; a
                        // blank or missing caption falls back to the generic place string.
                        val placeName = item.caption?.takeIf { it.isNotBlank() }?.take(40)
                            ?: stringResource(R.string.mobile_navPhotoPlace)
                        Text("➤ " + stringResource(R.string.mobile_navNavigate),
                            Modifier.border(1.dp, C.onBlue.copy(alpha = 0.6f), RectangleShape)
                                .pressable { NavigateTo.open(ctx, item.lat, item.lng, placeName) }
                                .padding(horizontal = S.sm, vertical = 3.dp),
                            color = C.onBlue, style = Txt.xs, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // note is read on every recomposition, so whatever text the caller stores there
            // appears in yellow under the status row and disappears when it is set back to null.
            note.value?.let {
                Text(it, color = C.yellow, style = Txt.xs)
            }
            Spacer(Modifier.height(S.sm))

            // Панель «поделиться» под фото.
            if (!readOnly) {
                // The handle and the optional message go out as an offer of this item; the bar
                // shows the handle it reached, or why not.
                ShareBar(
                    { handle, message ->
                        runCatching { StoriesApi.share(ctx, item.id, item.isShort, handle, message); handle }
                    },
                    Modifier.padding(bottom = S.sm),
                )
            }
            if (!readOnly) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.Top,
                ) {
                    BarAction(if (item.public) Ink.lock else Ink.public,
                        stringResource(if (item.public) R.string.mobile_unpublish else R.string.mobile_publish)) {
                        // The new flag is the negation of item.public as captured in this
                        // composition; onChanged runs only when the change went through, so a
                        // failed call triggers no refresh.
                        scope.launch {
                            if (runCatching { StoriesApi.setVisibility(ctx, item.id, item.isShort, !item.public) }.isSuccess) onChanged()
                        }
                    }
                    // «Отправить в чат» — только для фото с файлом и ссылкой.
                    if (item.fileId != null && item.url != null) {
                        BarAction(Ink.send, stringResource(R.string.chat_sendToChat)) {
                            // This action and the two below only raise a flag the caller owns;
                            // nothing in this composable sets it back to false.
                            chatOpen.value = true
                        }
                    }
                    BarAction(Ink.edit, stringResource(R.string.common_edit)) {
                        captionOpen.value = true
                    }
                    BarAction(Ink.delete, stringResource(R.string.common_delete)) {
                        deleteOpen.value = true
                    }
                }
            }
        }
    }
}
