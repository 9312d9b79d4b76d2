/*
 * Builds parts of a stories screen: a sheet for writing a text story over a chosen gradient and
 * posting it through StoriesApi, a thumbnail tile with an optional play badge and blue dot, and
 * two date-label formatters. The sheet keeps the draft text and the chosen gradient in saveable
 * state. The busy label lives only in remembered state and doubles as the post button's caption.
 * Both formatters return their input unchanged when parsing fails.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.KeepSheet
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
private fun TextStorySheet(onDismiss: () -> Unit, onPosted: () -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // rememberSaveable keeps the draft and gradient across configuration changes, while busy below
    // starts over as null.
    var text by rememberSaveable { mutableStateOf("") }
    var gradient by rememberSaveable { mutableStateOf(StoriesApi.GRADIENTS.first()) }
    var busy by remember { mutableStateOf<String?>(null) }
    // The first argument is true whenever the draft holds any non-whitespace text.
    KeepSheet(text.isNotBlank(), onDismiss) {
        // Disabled for blank drafts and while busy is non-null, so a tap cannot start a second
        // create while one is running.
        Row { Text("Post story", color = C.fg); Spacer(Modifier.weight(1f)); TextButton(enabled = text.isNotBlank() && busy == null, onClick = {
            scope.launch {
                // The text is trimmed before sending. On failure, the readable error replaces the
                // button caption. On success, busy stays set when onPosted runs.
                busy = "Posting…"; runCatching { StoriesApi.create(ctx, null, text.trim(), gradient) }.onSuccess { onPosted() }.onFailure { busy = app.renvatia.net.CloudSync.readableError(ctx, it, "Post failed") }
            }
        }) { Text(busy ?: "Post") } }
        // Preview + gradient picker
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f).background(C.raise, RectangleShape)) {
            // Uses the gradient's second colour at 25% alpha behind the text, so gradientColors
            // must return at least two colours.
            Text(text, color = C.fg, style = Txt.base, modifier = Modifier.padding(20.dp).background(StoriesApi.gradientColors(gradient)[1].copy(0.25f), Radii.md).padding(12.dp))
        }
        // Draws one swatch per entry in GRADIENTS. Tapping a swatch stores it, which recolours the
        // preview above.
        Row(Modifier.fillMaxWidth().padding(Gap.s), horizontalArrangement = Arrangement.SpaceEvenly) { StoriesApi.GRADIENTS.forEach { p -> Box(Modifier.size(32.dp).clip(Radii.pill).background(Brush.horizontalGradient(StoriesApi.gradientColors(p)), RectangleShape).pressable(false) { gradient = p }) } }
        TextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Text story", color = C.fgDim) })
    }
}

// ---- Tile / helpers ---------------------------------------------------------

@Composable
private fun Tile(url: String?, video: Boolean, showDot: Boolean, wide: Boolean = false, onClick: () -> Unit) {
    // Wide tiles share the sheet preview's 9:16 ratio, and the rest are square.
    Box(Modifier.aspectRatio(if (wide) 9f / 16f else 1f).background(C.raise, RectangleShape).pressable(false, onClick)) {
        if (url != null) AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        if (video) Text("▶", color = C.onBlue, style = Txt.xs, modifier = Modifier.align(Alignment.Center).background(C.navy.copy(0.45f), Radii.pill).padding(horizontal = 6.dp, vertical = 2.dp))
        if (showDot) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp).clip(Radii.pill).background(C.blue, RectangleShape))
    }
}

/**
 * Parses an ISO local date and shows the short weekday plus the day of month in the default
 * locale.
 */
private fun dayLabel(iso: String): String = runCatching { java.time.LocalDate.parse(iso).format(java.time.format.DateTimeFormatter.ofPattern("EEE d", java.util.Locale.getDefault())) }.getOrDefault(iso)
/**
 * Splits on "-" and reads the first two parts as year and month. Fewer parts, non-numbers or a
 * month outside 1..12 throw, so the raw string is returned instead.
 */
private fun monthLabel(month: String): String = runCatching { val (y, m) = month.split("-").map { it.toInt() }; java.time.YearMonth.of(y, m).month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault()) + " $y" }.getOrDefault(month)
