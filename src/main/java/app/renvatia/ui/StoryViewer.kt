/*
 * Shows a full-screen, swipeable viewer over a list of story items. It plays video or shows a
 * zoomable still only for the page the pager has settled on, under StoryViewerContent's overlay
 * (caption, place, counter, and publish, send, edit or delete for that item). The viewer holds one
 * flag per dialog, plus a shared zoom flag; the image pane writes the zoom flag and the pager reads
 * it to lock swiping. Dialogs act on the item at the pager's current page and call StoriesApi on a
 * scope tied to the viewer. Failures show in the overlay's note line, and success goes out through
 * onChanged (and onClose after a delete). Helpers below draw text stories over a gradient and format
 * API timestamps and dates.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.player.VideoSource
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.launch

// ── shared bits ───────────────────────────────────────────────────────────────

@Composable
internal fun BarAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // An icon above a one-line label, with the whole column as the press target, so the label area
    // is clickable too.
    Column(
        modifier = Modifier.pressable(onClick = onClick).padding(horizontal = S.md, vertical = S.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, tint = C.onBlue, modifier = Modifier.size(22.dp))
        Text(label, style = Txt.xs, color = C.onBlue, maxLines = 1)
    }
}

@Composable
fun ShareDialog(onDismiss: () -> Unit, onSend: (String, String?) -> Unit) {
    // Both fields are remembered inside the dialog, so they are dropped when it leaves composition
    // and a reopened dialog starts empty.
    var handle by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Send passes the handle exactly as typed, with no trimming, and turns a blank note into null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSend(handle, note.ifBlank { null }) }) { Text("Send") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Send as message") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                Text("Share with an alumnus' handle", style = Txt.bodyStrong)
                ThemedTextField(
                    value = handle, onValueChange = { handle = it },
                    placeholder = { Text("@handle") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                ThemedTextField(
                    value = note, onValueChange = { note = it },
                    placeholder = { Text("Add a note (optional)") },
                    maxLines = 2, modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * One page of the viewer: a story, clip or shared photo. [url] is its full-size picture (null for a
 * text story, which shows [caption] on [bgGradient]); [fileId] names the file behind it.
 */
data class ViewerItem(
    val id: String,
    val isShort: Boolean,
    val video: Boolean,
    val url: String?,
    val caption: String?,
    val public: Boolean,
    val takenAt: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val bgGradient: String? = null,
    val fileId: String? = null,
    val thumb: String? = null,
)

/** The app's outlined text field in the theme's colours. */
@Composable
fun ThemedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    singleLine: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
) = OutlinedTextField(value, onValueChange, modifier, singleLine = singleLine, maxLines = maxLines,
    placeholder = placeholder, colors = fieldColors())

// ── viewer ────────────────────────────────────────────────────────────────────

