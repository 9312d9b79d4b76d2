/*
 * Renders a single picture whose scale and offset live in Compose state, and provides small pure
 * helpers that format times, dates, kind labels and money and that pack aspect ratios into rows.
 * In ZoomablePicture, two pointer handlers write the transform and a graphicsLayer on the media
 * view reads it. Keying the state and handlers by mediaKey gives each item a fresh transform.
 * Deactivation resets the transform, and a zoomed/unzoomed flag is reported upward only while the
 * picture is active.
 */
package app.renvatia.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A picture that zooms and pans: double-tap toggles zoom at the tapped point, pinch zooms.
 * It owns its own transform per [mediaKey], reset whenever it stops being active.
 *
 * Pan gestures are consumed only while zoomed in, so unzoomed swipes pass through to the parent.
 */
@Composable
internal fun ZoomablePicture(
    mediaKey: String,
    url: String?,
    isActive: Boolean,
    onZoomChanged: (Boolean) -> Unit,
    onTap: () -> Unit
) {
    // Keyed by mediaKey, so switching items starts again at scale 1 and zero offset instead of
    // keeping the previous item's transform.
    var scale by remember(mediaKey) { mutableStateOf(1f) }
    var offset by remember(mediaKey) { mutableStateOf(Offset.Zero) }
    // A page that goes inactive is reset, so swiping away and back shows it unzoomed.
    LaunchedEffect(isActive) { if (!isActive) { scale = 1f; offset = Offset.Zero } }
    // Only the active picture reports. The 1.01 margin treats a scale that has been pinched back
    // to almost 1 as unzoomed.
    LaunchedEffect(isActive, scale) { if (isActive) onZoomChanged(scale > 1.01f) }

    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            // Double-tap → toggle zoom centred on the tapped point; single-tap → onTap.
            .pointerInput(mediaKey) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) { scale = 1f; offset = Offset.Zero }
                        else {
                            // Scaling happens about the layer's centre c, which moves a point p to
                            // c + 2.5(p − c). Translating by 1.5(c − p) puts the tapped point back
                            // under the finger. For example, with width 1000 and a tap at x 800,
                            // the offset x is (500 − 800)·1.5 = −450, and 500 + 750 − 450 = 800.
                            scale = 2.5f
                            val c = Offset(size.width / 2f, size.height / 2f)
                            offset = ((c - tap) * 1.5f)
                        }
                    },
                    onTap = { onTap() },
                )
            }
            // Pinch-zoom, and pan while zoomed. Consumes only while zoomed, so unzoomed swipes reach
            // the parent. A gesture already consumed elsewhere resets the transform.
            .pointerInput(mediaKey) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler start even when the tap detector
                    // has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // If any change was consumed elsewhere, the whole gesture is abandoned and
                        // the transform is reset.
                        if (event.changes.any { it.isConsumed }) {
                            scale = 1f; offset = Offset.Zero; return@awaitEachGesture
                        }
                        val zoom = event.calculateZoom()
                        // An unzoomed one-finger drag has zoom 1 and scale 1, so nothing is
                        // consumed and the parent can still scroll.
                        if (zoom != 1f || scale > 1f) {
                            val pan = event.calculatePan()
                            // The scale is clamped to the range 1–6. For example, scale 5 with a
                            // pinch zoom of 1.5 gives 6, not 7.5.
                            scale = (scale * zoom).coerceIn(1f, 6f)
                            // Once the scale reaches 1 the offset snaps to zero, so no leftover
                            // pan remains after zooming fully out.
                            offset = if (scale <= 1f) Offset.Zero else offset + pan
                            // Only moved pointers are consumed, and this runs only while zooming
                            // or zoomed.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The media view is rebuilt whenever the active state flips.
        key(isActive) {
            // key(isActive) recreates the media view whenever the active flag flips, which
            // discards its internal state.
            OriginalMediaView(
                mediaKey = mediaKey,
                url = url,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The transform is applied at draw time, so zooming and panning never
                        // trigger a new layout of the content.
                        scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y
                    },
                isActive = isActive,
            )
        }
    }
}

/** Clock ("HH:mm") of an ISO instant, in the given zone. "" when unparseable. */
internal fun clockOf(iso: String, zone: String): String = try {
    // The zone name passes through RenvaTiaAuth.safeZoneId before ZoneId.of. Any parse or zone
    // error lands in the catch and yields "".
    java.time.Instant.parse(iso)
        .atZone(java.time.ZoneId.of(RenvaTiaAuth.safeZoneId(zone)))
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
} catch (_: Throwable) { "" }

// ── Private helpers ────────────────────────────────────────────────────────────

private const val DECK_TARGET = 3.7f        // target sum(width/height) per row → the justified band
private const val DECK_MAX_OF_ROW = 4       // at most N items in a row

// Justified rows. Greedy: add an item to the current row while the total width stays within the
// target band and the row isn't full, else start a new row. Last row takes what's left.
private fun justifiedRows(aspects: List<Float>): List<List<Float>> {
    val rows = mutableListOf<MutableList<Float>>()
    var row = mutableListOf<Float>()
    for (w in aspects) {
        // A new row starts when the next width would push the sum past 3.7 or the row already
        // holds 4 items. For aspects 1.5, 1.5 and 1.0, the sum 3.0 + 1.0 = 4.0 > 3.7, so 1.0 opens
        // a second row. An item wider than the target still fits into an empty row on its own.
        if (row.isNotEmpty() && (row.sum() + w > DECK_TARGET || row.size == DECK_MAX_OF_ROW)) {
            rows.add(row); row = mutableListOf()
        }
        row.add(w)
    }
    // Flushes the final partial row. Empty input returns an empty list.
    if (row.isNotEmpty()) rows.add(row)
    return rows
}

// ── Year dashboard ─────────────────────────────────────────────────────────────

@Composable fun kindLabel(kind: String): String = when (kind) {
    "story"     -> stringResource(R.string.nav_stories)
    "song"      -> stringResource(R.string.nav_music)
    "short"     -> stringResource(R.string.nav_clips)
    "life"      -> stringResource(R.string.nav_chapters)
    "playlist"  -> stringResource(R.string.mobile_playPlaylists)
    "files"     -> stringResource(R.string.nav_files)
    "gym"       -> stringResource(R.string.mobile_gymTab)
    "daynote"   -> stringResource(R.string.nav_notes)
    "expense"   -> stringResource(R.string.tools_expenses)
    "debt"      -> stringResource(R.string.mobile_thBills)
    "checklist" -> stringResource(R.string.tools_checklist)
    else -> kind
}

/** Formats a "yyyy-MM-dd" date for display; returns the input itself when unparseable. */
internal fun prettyDate(iso: String): String = try {
    // The date is parsed with Locale.US so the input reads the same on every device, then
    // reformatted in the default locale. A null parse result throws via !! and falls back to
    // returning the input.
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
    SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(d)
} catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Throwable) { iso }

// Compact money — "1.2M" when big, plain with grouping otherwise (no currency symbol).
private fun yearMoney(v: Double): String =
    if (v >= 1_000_000) "%.1fM".format(v / 1_000_000) else "%,.0f".format(v)