@Composable
fun StoryViewer(
    items: List<ViewerItem>,
    startIndex: Int,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    liveDate: Boolean = false,
    resharing: Boolean = false,
    recipientHandle: String? = null,
    shared: Boolean = false,
    fromName: String? = null,
    over: Boolean = false,
    attribution: String? = null,
) {
    // An empty list closes at once and draws nothing; this also keeps the clamp below away from
    // coerceIn(0, -1), which would throw.
    if (items.isEmpty()) { onClose(); return }
    val ctx = LocalContext.current
    val cc = rememberCoroutineScope()
    // An out-of-range start is clamped, e.g. startIndex 7 with 3 items opens page 2, and -1 opens
    // page 0.
    val startPage = startIndex.coerceIn(0, items.size - 1)
    val pager = rememberPagerState(initialPage = startPage, pageCount = { items.size })

    var shareOpen by remember { mutableStateOf(false) }
    // The overlay raises these flags: caption edit, delete, send to chat; its note line is the status.
    val captionOpen = remember { mutableStateOf(false) }
    var editOpen by captionOpen
    val deleteOpenState = remember { mutableStateOf(false) }
    var deleteOpen by deleteOpenState
    // forward the current item, same media, caption intact
    val chatOpen = remember { mutableStateOf(false) }
    var sendOpen by chatOpen
    val note = remember { mutableStateOf<String?>(null) }
    var observed by note // status line
    // Kept as a MutableState object rather than a delegated var so ZoomableImage can write it
    // directly.
    val imageZoomed = remember { mutableStateOf(false) } // a zoomed still stops paging
    val focusMan = LocalFocusManager.current
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // A keyboard inset above zero means a text field is being typed into; swiping is then disabled
    // so the pager doesn't move under the dialog.
    val imeVisible = ime.getBottom(density) > 0
    // How far the page is pulled down to close, and whether the overlay shows (a tap toggles it).
    val dragY = remember { mutableStateOf(0f) }
    val chrome = remember { mutableStateOf(true) }

    FullScreenLayer(onClose) {
        // Someone else's item (shared with me, or a photo set's) is shown read-only, with its sender.
        StoryViewerContent(
            onClose, false, dragY, imageZoomed, items, pager, imeVisible, focusMan, chrome, fromName ?: attribution,
            ctx, shared || over, note, cc, onChanged, chatOpen, captionOpen, deleteOpenState,
        )
    } // FullScreenLayer

    // Uses currentPage, not settledPage, so a dialog opened mid-swipe acts on the page nearest the
    // snap position.
    val locked = items[pager.currentPage]
    // The sheet appears only when the item has a fileId. A blank caption is sent as null, and the
    // thumbnail is preferred over the full url for the preview.
    if (sendOpen) {
        val fileId = locked.fileId
        if (fileId != null) {
            SendToChatSheet(
                if (locked.video) "video" else "image",
                fileId,
                locked.caption?.takeIf { it.isNotBlank() },
                locked.thumb ?: locked.url,
                { sendOpen = false },
            )
        }
    }
    if (shareOpen) {
        ShareDialog(
            onDismiss = { shareOpen = false },
            onSend = { handle, note ->
                cc.launch {
                    // Runs on the viewer's scope, so the request is cancelled if the viewer leaves
                    // composition.
                    val err = runCatching { StoriesApi.share(ctx, locked.id, locked.isShort, handle, note) }.exceptionOrNull()
                    observed = if (err == null) "sent to @$handle" else "could not reach @$handle"
                    // The dialog stays open until the request returns, then closes whether or not
                    // it succeeded.
                    shareOpen = false
                }
            },
        )
    }
    // owner editing their own caption
    if (editOpen) {
        // Remembered inside the if block, so each opening starts the draft from the item's current
        // caption, or empty when it has none.
        var caption by remember { mutableStateOf(locked.caption ?: "") }
        AlertDialog(
            onDismissRequest = { editOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    cc.launch {
                        val err = runCatching { StoriesApi.setCaption(ctx, locked.id, locked.isShort, caption) }.exceptionOrNull()
                        // Success only tells the caller through onChanged; the viewer keeps
                        // showing the old item until the caller supplies new ones.
                        if (err == null) onChanged() else observed = "could not save the caption"
                        editOpen = false
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editOpen = false }) { Text("Cancel") } },
            title = { Text("Edit caption") },
            text = {
                ThemedTextField(caption, { caption = it },
                    Modifier.fillMaxWidth().height(120.dp),
                    maxLines = 4, placeholder = { Text("Caption (optional)") },
                )
            },
        )
    }
    // delete confirmation — stories are ephemeral, so the wording matters.
    if (deleteOpen) {
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    cc.launch {
                        val err = runCatching { StoriesApi.delete(ctx, locked.id, locked.isShort) }.exceptionOrNull()
                        // The flag is cleared before the outcome is handled. On success the caller
                        // is told first, then the viewer closes.
                        deleteOpen = false
                        if (err == null) { onChanged(); onClose() } else observed = "could not delete the story"
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteOpen = false }) { Text("Cancel") } },
            title = { Text("Delete story?") },
            text = { Text("This removes it from Stories for good.") },
        )
    }
}

// Text story: the text centred over the story's gradient, or navy to ink when it has none.
@Composable
fun TextPane(text: String, gradient: String?, modifier: Modifier = Modifier, style: TextStyle = Txt.h2) {
    // gradientColours gives a pair of colour strings or null; each string is parsed into a colour
    // for a two-stop linear gradient.
    val pair = StoriesApi.gradientColours(gradient)
    val brush = if (pair != null) Brush.linearGradient(
        listOf(Color(android.graphics.Color.parseColor(pair.first)),
               Color(android.graphics.Color.parseColor(pair.second))),
    ) else Brush.linearGradient(listOf(C.navy, C.ink))
    Box(modifier.fillMaxSize().background(brush).padding(S.xl), Alignment.Center) {
        Text(text, style = style, color = C.onBlue, textAlign = TextAlign.Center)
    }
}

// Plays the original video, only while its page is shown.
@Composable
private fun VideoPane(fileId: String, show: Boolean) {
    // Nothing is composed while hidden, so the player exists only on the settled, unpaused page.
    if (!show) return
    RenvaTiaVideo(VideoSource.original("story:$fileId", fileId), Modifier.fillMaxSize())
}

// Full-size still: tap dismisses, double tap and pinch zoom, drag pans while zoomed.
// Leaving the page resets the zoom; while shown, `zoomed` tells whether it is zoomed in.
@Composable
private fun ZoomableImage(fileId: String, url: String?, show: Boolean, zoomed: MutableState<Boolean>, dismiss: () -> Unit) {
    // Zoom state is keyed on fileId, so a pane reused for another file starts at 1x with no
    // offset.
    var scale by remember(fileId) { mutableStateOf(1f) }
    var offset by remember(fileId) { mutableStateOf(Offset.Zero) }
    // A hidden pane snaps back to 1x during composition, so returning to it shows the whole image.
    if (!show && scale != 1f) { scale = 1f; offset = Offset.Zero }
    // Only the shown pane writes the flag, so a hidden neighbour can't lock paging. The 1.01
    // threshold treats pinch leftovers just above 1 as unzoomed.
    if (show) zoomed.value = scale > 1.01f
    Box(
        Modifier.fillMaxSize()
            .pointerInput(fileId) {
                // A single tap closes the whole viewer, not just the zoom.
                detectTapGestures(
                    onTap = { dismiss() },
                    onDoubleTap = { p ->
                        if (scale > 1.01f) { scale = 1f; offset = Offset.Zero }
                        else {
                            scale = 2.6f
                            // The offset keeps the tapped point under the finger, since
                            // graphicsLayer scales about the centre. For a 1000×2000 box tapped at
                            // (300, 500), it is ((500, 1000) − (300, 500)) × 1.6 = (320, 800). The
                            // tapped point then lands at centre + 2.6d − 1.6d = centre + d, which
                            // is the tap itself.
                            offset = (Offset(size.width / 2f, size.height / 2f) - p) * (scale - 1f)
                        }
                    },
                )
            }
            .pointerInput(fileId) {
                awaitEachGesture {
                    // Takes the down even if the tap detector already consumed it, so a pinch can
                    // start on any touch.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // Acts only with two or more pointers or when already zoomed. A one-finger
                        // drag at 1x is left unconsumed for the pager swipe and tap detection;
                        // otherwise consuming stops the pager from scrolling.
                        if (event.changes.size > 1 || scale > 1.01f) {
                            // Scale is floored at 1 but has no upper limit.
                            scale = (scale * event.calculateZoom()).coerceAtLeast(1f)
                            offset += event.calculatePan()
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
    ) {
        // The still is scaled and translated only at draw time, so layout and gesture sizes stay
        // those of the unscaled box.
        OriginalMediaView(
            sourceUrl = url, fileId = fileId,
            modifier = Modifier.fillMaxSize().graphicsLayer(
                scaleX = scale, scaleY = scale,
                translationX = offset.x, translationY = offset.y,
            ),
            active = show,
        )
    }
}

// An API timestamp in the user's time zone, or null when it doesn't parse.
internal fun localMoment(context: Context, s: String): ZonedDateTime? = runCatching {
    // An offset timestamp is converted to the zone from RenvaTiaAuth.timeZoneId. A bad timestamp or
    // an unknown zone id both throw inside runCatching and yield null.
    OffsetDateTime.parse(s).toInstant().atZone(ZoneId.of(RenvaTiaAuth.timeZoneId(context)))
}.getOrNull()

// Falls back to the raw date part when it doesn't parse (the day itself reads as the calendar's
// prettyDay: medium localized style in the default locale, e.g. month abbreviated).
internal fun prettyDay(iso: String): String = runCatching {
    // The first ten characters are the ISO date part of a full timestamp. When they don't parse
    // they are returned as-is, and shorter strings are returned whole.
    prettyDay(LocalDate.parse(iso.take(10)))
}.getOrDefault(iso.take(10))

/**
 * The content of page [index]: a video plays and a still zooms only on the settled page, a text
 * story shows on its gradient. A tap shows or hides the overlay ([chrome]), or with the keyboard up
 * ([imeUp]) drops the focus first.
 */
fun storyPage(
    items: List<ViewerItem>,
    pager: PagerState,
    zoomed: MutableState<Boolean>,
    imeUp: Boolean,
    focus: FocusManager,
    chrome: MutableState<Boolean>,
): @Composable (Int) -> Unit = { page ->
    val item = items[page]
    // Only the settled page is shown; the neighbour kept alive by beyondViewportPageCount
    // composes with show false.
    val on = page == pager.settledPage
    val fileId = item.fileId
    val tap = { if (imeUp) focus.clearFocus() else chrome.value = !chrome.value }
    Box(Modifier.fillMaxSize().pointerInput(item.id) { detectTapGestures(onTap = { tap() }) }) {
        when {
            // An item without a file is a text story (or, without text, an empty page).
            fileId == null -> if (item.bgGradient != null || !item.caption.isNullOrEmpty()) TextPane(item.caption.orEmpty(), item.bgGradient)
            item.video -> VideoPane(fileId, show = on)
            else -> ZoomableImage(fileId, item.url, show = on, zoomed = zoomed, dismiss = tap)
        }
    }
}

/**
 * Pulling the page down (or up) follows the finger in [dragY]; let go past a fifth of the height it
 * closes the viewer, short of that it springs back. A zoomed still and a vertical pager keep the drag.
 */
suspend fun PointerInputScope.storyViewerDrag(
    dragY: MutableState<Float>,
    vertical: Boolean,
    onClose: () -> Unit,
    zoomed: MutableState<Boolean>,
) {
    if (vertical) return
    detectVerticalDragGestures(
        onDragEnd = { if (abs(dragY.value) > size.height / 5f) onClose() else dragY.value = 0f },
        onDragCancel = { dragY.value = 0f },
    ) { change, amount ->
        if (!zoomed.value) {
            change.consume()
            dragY.value += amount
        }
    }
}

